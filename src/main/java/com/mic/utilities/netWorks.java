/*
 * Network helpers: isOnline checks the active NetworkInfo through ConnectivityManager, and getUrl
 * fetches a URL on a new background thread, reads the whole body into memory and posts it as a
 * String to the caller's Handler, so the reply is handled on that Handler's thread.
 */
package com.mic.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

public class netWorks {
	private static final int REPLY = 1;

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Requests url on a thread of its own and hands the reply's text to h as message REPLY.
	 */
	public void getUrl(final String url, final Handler h) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					InputStream is = new URL(url).openStream();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buff = new byte[1024];
					int n;
					while ((n = is.read(buff)) != -1)
						out.write(buff, 0, n);
					is.close();
					// ISO-8859-1 maps each byte to one char, so any byte sequence decodes.
					h.obtainMessage(REPLY, out.toString("iso-8859-1")).sendToTarget();
				} catch (Exception e) {
					// When the request or read fails, the handler receives no message and only
					// this log line is written.
					Log.e("netWorks", "getUrl fail " + e.toString());
				}
			}
		}).start();
	}
}
