/*
 * Robolectric tests of Main's shelf with no active network, driven through ShelfBase's helpers;
 * each test calls offline() before start(), so the shelf is built from what the app bundles or has
 * cached in its private files. They check what the grid and title show, how the type filter
 * narrows the grid, how the first start waits for the storage permission and then restarts with
 * the player copied out, how back and rotation are handled, and that a cover tap opens a book only
 * once its files are in Flipbook.
 */
package com.example.phonegap1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.widget.Spinner;

import com.priviVio.sj.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class OfflineShelfTest extends ShelfBase {

	@Test
	public void offlineStartShowsTheBundledShelf() {
		// Clearing the active NetworkInfo before start() takes away the online device that host()
		// set up.
		offline();
		start();
		// The bundled shelf holds two books; the second cell's page label reads Pages:3.
		assertEquals(2, grid().getAdapter().getCount());
		assertEquals("Spring Catalog", text(cell(0), R.id.text));
		assertEquals("Pages:3", text(cell(1), R.id.textView1));
		assertEquals("Flipbook Shelf", text(main.getWindow().getDecorView(), R.id.textView1));
	}

	@Test
	public void offlineStartTakesTheCachedListAndTheTitleForTheLocale() throws Exception {
		offline();
		// longer than the 256 bytes that a read takes, so that reads split its characters
		String more = " \u66f8".repeat(90);
		// The files go to the app's private storage under the names Main reads at start; one book
		// in the cached list means exactly one cell.
		write("booklist", "{\"x9\":{\"prvg\":0,\"title\":\"Cached Book" + more + "\",\"bkType\":\"Flyer\",\"previge\":\"\",\"pages\":4,\"openPwd\":\"\",\"fup\":\"demo\",\"bkid\":\"x9\"}}");
		write("cmpinfo", "{\"com_name_tw\":\"TW name" + more + "\",\"com_name_cn\":\"CN name" + more + "\",\"com_name_en\":\"EN name" + more + "\"}");
		// The default locale is JVM-wide, so it is saved here and restored in finally, or later
		// tests would run under the last locale set.
		Locale was = Locale.getDefault();
		try {
			// TAIWAN and CHINA pick the tw and cn names; FRANCE matches neither and gets the
			// English name.
			for (Locale loc : new Locale[] {Locale.TAIWAN, Locale.CHINA, Locale.FRANCE}) {
				Locale.setDefault(loc);
				// Each pass builds a fresh Main, so the title is chosen again from cmpinfo under
				// the new locale.
				start();
				assertEquals(1, grid().getAdapter().getCount());
				assertEquals("Cached Book" + more, text(cell(0), R.id.text));
				String want = loc == Locale.TAIWAN ? "TW name" : loc == Locale.CHINA ? "CN name" : "EN name";
				assertEquals(want + more, text(main.getWindow().getDecorView(), R.id.textView1));
			}
		} finally {
			Locale.setDefault(was);
		}
	}

	@Test
	public void theTypeFilterCountsAndKeepsOneType() {
		offline();
		start();
		Spinner spinner = main.findViewById(R.id.spinner);
		// All plus one entry per book type, each with its count: two books of different types give
		// All (2), Catalog (1) and Manual (1).
		assertEquals(3, spinner.getAdapter().getCount());
		assertEquals("All (2)", spinner.getAdapter().getItem(0).toString());
		assertEquals("Catalog (1)", spinner.getAdapter().getItem(1).toString());
		assertEquals("Manual (1)", spinner.getAdapter().getItem(2).toString());
		// The selection reaches the listener through the main looper, so the grid is polled until
		// it holds one cell.
		spinner.setSelection(2);
		idleUntil(() -> grid().getAdapter().getCount() == 1);
		assertEquals("Service Manual", text(cell(0), R.id.text));
	}

	@Test
	public void firstStartAsksForStorageAndRestartsWithThePlayerCopied() throws Exception {
		offline();
		// Denying the permission before start() makes Main ask for it instead of copying files.
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		start();
		assertEquals(Main.WRITE_PERMISSION_CODE, shadowOf(main).getLastRequestedPermission().requestCode);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The grant result is fed back by hand; Main should then finish and start itself again.
		main.onRequestPermissionsResult(Main.WRITE_PERMISSION_CODE,
				new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		assertTrue(main.isFinishing());
		Intent restart = shadowOf(main).getNextStartedActivity();
		assertEquals(Main.class.getName(), restart.getComponent().getClassName());
		// Every file of the asset folder www/offlineplayer must now exist under
		// Flipbook/offlineplayer, and micmath.js at Flipbook's root.
		String[] player = app.getAssets().list("www/offlineplayer");
		assertTrue(player.length > 0);
		for (String f : player)
			assertTrue(f, flipbook("offlineplayer/" + f).isFile());
		assertTrue(flipbook("micmath.js").isFile());
	}

	@Test
	public void backClosesOnlyOnConfirm() {
		offline();
		start();
		// Back only opens a confirmation dialog: the negative button keeps Main, the positive one
		// finishes it.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.MSG_Req_Exit), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void turningTheScreenKeepsMainAndSetsTheColumns() {
		offline();
		start();
		// Two columns at 400dp wide; after turning to 900dp the grid should hold 900 / 180 = 5.
		assertEquals(2, grid().getNumColumns());
		RuntimeEnvironment.setQualifiers("w900dp-h400dp-land");
		Configuration turned = app.getResources().getConfiguration();
		// The same instance coming back from controller.get() shows Main was not recreated by the
		// change.
		controller.configurationChange(turned);
		idle();
		assertEquals(main, controller.get());
		assertEquals(900 / 180, grid().getNumColumns());
		// turned before the spinner has set up the grid
		ActivityController<Main> early = Robolectric.buildActivity(Main.class).create();
		RuntimeEnvironment.setQualifiers("w400dp-h900dp-port");
		early.configurationChange(app.getResources().getConfiguration());
		// Only create() ran, so the change reaches Main before its grid is set up, and it must not
		// finish.
		assertFalse(early.get().isFinishing());
	}

	@Test
	public void tappingACoverOpensOnlyAReadyBook() throws Exception {
		offline();
		// Only bk002's cover is put in Flipbook, making the second book ready and the first not.
		assertTrue(flipbook("data/demo/bk002").mkdirs());
		Files.copy(app.getAssets().open("www/data/demo/bk002/bk002-1_A.jpg"), flipbook("data/demo/bk002/bk002-1_A.jpg").toPath());
		start();
		// a cell bound from its cover file leaves no file open
		int fds = new File("/proc/self/fd").list().length;
		// Forty rebinds of cell 1; a leak of one descriptor per bind would add forty, so fewer
		// than twenty new ones passes.
		for (int i = 0; i < 40; i++)
			grid().getAdapter().getView(1, cell(1), grid());
		assertTrue(new File("/proc/self/fd").list().length - fds < 20);
		// The first book has no files on disk: its tap toasts MSG_Useless and starts nothing.
		click(0, R.id.image);
		assertEquals(main.MSG_Useless, ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(main).getNextStartedActivity());
		// The ready book's tap starts MainActivity with the book id in bid and its folder in fup.
		click(1, R.id.image);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("bk002", open.getStringExtra("bid"));
		assertEquals("demo", open.getStringExtra("fup"));
	}

	private void write(String name, String text) throws Exception {
		// Mode 0 is MODE_PRIVATE and overwrites any earlier file; the text is written as UTF-8 so
		// its multi-byte characters cross read boundaries.
		try (FileOutputStream out = app.openFileOutput(name, 0)) {
			out.write(text.getBytes("UTF-8"));
		}
	}
}
