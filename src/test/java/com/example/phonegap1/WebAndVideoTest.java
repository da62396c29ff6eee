/*
 * Robolectric tests of the screens the shelf launches: the offline book player with its sound
 * calls, the video screen, and OnlineActivity's web view, link handling and sharing. Intents are
 * taken from the launching activity's shadow and passed to Robolectric.buildActivity, so each
 * screen starts as the shelf would start it. Web view state is read through the Cordova view held
 * in the activity's appView field.
 */
package com.example.phonegap1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.webkit.WebView;

import com.priviVio.sj.R;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;

import org.apache.cordova.engine.SystemWebViewClient;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class WebAndVideoTest extends ShelfBase {

	/** Opens the book at pos of the offline shelf the way a tap on its cover does. */
	private MainActivity openBook(String bkid, int pos) throws Exception {
		// Copying the cover into Flipbook makes the shelf treat the book as ready, so the tap
		// opens it instead of toasting.
		offline();
		File cover = flipbook("data/demo/" + bkid + "/" + bkid + "-1_A.jpg");
		cover.getParentFile().mkdirs();
		Files.copy(app.getAssets().open("www/data/demo/" + bkid + "/" + bkid + "-1_A.jpg"), cover.toPath());
		start();
		click(pos, R.id.image);
		return Robolectric.buildActivity(MainActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	private static WebView web(Activity a) {
		// appView is read by reflection and its getView() cast to the platform WebView, whose
		// shadow records loads and script interfaces.
		return (WebView) ReflectionHelpers.<org.apache.cordova.CordovaWebView>getField(a, "appView").getView();
	}

	@Test
	public void theOfflinePlayerOpensTheBookFromFlipbook() throws Exception {
		MainActivity player = openBook("bk002", 1);
		WebView web = web(player);
		// The player loads the Flipbook copy of index.html as a file URL, with the book's folder
		// and id in xmlfn, and exposes the activity to scripts as android.
		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url.startsWith("file:"));
		assertTrue(url.endsWith(flipbook("offlineplayer/index.html").getPath() + "?xmlfn=demo/bk002"));
		assertSame(player, shadowOf(web).getJavascriptInterface("android"));
	}

	@Test
	public void thePlayersSoundPlaysPausesSwitchesAndStops() throws Exception {
		// Every source reports a 500 ms duration and is prepared without delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(500, 0));
		MainActivity player = openBook("bk002", 1);
		// js2 with the same path toggles: the first and third calls play, the second and fourth
		// pause.
		player.js2("../sound/chime.mp3");
		MediaPlayer mp = ReflectionHelpers.getField(player, "mp");
		assertTrue(mp.isPlaying());
		player.js2("../sound/chime.mp3");
		assertFalse(mp.isPlaying());
		player.js2("../sound/chime.mp3");
		assertTrue(mp.isPlaying());
		player.js2("../sound/chime.mp3");
		// another sound lets the paused one go (the host's player takes any uncompressed asset)
		player.js2("../data/demo/bk002/bk002-1_A.jpg");
		// The paused player is released to END and a new one plays the new path; jsCloseVoice
		// releases that one too and clears the mp field.
		assertEquals(State.END, shadowOf(mp).getState());
		MediaPlayer other = ReflectionHelpers.getField(player, "mp");
		assertTrue(other.isPlaying());
		player.jsCloseVoice();
		assertEquals(State.END, shadowOf(other).getState());
		assertNull(ReflectionHelpers.getField(player, "mp"));
	}

	@Test
	public void aVideoPlaysAtTheScreensWidthPausesOnLeavingAndStopsOnClosing() throws Exception {
		// the decoder: it reports the video's size while preparing, and is prepared after 100 ms
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 100));
		MainActivity player = openBook("bk001", 0);
		player.js("../data/demo/bk001/intro.mp4");
		ActivityController<Videoplay> screen = Robolectric.buildActivity(Videoplay.class, shadowOf(player).getNextStartedActivity()).setup();
		Videoplay video = screen.get();
		MediaPlayer mp = video.mp;
		// ASSERT makes any player call made in a wrong state fail the test at once.
		shadowOf(mp).setInvalidStateBehavior(InvalidStateBehavior.ASSERT);
		// The moviepath is resolved against external storage.
		assertEquals(DataSource.toDataSource(Environment.getExternalStorageDirectory() + "/Flipbook/data/demo/bk001/intro.mp4"), shadowOf(mp).getDataSource());
		int[] fixed = new int[2];
		SurfaceHolder real = video.sh;
		// A dynamic proxy wraps the real SurfaceHolder, records setFixedSize's arguments and
		// passes every call through.
		video.sh = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {SurfaceHolder.class}, (proxy, m, args) -> {
			if (m.getName().equals("setFixedSize")) {
				fixed[0] = (int) args[0];
				fixed[1] = (int) args[1];
			}
			return m.invoke(real, args);
		});
		// The size comes while preparing; after 200 ms of looper time playback has started and the
		// surface fills the 400dp width with the aspect kept: 90 * 400 / 160 = 225.
		video.onVideoSizeChanged(mp, 160, 90);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(mp.isPlaying());
		assertArrayEquals(new int[] {400, 225}, fixed);
		// A touch shows the media controller.
		video.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertTrue(video.mc.isShowing());
		// Pausing the screen pauses playback; after resume, video.start() plays again.
		screen.pause();
		assertFalse(mp.isPlaying());
		screen.resume();
		video.start();
		assertTrue(mp.isPlaying());
		// Destroying the screen releases the player to END.
		screen.pause().stop().destroy();
		assertEquals(State.END, shadowOf(mp).getState());
		// a size that comes after the video is prepared starts it too
		player.js("../data/demo/bk001/intro.mp4");
		video = Robolectric.buildActivity(Videoplay.class, shadowOf(player).getNextStartedActivity()).setup().get();
		// Here the player is prepared before the size arrives, and the size alone must then start
		// playback.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		video.onVideoSizeChanged(video.mp, 160, 90);
		assertTrue(video.mp.isPlaying());
	}

	@Test
	public void aMovieThatCannotBeReadClosesItsScreen() throws Exception {
		String movie = "Flipbook/data/demo/bk001/gone.mp4";
		// addException makes setting this source throw IOException, as an unreadable file would.
		ShadowMediaPlayer.addException(DataSource.toDataSource(Environment.getExternalStorageDirectory() + "/" + movie), new IOException("no such file"));
		ActivityController<Videoplay> screen = Robolectric.buildActivity(Videoplay.class, new Intent().putExtra("moviepath", movie)).setup();
		Videoplay video = screen.get();
		shadowOf(video.mp).setInvalidStateBehavior(InvalidStateBehavior.ASSERT);
		// After a touch the screen must be finishing; with ASSERT neither the touch nor the
		// teardown may drive the player in a wrong state.
		video.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertTrue(video.isFinishing());
		screen.pause().stop().destroy();
	}

	@Test
	public void onlinePagesLoadInItCallTheirScriptAndClose() throws Exception {
		// host() does not start the server, so this test readies it itself.
		serve();
		start();
		click(1, R.id.btnOnline);
		OnlineActivity online = Robolectric.buildActivity(OnlineActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		WebView web = web(online);
		// The page loaded carries the book's folder and id.
		assertEquals("http://localhost:8765/mobiler/index.php?fup=demo&bkid=bk002", shadowOf(web).getLastLoadedUrl());
		SystemWebViewClient client = (SystemWebViewClient) shadowOf(web).getWebViewClient();
		String link = "http://localhost:8765/mobiler/index.php?fup=demo&bkid=bk001";
		// A link on the same server loads in the same view and is reported as handled.
		assertTrue(client.shouldOverrideUrlLoading(web, link));
		assertEquals(link, shadowOf(web).getLastLoadedUrl());
		// another site opens in the browser, not in the view that answers to "android"
		assertTrue(client.shouldOverrideUrlLoading(web, "https://example.com/"));
		assertEquals(link, shadowOf(web).getLastLoadedUrl());
		// The outside link becomes an ACTION_VIEW intent carrying its URL.
		Intent browser = shadowOf(online).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://example.com/", browser.getDataString());
		// After a page finishes, the activity loads javascript:assignWebView() into the view once
		// the looper is drained.
		client.onPageStarted(web, link, null);
		client.onPageFinished(web, link);
		idle();
		assertEquals("javascript:assignWebView()", shadowOf(web).getLastLoadedUrl());
		// closeWeb finishes the activity.
		online.closeWeb();
		assertTrue(online.isFinishing());
	}

	@Test
	public void theEnquiryAsksForTheContactFormInTheLocalesLanguage() throws Exception {
		Locale was = Locale.getDefault();
		try {
			// TAIWAN gives tw, CHINA cn, and JAPAN, matching neither, en; finally restores the
			// JVM-wide default locale.
			for (Locale loc : new Locale[] {Locale.TAIWAN, Locale.CHINA, Locale.JAPAN}) {
				Locale.setDefault(loc);
				start();
				main.findViewById(R.id.btnEnquiry).performClick();
				OnlineActivity online = Robolectric.buildActivity(OnlineActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
				String lang = loc == Locale.TAIWAN ? "tw" : loc == Locale.CHINA ? "cn" : "en";
				// The contact form URL carries the company folder, erpid and lang.
				assertEquals("http://localhost:8765//xform3_client/contact3.php?fup=demo&erpid=E1001&lang=" + lang,
						shadowOf(web(online)).getLastLoadedUrl());
			}
		} finally {
			Locale.setDefault(was);
		}
	}

	@Test
	public void goLineSendsToLineOrOpensItsStorePage() {
		// Built straight from an intent holding only bid, without the shelf.
		OnlineActivity online = Robolectric.buildActivity(OnlineActivity.class, new Intent().putExtra("bid", "bk001")).setup().get();
		// With nothing installed to take the share, goLine opens the messaging package's store
		// page by ACTION_VIEW.
		online.goLine("http://localhost:8765/mobiler/index.php?fup=demo&bkid=bk001");
		Intent store = shadowOf(online).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=jp.naver.line.android", store.getDataString());
		ResolveInfo line = new ResolveInfo();
		line.activityInfo = new ActivityInfo();
		line.activityInfo.packageName = "jp.naver.line.android";
		line.activityInfo.name = "jp.naver.line.android.activity.SelectChatActivity";
		// Registering a handler for plain-text ACTION_SEND makes the package present; goLine then
		// sends the text straight to that package.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), line);
		online.goLine("see this book");
		Intent send = shadowOf(online).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("jp.naver.line.android", send.getPackage());
		assertEquals("see this book", send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
