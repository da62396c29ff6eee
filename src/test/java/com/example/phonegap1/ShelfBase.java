/*
 * Shared Robolectric setup for the shelf tests: before each test host() mounts external storage,
 * grants the write permission, registers Picasso's provider and gives the active network the
 * internet capability, so tests see an online device unless they call offline(). start() builds
 * and sets up Main, then waits until its grid has cells, and the view lookups assume it ran. The
 * polling helpers drain the main looper and sleep between passes, giving background threads time
 * to post back.
 */
package com.example.phonegap1;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import bookserver.BookServer;
import com.mic.utilities.fileUtility;
import com.priviVio.sj.R;
import com.squareup.picasso.PicassoProvider;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The host's part, as the start does it, and the steps that the shelf's tests share. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public abstract class ShelfBase {
	/**
	 * Served books live here: serve() wipes and refills it, and tests read expected files from it.
	 */
	static final File BOOKS = new File("target/test-books");
	/**
	 * Static, so a running server carries over from one test to the next; serve() starts one only
	 * while this is null.
	 */
	static BookServer server;
	Application app;
	ConnectivityManager cm;
	ActivityController<Main> controller;
	Main main;

	@Before
	public void host() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Picasso's provider is registered under the package-derived authority so Picasso is ready
		// when Main loads covers.
		Robolectric.setupContentProvider(PicassoProvider.class, app.getPackageName() + ".com.squareup.picasso");
		cm = app.getSystemService(ConnectivityManager.class);
		NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
		shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), internet);
	}

	/** The stand-in, on app_host's port, serving a fresh copy of stubs/books. */
	static void serve() throws Exception {
		fileUtility.deleteDir(BOOKS);
		try (Stream<Path> all = Files.walk(Paths.get("stubs/books"))) {
			// Files.walk yields each directory before its contents, and Files.copy of a directory
			// creates an empty one, so every parent exists before its files are copied.
			for (Path p : (Iterable<Path>) all::iterator)
				Files.copy(p, BOOKS.toPath().resolve(Paths.get("stubs/books").relativize(p).toString()));
		}
		if (server == null)
			server = new BookServer(BOOKS).start(8765);
	}

	void offline() {
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	Main start() {
		// setup() takes Main through create, start, postCreate, resume and visible.
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
		// The adapter may be set only after background work posts back, so the grid is polled
		// until it has at least one child.
		idleUntil(() -> grid().getAdapter() != null && grid().getChildCount() > 0);
		return main;
	}

	GridView grid() {
		return main.findViewById(R.id.bookLst);
	}

	View cell(int pos) {
		// Child index is the visible position, which equals the adapter position only while the
		// grid is scrolled to the top.
		return grid().getChildAt(pos);
	}

	String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	void click(int pos, int id) {
		cell(pos).findViewById(id).performClick();
		idle();
	}

	static File flipbook(String path) {
		// The Flipbook folder on external storage, where Main keeps downloaded books and the
		// offline player.
		return new File(Environment.getExternalStorageDirectory(), "Flipbook/" + path);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idleUntil(BooleanSupplier done) {
		// Up to 400 passes of about 10 ms, roughly four seconds; one last idle follows, and the
		// test fails if the condition is still false.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		idle();
		assertTrue(done.getAsBoolean());
	}
}
