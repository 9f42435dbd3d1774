/*
 * Runs a countdown on a background thread that shows 3, 2 and 1 on the continue button, 1.6
 * seconds apart. It then relabels the button so a click rebuilds the home layout. A static flag is
 * true while the countdown runs, so the key handler can tell when it is running.
 */
package com.dorritra.pulcino.pio;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;

public class Attesa extends AsyncTask {

	private MainActivity ma;
	private int i;
	private Button continua;
	/**
	 * Static so MainActivity can read it through isAttesa() without a reference to the task; the
	 * constructor clears it and run() sets it.
	 */
	private static boolean in_attesa = false;

	public Attesa(MainActivity m) {
		in_attesa = false;
		ma = m;
		continua = ma.findViewById(R.id.continua);
	}

	private Attesa() {
	}

	public void run() {
		in_attesa = true;
		for (i = 3; i > 0; i--) {
			try { ma.runOnUiThread(new Runnable() { public void run() { continua.setText(String.valueOf(i)); } });
			Thread.sleep(1600);
			} catch (Exception e) {
			if (BuildConfig.DEBUG)
				Log.e("PulcinoLog", "ERRORE: " + e.getMessage());
			}
		}
		ma.runOnUiThread(new Runnable() {
			public void run() {
				continua.setText("Continua");
				continua.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						ma.FaiGraficHome();
					}
				});
			}
		});
		in_attesa = false;
	}

	@Override
	protected Object doInBackground(Object... params) {
		run();
		return 0;
	}
	
	  public static boolean isAttesa() {
		  return in_attesa;
		}
		

}
