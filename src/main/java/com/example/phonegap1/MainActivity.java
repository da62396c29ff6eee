/*
 * Opens one book in a Cordova web view and gives the page a script bridge for video and sound.
 * onCreate reads the book id and folder from the launching intent, loads the offline player page
 * from external storage with them in the query, and installs a web view client that logs errors
 * and page loads. Page scripts call js to play video in another activity, js2 to toggle or switch
 * an asset sound, and jsCloseVoice to stop it. mp and curAudioUrl hold the single current sound
 * between calls.
 */
package com.example.phonegap1;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.IOException;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

public class MainActivity extends CordovaActivity
{
	private final String TAG = "MainActivity";
	private final String OFFSET_PATH = "assets/download/www/offlineplayer/";
	String fbRoot;
	private MediaPlayer mp;
	private String curAudioUrl;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		fbRoot = Environment.getExternalStorageDirectory().getPath()+"/Flipbook";
		Bundle b = getIntent().getExtras();
		// Both extras are required, since a missing one throws NullPointerException; for example
		// bid 12 and fup abc load .../offlineplayer/index.html?xmlfn=abc/12.
		String bid = b.getCharSequence("bid").toString();
		String fup = b.getCharSequence("fup").toString();
		String urlStartPoint = "file:///"+fbRoot+"/offlineplayer/index.html?xmlfn="+fup+"/"+bid;
		Log.e(TAG,"load url:"+urlStartPoint);
        super.loadUrl(urlStartPoint);

		// expose this activity to page scripts under the name "android"
		((SystemWebView) appView.getEngine().getView()).addJavascriptInterface(this,"android");
		
		SystemWebView webView = (SystemWebView) appView.getEngine().getView();

		SystemWebViewEngine engine = (SystemWebViewEngine) webView.getCordovaWebView().getEngine();
		webView.setWebViewClient(new SystemWebViewClient(engine) {
			@Override
			public void onReceivedError(WebView view, int errorCode,
										String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				Log.d(TAG,"onReceivedError "+"Code: "+ errorCode + " Description: "+description+" Url: "+failingUrl);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				Log.d(TAG,"onPageFinished");
			}
		});
	}
	
	@JavascriptInterface
    public void js(String uri)
    {
		Log.i(TAG, "js uri:" + uri);
    	// Each ".." in the page's path becomes Flipbook before the path is passed to Videoplay as
    	// moviepath.
    	uri = uri.replace("..", "Flipbook");
    	
		Intent nextActivity = new Intent(this , Videoplay.class);
		nextActivity.putExtra("moviepath", uri);
		startActivity(nextActivity);
    }

	@JavascriptInterface
	public void js2(String uri)
	{
		// Here ".." maps to www, so sounds are read from the app assets with openFd, which needs
		// the asset stored uncompressed.
		uri = uri.replace("..", "www");
		Log.i(TAG, "js2 uri:" + uri);
		// Asking for the same sound again toggles between pause and play instead of restarting it.
		if(uri.equals(curAudioUrl)){
			if(mp.isPlaying()){
				mp.pause();
			}else{
				mp.start();
			}
		}else{
			// a paused sound is let go too
			if(mp != null){
				mp.stop();
				mp.release();
				mp = null;
			}

			mp = new MediaPlayer();
			curAudioUrl = uri;
			try {
				AssetFileDescriptor afd = getAssets().openFd(uri);
				mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
				mp.prepare();
				mp.start();
			} catch (IOException e) {
				e.printStackTrace();
				// a sound that did not open is not kept, so the next request for it tries again
				mp.release();
				mp = null;
				curAudioUrl = null;
			}
		}
	}

	@JavascriptInterface
	public void jsCloseVoice(){
		// Clearing curAudioUrl makes the next js2 call for that sound build a new player.
		if(mp != null){
			curAudioUrl = null;
			mp.stop();
			mp.release();
			mp = null;
		}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returns true without adding items, so the options menu stays empty.
        return true;
    }
}
