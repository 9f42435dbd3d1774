/*
 * Plays animal sounds from bundled mp3 assets through one MediaPlayer, where each new sound
 * replaces the one playing. Each played sound lowers a counter. When the counter reaches zero and
 * the device is online, the screen switches to a full-page banner layout guarded by an Attesa
 * countdown. The overridden setContentView records the id of the layout shown. The back and home
 * keys use that id to choose between returning home and closing the activity. Every change of
 * layout builds new views, so FaiGraficHome binds all listeners again each time it runs.
 */
package com.dorritra.pulcino.pio;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.IOException;
import java.util.Random;

public class MainActivity extends Activity {

	/**
	 * The one player in use: startMp3 has stopMp3 release it, then creates a new one for the next
	 * sound.
	 */
	private MediaPlayer mp = null;
	/**
	 * Sounds left before the big banner; the first value is 5 to 9, since nextInt(5) gives 0 to 4,
	 * and later refills are 10 to 19.
	 */
	private int contatorePerBannerBig;
	/**
	 * Written only by the overridden setContentView, so it always matches the layout last set.
	 */
	private int layoutAttuale; // id del layout visualizzato

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Also called by Attesa's button and by the back and home keys to return from the banner;
		// each call inflates fresh views, which is why every listener is bound again here.
		FaiGraficHome();
		Random generator = new Random();
		contatorePerBannerBig = generator.nextInt(5) + 5; //Ogni x giri
	}

	public void FaiGraficHome() {

		setContentView(R.layout.activity_main);

		setPulcino();
		setGallina();
		setGallo();
		setTacchino();
		setPiccione();
		setGatto();
		setCane();
		setCapra();
		setAgnello();
		setMucca();
		setToro();
		setTrattore();
		setBastaaa();
		setOdio();
		setVersiAnimali();
		riempiBanner();

	}

	/**
	 * The asset may be a slice of a larger file, so the player gets the descriptor together with
	 * its start offset and length. A failure in setDataSource, prepare or start is only logged,
	 * and no sound plays.
	 */
	void startMp3(AssetFileDescriptor mp3) {

		stopMp3();
		try {
			mp = new MediaPlayer();
			mp.setDataSource(mp3.getFileDescriptor(), mp3.getStartOffset(),
					mp3.getLength());
			mp.prepare();
			mp.start();
		} catch (Exception e) {
			//errore da visualizzare
			Log.e("PulcinoLog", "errore: startMp3");
		} finally {
			// Closes the asset descriptor whether playback started or failed; an error while
			// closing is ignored.
			try { mp3.close(); } catch (IOException e) { }
		}

		// Runs after every attempt, failed ones included, so any tap can switch the screen to the
		// big banner.
		verificaContatoreBannerBig();

	}

	/**
	 * Stops, resets and releases the current player if one was ever created.
	 */
	void stopMp3() {
		if (mp != null) {
			mp.stop();
			mp.reset();
			mp.release();
		}

	}

	/**
	 * The following set methods all follow this pattern: find the view in the current layout and
	 * make a click open audio/<name>.mp3 from the assets and hand it to startMp3. If openFd fails,
	 * the error is logged and nothing plays. These must run after
	 * setContentView(R.layout.activity_main), since they look the ids up in the layout shown.
	 */
	public void setPulcino() {
		ImageButton b = findViewById(R.id.pulcino);

		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				AssetFileDescriptor mp3;
				try {
					mp3 = getAssets().openFd("audio/pulcino.mp3");
					startMp3(mp3);
				} catch (IOException e) {
					// errore da visualizzare
					Log.e("PulcinoLog", "errore: ");
				}
			}
		});
	}

	public void setGallina() {
		ImageButton b = findViewById(R.id.gallina);

		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				AssetFileDescriptor mp3;
				try {
					mp3 = getAssets().openFd("audio/gallina.mp3");
					startMp3(mp3);
				} catch (IOException e) {
					// errore da visualizzare
					Log.e("PulcinoLog", "errore: ");
				}
			}
		});
	}

	public void setGallo() {
		ImageButton b = findViewById(R.id.gallo);

		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				AssetFileDescriptor mp3;
				try {
					mp3 = getAssets().openFd("audio/gallo.mp3");
					startMp3(mp3);
				} catch (IOException e) {
					// errore da visualizzare
					Log.e("PulcinoLog", "errore: ");
				}
			}
		});
	}

	public void setTacchino() {
		ImageButton b = findViewById(R.id.tacchino);

		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				AssetFileDescriptor mp3;
				try {
					mp3 = getAssets().openFd("audio/tacchino.mp3");
					startMp3(mp3);
				} catch (IOException e) {
					// errore da visualizzare
					Log.e("PulcinoLog", "errore: ");
				}
			}
		});
	}

	public void setPiccione() {
		ImageButton b = findViewById(R.id.piccione);

		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				AssetFileDescriptor mp3;
				try {
					mp3 = getAssets().openFd("audio/piccione.mp3");
					startMp3(mp3);
				} catch (IOException e) {
					// errore da visualizzare
					Log.e("PulcinoLog", "errore: ");
				}
			}
		});
	}

	public void setGatto() {
		ImageButton b = findViewById(R.id.gatto);

		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				AssetFileDescriptor mp3;
				try {
					mp3 = getAssets().openFd("audio/gatto.mp3");
					startMp3(mp3);
				} catch (IOException e) {
					// errore da visualizzare
					Log.e("PulcinoLog", "errore: ");
				}
			}
		});
	}

	public void setCane() {
		ImageButton b = findViewById(R.id.cane);

		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				AssetFileDescriptor mp3;
				try {
					mp3 = getAssets().openFd("audio/cane.mp3");
					startMp3(mp3);
				} catch (IOException e) {
					// errore da visualizzare
					Log.e("PulcinoLog", "errore: ");
				}
			}
		});
	}

	public void setCapra() {
		ImageButton b = findViewById(R.id.capra);

		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				AssetFileDescriptor mp3;
				try {
					mp3 = getAssets().openFd("audio/capra.mp3");
					startMp3(mp3);
				} catch (IOException e) {
					// errore da visualizzare
					Log.e("PulcinoLog", "errore: ");
				}
			}
		});
	}

	public void setAgnello() {
		ImageButton b = findViewById(R.id.agnello);

		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				AssetFileDescriptor mp3;
				try {
					mp3 = getAssets().openFd("audio/agnello.mp3");
					startMp3(mp3);
				} catch (IOException e) {
					// errore da visualizzare
					Log.e("PulcinoLog", "errore: ");
				}
			}
		});
	}

	public void setMucca() {
		ImageButton b = findViewById(R.id.mucca);

		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				AssetFileDescriptor mp3;
				try {
					mp3 = getAssets().openFd("audio/mucca.mp3");
					startMp3(mp3);
				} catch (IOException e) {
					// errore da visualizzare
					Log.e("PulcinoLog", "errore: ");
				}
			}
		});
	}

	public void setToro() {
		ImageButton b = findViewById(R.id.toro);

		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				AssetFileDescriptor mp3;
				try {
					mp3 = getAssets().openFd("audio/toro.mp3");
					startMp3(mp3);
				} catch (IOException e) {
					// errore da visualizzare
					Log.e("PulcinoLog", "errore: ");
				}
			}
		});
	}

	public void setTrattore() {
		ImageButton b = findViewById(R.id.trattore);

		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				AssetFileDescriptor mp3;
				try {
					mp3 = getAssets().openFd("audio/trattore.mp3");
					startMp3(mp3);
				} catch (IOException e) {
					// errore da visualizzare
					Log.e("PulcinoLog", "errore: ");
				}
			}
		});
	}

	/**
	 * Same pattern as the buttons above, attached to a TextView instead of an ImageButton.
	 */
	public void setOdio() {
		TextView b = findViewById(R.id.odio);

		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				AssetFileDescriptor mp3;
				try {
					mp3 = getAssets().openFd("audio/odio.mp3");
					startMp3(mp3);
				} catch (IOException e) {
					// errore da visualizzare
					Log.e("PulcinoLog", "errore: ");
				}
			}
		});
	}

	/**
	 * Although bound to the stopMp3 view, a click plays sparo.mp3 through startMp3. That replaces
	 * the current sound and also counts toward the big banner.
	 */
	public void setBastaaa() {
		ImageButton b = findViewById(R.id.stopMp3);

		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				AssetFileDescriptor mp3;
				try {
					mp3 = getAssets().openFd("audio/sparo.mp3");
					startMp3(mp3);
				} catch (IOException e) {
					// errore da visualizzare
					Log.e("PulcinoLog", "errore: setBasta");
				}
			}
		});
	}

	/**
	 * A click opens the store page through openVersiAnimali.
	 */
	public void setVersiAnimali() {

		ImageButton b = findViewById(R.id.bversianimali);

		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				openVersiAnimali();

			}

		});

	}

	/**
	 * When offline, the banner is removed from the layout with GONE. When online, it is shown,
	 * JavaScript is enabled and the small banner page is loaded.
	 */
	public void riempiBanner() {

		if (BuildConfig.DEBUG)Log.d("PulcinoLog", "start: riempiBanner()");

		// Roba per colpa dello scrollView
		WebView banner = findViewById(R.id.banner);
		banner.setFocusableInTouchMode(true);
		banner.requestFocus();

		// Avvio o nascondo ivisibile in base alla connessione ad Internet
		if (!isConnessioneInternet()) {
			banner.setVisibility(View.GONE);

		} else {
			banner.setVisibility(View.VISIBLE);
			WebSettings webSettings = banner.getSettings();
			webSettings.setJavaScriptEnabled(true);
			banner.loadUrl("https://www.banner-host.example/mobile/pulcinopio/banner320x100.php");
			if (BuildConfig.DEBUG) Log.d("PulcinoLog", "stop: riempiBanner()");
		}

	}

	/**
	 * Checks the mobile network first and then Wi-Fi, and returns true on the first one found
	 * CONNECTED. A null NetworkInfo, or any exception such as a missing service, leads to false.
	 */
	public boolean isConnessioneInternet() {
		if (BuildConfig.DEBUG)
			Log.d("PulcinoLog", "start: isConnessioneInternet()");
		try {
			ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo mNetwork = connManager
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (mNetwork != null && mNetwork.getState() == NetworkInfo.State.CONNECTED) {
				if (BuildConfig.DEBUG)
					Log.d("PulcinoLog", "isConnessioneInternet - connesso con 3G");
				return true;
			} else {
				NetworkInfo mWifi = connManager
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (mWifi != null && mWifi.getState() == NetworkInfo.State.CONNECTED) {
					if (BuildConfig.DEBUG)
						Log.d("PulcinoLog",
								"stop: isConnessioneInternet - connesso con WIFI");
					return true;
				}
			}
		} catch (Exception e) {
			if (BuildConfig.DEBUG)
				Log.e("PulcinoLog", e.getMessage());
		}
		if (BuildConfig.DEBUG)
			Log.d("PulcinoLog",
					"stop: isConnessioneInternet - Nessuna connessione ad Internet");
		return false;
	}

	/**
	 * The volume keys adjust the music stream and show the system volume bar. Back and home share
	 * one rule. On the banner layout they return home only once the countdown has ended, and on
	 * the home layout they finish the activity. Both keys are consumed either way. Other keys
	 * return false, so the default handling still applies.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);

		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			return true;

		case KeyEvent.KEYCODE_BACK: // CATTURA BACK
			if (getContentView() == R.layout.banner_big) {
				if (!Attesa.isAttesa())
					FaiGraficHome();
			} else if (getContentView() == R.layout.activity_main)
				finish();
			return true;
		case KeyEvent.KEYCODE_HOME: // CATTURA HOME
			
			if (getContentView() == R.layout.banner_big) {
				if (!Attesa.isAttesa())
					FaiGraficHome();
			} else if (getContentView() == R.layout.activity_main)
				finish();
			return true;
		}
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	/**
	 * Opens the store listing through a market: URI; startActivity throws
	 * ActivityNotFoundException if no installed app handles that scheme.
	 */
	public void openVersiAnimali() {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse("market://details?id=com.dorritra.versi.animali"));
		startActivity(i);

	}

	/**
	 * Only menu_settings does anything, by starting the donation page; the method returns false in
	 * every case.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case R.id.menu_settings:
			donazione();
			break;
		default:

		}

		return false;
	}

	/**
	 * Opens the donation page with ACTION_VIEW, usually in a browser.
	 */
	public void donazione() {
		String URL_DONAZIONE = "https://www.paypal.com/cgi-bin/webscr?cmd=_donations&business=donatore%40posta%2eexample&lc=IT&item_name=Pulcino%20Pio&currency_code=EUR&bn=PP%2dDonationsBF%3abtn_donateCC_LG%2egif%3aNonHosted";
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(URL_DONAZIONE));
		startActivity(i);
	}

	/**
	 * Worked example: the counter starts at 7, and after the seventh sound it reaches 0. It is
	 * then refilled to a value from 10 to 19, say 13, and the banner shows only if online. The
	 * refill happens even when offline, so the next chance comes 13 sounds later.
	 */
	public void verificaContatoreBannerBig() {
		System.out.println(contatorePerBannerBig);
		contatorePerBannerBig--;
		if (contatorePerBannerBig <= 0) {
			Random generator = new Random();
			contatorePerBannerBig = generator.nextInt(10) + 10; // Ogni x giri
			if (isConnessioneInternet())
				faiGraficaBannerBig();
		}
	}

	/**
	 * Swaps the whole screen for the banner layout, discarding the home views and their listeners.
	 * Playback in progress is not stopped. The only ways back are Attesa's relabelled button or
	 * the back and home keys once the countdown has finished.
	 */
	public void faiGraficaBannerBig() {
		if (BuildConfig.DEBUG) Log.d("PulcinoLog", "start: faiGraficaBanner()");
		setContentView(R.layout.banner_big);

		// Roba per colpa dello scrollView
		WebView banner = findViewById(R.id.banner);
		banner.setFocusableInTouchMode(true);
		banner.requestFocus();

		WebSettings webSettings = banner.getSettings();
		webSettings.setJavaScriptEnabled(true);
		banner.loadUrl("https://www.banner-host.example/mobile/pulcinopio/banner_big.php");
		
		// Must come after setContentView(banner_big), since Attesa's constructor looks up the
		// continue button in the layout shown; the "" argument is not read by doInBackground.
		Attesa att = new Attesa(this);
		att.execute("");
		
		if (BuildConfig.DEBUG) Log.d("PulcinoLog", "stop: faiGraficaBanner()");
	}
	/**
	 * Records the layout id for getContentView; layouts must be set through this method for
	 * onKeyDown to choose correctly.
	 */
	@Override
	public void setContentView(int layoutResID) {
	    super.setContentView(layoutResID);	    
	    this.layoutAttuale=layoutResID;
	}
	public int getContentView(){
		return this.layoutAttuale;
	}
	
}
