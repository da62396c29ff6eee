/*
 * Exercises Main's shelf against a local book server that serve() readies before each test,
 * checking files in Flipbook on external storage and in the app's private files. Most tests tap a
 * cell's controls, then poll with idleUntil while Main's background work posts back, reading
 * progress through fields such as curDLPos, isDownloading and bkState. installed() and old() lay
 * out a book as if downloaded earlier, with xml either matching the server's or listing one extra
 * page, so the update check has a difference to find.
 */
package com.example.phonegap1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.mic.utilities.fileUtility;
import com.priviVio.sj.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class OnlineShelfTest extends ShelfBase {

	@Before
	public void server() throws Exception {
		// The stub books are copied afresh for each test, so one test's deletions or edits never
		// reach the next; the server itself is started only when none runs.
		serve();
	}

	@Test
	public void onlineStartShowsAndCachesTheServersShelf() throws Exception {
		start();
		// The server lists three books, one more than the bundled shelf.
		assertEquals(3, grid().getAdapter().getCount());
		assertEquals("Dealer Price List", text(cell(2), R.id.text));
		assertEquals("Demo Company", text(main.getWindow().getDecorView(), R.id.textView1));
		// booklist and cmpinfo in the app's private files are the cache that a start without the
		// server reads.
		assertTrue(new String(Files.readAllBytes(app.getFileStreamPath("booklist").toPath())).contains("bk003"));
		assertTrue(app.getFileStreamPath("cmpinfo").exists());
		// Stopping the server and nulling the static field makes the second start fall back to the
		// cache, and lets the next serve() start a new server.
		server.stop();
		server = null;
		start();
		assertEquals(3, grid().getAdapter().getCount());
		assertEquals("Demo Company", text(main.getWindow().getDecorView(), R.id.textView1));
	}

	@Test
	public void downloadUnpacksTheBookIntoFlipbook() {
		start();
		// The download runs off the main thread; the test polls until Main clears isDownloading
		// and curDLPos is back at -1, its value when nothing downloads.
		click(0, R.id.btnDL);
		idleUntil(() -> !main.isDownloading && main.curDLPos == -1);
		for (String f : new String[] {"data/demo/bk001/bk001-1_A.jpg", "data/demo/bk001/bk001-2_A.jpg",
				"data/demo/bk001/intro.mp4", "offlineplayer/demo/bk001.xml"})
			assertTrue(f, flipbook(f).isFile());
		// The downloaded dw.zip is removed once unpacked, and the cell's download row goes GONE.
		assertFalse(flipbook("dw.zip").exists());
		assertEquals(View.GONE, cell(0).findViewById(R.id.linearLayout2).getVisibility());
	}

	@Test
	public void aBookWithAPasswordDownloadsOnlyWithTheRightOne() {
		start();
		// The wrong password goes first: it toasts MSG_PwdCheckError and leaves curDLPos at -1;
		// the right one then starts the download.
		for (String pwd : new String[] {"4321", "1234"}) {
			click(2, R.id.btnDL);
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) ask.findViewById(R.id.editTextDialogUserInput)).setText(pwd);
			ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			if (pwd.equals("4321")) {
				assertEquals(main.getString(R.string.MSG_PwdCheckError), ShadowToast.getTextOfLatestToast());
				assertEquals(-1, main.curDLPos);
			}
		}
		// The book's xml in offlineplayer, together with curDLPos back at -1, marks the download
		// as finished.
		idleUntil(() -> flipbook("offlineplayer/demo/bk003.xml").isFile() && main.curDLPos == -1);
		assertTrue(flipbook("data/demo/bk003/bk003-2_A.jpg").isFile());
	}

	@Test
	public void cancelStopsTheDownload() throws Exception {
		start();
		// the main looper runs one task at a time, so that the tap comes while the download runs
		cell(0).findViewById(R.id.btnDL).performClick();
		// Runs main-looper tasks one at a time, sleeping while the looper is idle, until
		// bkState[0] leaves -1, at most 400 passes.
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (int i = 0; i < 400 && ((int[]) ReflectionHelpers.getField(main, "bkState"))[0] == -1; i++) {
			if (looper.isIdle())
				Thread.sleep(10);
			else
				looper.runOneTask();
		}
		// While the book downloads, its button reads BTN_Cancel, and tapping it again cancels.
		assertEquals(main.BTN_Cancel, text(cell(0), R.id.btnDL));
		click(0, R.id.btnDL);
		assertEquals(main.MSG_CancelDownload, ShadowToast.getTextOfLatestToast());
		// The pause gives the download thread time to stop before the posted work is drained.
		Thread.sleep(200);
		idle();
		assertEquals(main.BTN_Download, text(cell(0), R.id.btnDL));
		// A cancelled download leaves no book folder behind and clears isDownloading.
		assertFalse(flipbook("data/demo/bk001").exists());
		assertFalse(main.isDownloading);
	}

	@Test
	public void aFailedDownloadShowsMSG_DLFailAndSetsTheCellBack() throws Exception {
		// bk001 installed with the old xml gets marked BTN_Update by the check.
		installed("bk001", old("bk001"));
		start();
		idleUntil(() -> main.BTN_Update.equals(text(cell(0), R.id.btnDL)));
		// Removing bk002 from the server's copy makes its download fail.
		fileUtility.deleteDir(new File(BOOKS, "demo/bk002"));
		click(1, R.id.btnDL);
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// The failure shows MSG_DLFail in a dialog, puts the button back to BTN_Download and
		// resets curDLPos.
		assertEquals(main.MSG_DLFail, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(main.BTN_Download, text(cell(1), R.id.btnDL));
		assertEquals(-1, main.curDLPos);
		// Reset, so the next wait only sees a dialog raised after this point.
		ShadowAlertDialog.reset();
		// an update whose stream is cut short: the zip's Content-Length promises more than is sent
		HttpServer cut = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		cut.createContext("/", ex -> {
			// Non-zip paths get a two-line plain reply naming book.zip; a zip path gets 10 bytes
			// while the header announces 5000, so the reader hits the end of the stream early.
			byte[] body = ex.getRequestURI().getPath().endsWith(".zip") ? new byte[10] : "error=0\nbook.zip\n".getBytes();
			ex.sendResponseHeaders(200, body.length == 10 ? 5000 : body.length);
			ex.getResponseBody().write(body);
			ex.getResponseBody().flush();
			ex.close();
		});
		cut.start();
		try {
			// Port 0 asked the system for a free port; BOOK_SERVER now points there instead of the
			// book server.
			main.BOOK_SERVER = "http://localhost:" + cut.getAddress().getPort() + "/";
			click(0, R.id.btnDL);
			idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			assertEquals(main.MSG_DLFail, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			// The installed xml must be unchanged byte for byte: a failed update keeps the old
			// book with its BTN_Update button, hides pbText and resets curDLPos.
			assertEquals(old("bk001"), new String(Files.readAllBytes(flipbook("offlineplayer/demo/bk001.xml").toPath())));
			assertEquals(main.BTN_Update, text(cell(0), R.id.btnDL));
			assertEquals(View.GONE, cell(0).findViewById(R.id.pbText).getVisibility());
			assertEquals(-1, main.curDLPos);
		} finally {
			// stop(0) shuts the server down without waiting for open exchanges.
			cut.stop(0);
		}
	}

	@Test
	public void theUpdateCheckMarksOnlyABookChangedOnTheServer() throws Exception {
		// Only bk001 differs from the server's xml, so only its cell should be marked.
		installed("bk001", old("bk001"));
		installed("bk002", current("bk002"));
		start();
		idleUntil(() -> main.BTN_Update.equals(text(cell(0), R.id.btnDL)));
		// The pause and idle let the check get past the other books; bk002, matching the server,
		// must still show no download row.
		Thread.sleep(300);
		idle();
		assertEquals(View.GONE, cell(1).findViewById(R.id.linearLayout2).getVisibility());
		// the walk goes over all books while the filter shows fewer: "Manual" shows Service Manual alone
		Files.write(flipbook("offlineplayer/demo/bk002.xml").toPath(), old("bk002").getBytes());
		select(2);
		// curCkPos set to 1 makes BookCheck resume at bk002, whose xml was just made old; under
		// the Manual filter that book is cell 0, and its mark must land there.
		ReflectionHelpers.setField(main, "curCkPos", 1);
		main.BookCheck();
		idleUntil(() -> main.BTN_Update.equals(text(cell(0), R.id.btnDL)));
	}

	@Test
	public void aDownloadThatTheFilterHidesEndsAsAFailedOne() {
		start();
		// performClick skips the idle in click(), so the filter change comes while cell 0's
		// download is pending.
		cell(0).findViewById(R.id.btnDL).performClick();
		select(2);
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// Hiding the downloading book ends its download as a failure; back under All, its cell
		// shows BTN_Download again.
		assertEquals(main.MSG_DLFail, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		select(0);
		assertEquals(main.BTN_Download, text(cell(0), R.id.btnDL));
		assertEquals(-1, main.curDLPos);
	}

	@Test
	public void aCellThatTheGridRecyclesFromAReadyBookShowsADownloadsControls() throws Exception {
		installed("bk002", current("bk002"));
		start();
		assertEquals(View.GONE, cell(1).findViewById(R.id.linearLayout2).getVisibility());
		((int[]) ReflectionHelpers.getField(main, "bkState"))[0] = 50;
		main.curDLPos = 0;
		// Position 0 is bound into cell 1's view, which showed the ready bk002 with its row
		// hidden; binding must show the row again with BTN_Cancel.
		View v = grid().getAdapter().getView(0, cell(1), grid());
		assertEquals(View.VISIBLE, v.findViewById(R.id.linearLayout2).getVisibility());
		assertEquals(main.BTN_Cancel, text(v, R.id.btnDL));
	}

	/** The spinner's filter at pos (0 "All", 1 "Catalog", 2 "Manual"), picked at once. */
	private void select(int pos) {
		// The spinner's own listener is called with pos as both position and id; the spinner's
		// shown selection is left unchanged.
		Spinner spinner = main.findViewById(R.id.spinner);
		spinner.getOnItemSelectedListener().onItemSelected(spinner, null, pos, pos);
		idle();
	}

	@Test
	public void updateDeletesWhatTheBookDroppedAndUnpacksTheNewOne() throws Exception {
		installed("bk001", old("bk001"));
		start();
		idleUntil(() -> main.BTN_Update.equals(text(cell(0), R.id.btnDL)));
		// The wait also requires the server's updates collection to be empty.
		click(0, R.id.btnDL);
		idleUntil(() -> main.curDLPos == -1 && server.updates.isEmpty() && flipbook("data/demo/bk001/bk001-2_A.jpg").isFile());
		// old.jpg, listed only in the old xml, must be gone, and the xml must now equal the
		// server's bytes.
		assertFalse(flipbook("data/demo/bk001/old.jpg").exists());
		assertArrayEquals(current("bk001").getBytes(), Files.readAllBytes(flipbook("offlineplayer/demo/bk001.xml").toPath()));
		assertEquals(View.GONE, cell(0).findViewById(R.id.linearLayout2).getVisibility());
	}

	@Test
	public void deleteModeDeletesAReadyBook() throws Exception {
		installed("bk002", current("bk002"));
		start();
		// Delete mode shows the delBook control only on the ready book: not on bk001, which is not
		// installed, but on bk002.
		main.findViewById(R.id.btnDel).performClick();
		idle();
		assertEquals(View.GONE, cell(0).findViewById(R.id.delBook).getVisibility());
		assertEquals(View.VISIBLE, cell(1).findViewById(R.id.delBook).getVisibility());
		click(1, R.id.delBook);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.MSG_DelBook), shadowOf(ask).getMessage().toString());
		// Confirming MSG_DelBook removes the book's folder and turns its cell back into a
		// download.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(flipbook("data/demo/bk002").exists());
		assertEquals(main.BTN_Download, text(cell(1), R.id.btnDL));
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void onAPhoneTheCellsButtonsShowTheirWordsOnOneLine() {
		start();
		// A 360dp phone still gets two columns, and each button's label must fit on one line.
		assertEquals(2, grid().getNumColumns());
		for (int id : new int[] {R.id.btnOnline, R.id.btnDL})
			assertEquals(1, ((Button) cell(0).findViewById(id)).getLineCount());
	}

	@Test
	public void theShelfOpensBooksAndTheEnquiryOnline() {
		start();
		// btnOnline starts OnlineActivity with the book's bid; btnEnquiry's intent carries erpid
		// E1001 and lang US:en.
		click(1, R.id.btnOnline);
		Intent book = shadowOf(main).getNextStartedActivity();
		assertEquals(OnlineActivity.class.getName(), book.getComponent().getClassName());
		assertEquals("bk002", book.getStringExtra("bid"));
		main.findViewById(R.id.btnEnquiry).performClick();
		Intent enquiry = shadowOf(main).getNextStartedActivity();
		assertEquals("E1001", enquiry.getStringExtra("erpid"));
		assertEquals("US:en", enquiry.getStringExtra("lang"));
	}

	@Test
	public void offlineOrWithoutInternetTheShelfStaysOffTheWeb() {
		start();
		// An empty capability set keeps a network without the internet capability, which the
		// enquiry answers with a plain toast.
		shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
		main.findViewById(R.id.btnEnquiry).performClick();
		assertEquals("no internet", ShadowToast.getTextOfLatestToast());
		// With no network at all both buttons answer with MSG_Online, as an alert message for the
		// book and as a dialog title for the enquiry, and nothing is started.
		offline();
		click(0, R.id.btnOnline);
		assertEquals(main.MSG_Online, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		main.findViewById(R.id.btnEnquiry).performClick();
		Dialog told = ShadowDialog.getLatestDialog();
		assertEquals(main.MSG_Online, shadowOf(told).getTitle().toString());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void coversComeFromFlipbookAssetsOrTheServer() throws Exception {
		installed("bk001", current("bk001"));
		start();
		// Cell 2's cover arrives from the server, so the wait ends once it is a BitmapDrawable.
		idleUntil(() -> ((ImageView) cell(2).findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable);
		// Each cover is checked at its centre pixel: cells 0 and 2 within 12 per channel of their
		// expected colours, cell 1 grey with equal channels.
		assertNear(Color.rgb(0xC6, 0x28, 0x28), pixel(0), 12);
		int grey = pixel(1);
		assertTrue(Color.red(grey) == Color.green(grey) && Color.green(grey) == Color.blue(grey));
		assertNear(Color.rgb(0x2E, 0x7D, 0x32), pixel(2), 12);
	}

	private static void assertNear(int want, int got, int off) {
		// Compares the blue, green and red bytes (shifts 0, 8, 16) one by one and ignores alpha;
		// want 0xC62828 and got 0xC02E28 differ by 6, 6 and 0, within 12.
		for (int shift : new int[] {0, 8, 16})
			assertTrue(Integer.toHexString(got), Math.abs((want >> shift & 255) - (got >> shift & 255)) <= off);
	}

	private int pixel(int pos) {
		Bitmap b = ((BitmapDrawable) ((ImageView) cell(pos).findViewById(R.id.image)).getDrawable()).getBitmap();
		// Centre by integer division, e.g. (50, 75) for a 101x150 cover.
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	private static String current(String bkid) throws Exception {
		// The server's copy of the book's xml, read with the platform's default charset.
		return new String(Files.readAllBytes(new File(BOOKS, "demo/" + bkid + "/" + bkid + ".xml").toPath()));
	}

	/** The book's xml as it was: one page more, which the server's book has dropped since. */
	private static String old(String bkid) throws Exception {
		// A page entry for old.jpg is inserted before the closing book tag, so the xml lists one
		// page the server's lacks.
		return current(bkid).replace("</book>", "  <page>old.jpg</page>\n</book>");
	}

	/** A book downloaded before: its cover and every page its xml lists, and the xml. */
	private void installed(String bkid, String xml) throws Exception {
		File data = flipbook("data/demo/" + bkid);
		data.mkdirs();
		flipbook("offlineplayer/demo").mkdirs();
		Files.write(flipbook("offlineplayer/demo/" + bkid + ".xml").toPath(), xml.getBytes());
		// Cover and pages come from the server's own book folder, so only the xml and the extra
		// old.jpg can differ from a fresh download.
		for (File f : new File(BOOKS, "demo/" + bkid).listFiles())
			Files.copy(f.toPath(), new File(data, f.getName()).toPath());
		// One byte is enough for old.jpg's existence to be checked after an update.
		Files.write(new File(data, "old.jpg").toPath(), new byte[] {1});
	}
}
