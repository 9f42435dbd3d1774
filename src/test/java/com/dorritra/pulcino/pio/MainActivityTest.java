/*
 * Robolectric tests drive the launcher activity through its real views, menus and key handling,
 * and check its sounds, web banners, volume keys and outgoing store and donation links. Shared
 * helpers set up the shadows first: goOffline swaps the mobile network for a disconnected one, and
 * playable lets every media source play and collects each player as it is created. Then start()
 * builds the activity, which reads that state during setup. Whatever a helper installs lasts for
 * the rest of its test, so a later start() in the same test sees the same network and player
 * setup.
 */
package com.dorritra.pulcino.pio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static final String HOST = "https://www.banner-host.example/mobile/pulcinopio/";
	/**
	 * Pairs index by index with SOUNDS: the i-th button should play audio/SOUNDS[i].mp3, so the
	 * stopMp3 button goes with the sparo asset.
	 */
	private static final int[] SOUND_BUTTONS = { R.id.pulcino, R.id.gallina, R.id.gallo, R.id.tacchino,
			R.id.piccione, R.id.gatto, R.id.cane, R.id.capra, R.id.agnello, R.id.mucca, R.id.toro,
			R.id.trattore, R.id.odio, R.id.stopMp3 };
	private static final String[] SOUNDS = { "pulcino", "gallina", "gallo", "tacchino", "piccione",
			"gatto", "cane", "capra", "agnello", "mucca", "toro", "trattore", "odio", "sparo" };

	@Before
	public void showLog() {
		// Sends Android log output to the console, and keeps the log entries that the
		// refused-sound test reads back through ShadowLog.
		ShadowLog.stream = System.out;
	}

	/** Starts the app as the launcher does. */
	private static MainActivity start() {
		Context app = RuntimeEnvironment.getApplication();
		// Asks the package manager for the launch intent, so the test also checks that the
		// manifest makes MainActivity the launcher entry.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
	}

	private static void goOffline() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Registers the mobile network as disconnected, which the activity sees as offline the
		// next time start() builds it.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, false,
				NetworkInfo.State.DISCONNECTED));
	}

	/** Every sound plays: the media player accepts any data source, named by its offset. */
	private static List<ShadowMediaPlayer> playable() {
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Records the shadow of each player the activity creates, so the last entry is always the
		// player for the most recent tap.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
		// Each asset file descriptor becomes a data source named "at <offset>", and the sound test
		// rebuilds that name from the asset's start offset to tell the assets apart.
		DataSource.setFileDescriptorTransform((fd, offset) -> "at " + offset);
		return players;
	}

	private static int counter(MainActivity activity) {
		// Reads the private tap counter by reflection, because the activity exposes no getter for
		// it.
		return ReflectionHelpers.getField(activity, "contatorePerBannerBig");
	}

	private static void idleUntil(TextView view, String text) throws InterruptedException {
		// Polls at most 100 times, 50 ms apart, which is about five seconds. Each pass idles the
		// main looper so posted countdown updates run, and the assert below fails with the last
		// text seen.
		for (int i = 0; i < 100 && !text.contentEquals(view.getText()); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(text, view.getText().toString());
	}

	@Test
	public void start_showsHomeWithEveryControlBound() {
		MainActivity activity = start();
		assertEquals(R.layout.activity_main, activity.getContentView());
		for (int id : SOUND_BUTTONS)
			assertTrue(activity.findViewById(id).hasOnClickListeners());
		assertTrue(activity.findViewById(R.id.bversianimali).hasOnClickListeners());
		// The counter starts somewhere in 5 to 9, so the number of taps before the big banner
		// varies from run to run.
		assertTrue(counter(activity) >= 5 && counter(activity) <= 9);
	}

	@Test
	public void homeBanner_loadsOnlineAndHidesOffline() {
		WebView banner = start().findViewById(R.id.banner);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertTrue(banner.getSettings().getJavaScriptEnabled());
		assertEquals(HOST + "banner320x100.php", shadowOf(banner).getLastLoadedUrl());

		// Once goOffline has run, the second start() in this test hides the banner and loads no
		// URL into it.
		goOffline();
		banner = start().findViewById(R.id.banner);
		assertEquals(View.GONE, banner.getVisibility());
		assertNull(shadowOf(banner).getLastLoadedUrl());
	}

	@Test
	public void soundButtons_playTheirAssetAndStopThePrevious() throws IOException {
		// Fourteen taps would exhaust any starting counter, since it is at most 9.
		goOffline(); // no big banner between the taps
		List<ShadowMediaPlayer> players = playable();
		MainActivity activity = start();
		for (int i = 0; i < SOUNDS.length; i++) {
			activity.findViewById(SOUND_BUTTONS[i]).performClick();
			ShadowMediaPlayer now = players.get(players.size() - 1);
			long offset = activity.getAssets().openFd("audio/" + SOUNDS[i] + ".mp3").getStartOffset();
			// The assertion message names the sound, so a mismatch shows which button failed.
			assertEquals(SOUNDS[i], DataSource.toDataSource("at " + offset), now.getDataSource());
			assertEquals(ShadowMediaPlayer.State.STARTED, now.getState());
			if (i > 0) // stopped and released
				assertEquals(ShadowMediaPlayer.State.END, players.get(players.size() - 2).getState());
		}
		// Every tap creates a new player, so 14 taps leave exactly 14 shadows.
		assertEquals(SOUNDS.length, players.size());
	}

	@Test
	public void refusedSound_isLoggedAndStillCounts() {
		MainActivity activity = start();
		int before = counter(activity);
		// Without the playable() setup the sound can't start, yet the tap still takes one off the
		// counter, and the activity logs the error.
		activity.findViewById(R.id.gallo).performClick();
		assertEquals(before - 1, counter(activity));
		assertTrue(ShadowLog.getLogsForTag("PulcinoLog").stream()
				.anyMatch(log -> log.msg.equals("errore: startMp3")));
	}

	@Test
	public void bigBanner_countsDownThenContinuaGoesHome() throws InterruptedException {
		playable();
		MainActivity activity = start();
		// Taps until the layout changes. Because the counter is at most 9 at start, more than 9
		// taps means the big banner never appeared.
		for (int taps = 0; activity.getContentView() == R.layout.activity_main; taps++) {
			assertTrue(taps < 9);
			activity.findViewById(R.id.mucca).performClick();
		}
		assertEquals(R.layout.banner_big, activity.getContentView());
		assertEquals(HOST + "banner_big.php", shadowOf((WebView) activity.findViewById(R.id.banner)).getLastLoadedUrl());
		// After the big banner appears, the counter is reset to somewhere in 10 to 19.
		assertTrue(counter(activity) >= 10 && counter(activity) <= 19);

		TextView continua = activity.findViewById(R.id.continua);
		idleUntil(continua, "3");
		// During the countdown, Back is consumed and the banner stays on screen.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, null));
		assertEquals(R.layout.banner_big, activity.getContentView());
		idleUntil(continua, "2");
		idleUntil(continua, "1");
		// A click before the text reads "Continua" returns false and leaves the banner up.
		assertFalse(continua.performClick());
		idleUntil(continua, "Continua");
		assertTrue(continua.performClick());
		// Going home rebinds the sound buttons on the main layout, which the check on the next
		// line proves.
		assertEquals(R.layout.activity_main, activity.getContentView());
		assertTrue(activity.findViewById(R.id.mucca).hasOnClickListeners());

		goOffline();
		activity = start();
		// When offline, nine taps use up even the largest starting counter, yet the home layout
		// stays.
		for (int taps = 0; taps < 9; taps++)
			activity.findViewById(R.id.mucca).performClick();
		assertEquals(R.layout.activity_main, activity.getContentView());
	}

	@Test
	public void keys_changeVolumeAndBackFinishesOnHome() {
		MainActivity activity = start();
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		// The volume keys step the music stream by one, from 5 to 6 and back to 5, and report the
		// key as handled.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null));
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null));
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, null));
		assertFalse(activity.isFinishing());
		// On the home layout Back is handled by finishing the activity.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, null));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void donationMenu_opensTheDonationAddress() {
		MainActivity activity = start();
		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		MenuItem donate = menu.findItem(R.id.menu_settings);
		assertEquals(activity.getString(R.string.menu_settings), donate.getTitle());
		// The handler returns false after starting the donation intent, so the test reads the
		// started intent from the shadow.
		assertFalse(activity.onOptionsItemSelected(donate));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertTrue(intent.getDataString().startsWith("https://www.paypal.com/cgi-bin/webscr?cmd=_donations"));
	}

	@Test
	public void storeButton_opensTheMarketPage() {
		MainActivity activity = start();
		activity.findViewById(R.id.bversianimali).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The store button opens a market URI for a separate package, not this app's own page.
		assertEquals("market://details?id=com.dorritra.versi.animali", intent.getDataString());
	}
}
