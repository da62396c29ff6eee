/*
 * Opens a server-hosted web page inside a Cordova web view and lets that page call back into the
 * activity. The launch extras decide which page loads: a contact form or a book page. onCreate
 * builds the URL from two string resources plus the extras and loads it. It then registers the
 * activity itself as a JavaScript object named "android" and swaps in web clients that keep
 * allowed navigation inside the view. The page can close the screen through closeWeb, or hand text
 * to another app through goLine, which relies on shareAPPIntent.
 */
package com.example.phonegap1;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.priviVio.sj.R;

import java.io.File;
import java.util.List;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

public class OnlineActivity extends CordovaActivity {

    final String TAG = "OnlineActivity";
    private String BOOK_SERVER,CO_FUP;
    private ProgressDialog pb;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);  
        
        String url;
        BOOK_SERVER = this.getResources().getString(R.string.app_host);
        CO_FUP = this.getResources().getString(R.string.co_fup);
        // The launching intent must carry extras: erpid with lang for the contact form, or bid
        // otherwise; a missing required key ends in a NullPointerException below.
        Bundle params = getIntent().getExtras();        

    	if( params.getCharSequence("erpid") !=null ){
    		String erpid = params.getCharSequence("erpid").toString();
    		String lang = params.getCharSequence("lang").toString();
        // Only the exact codes TW:zh and CN:zh map to tw and cn; any other value, such as a bare
        // zh, falls back to en.
        if (lang.equals("TW:zh")) lang="tw";
        else if (lang.equals("CN:zh")) lang="cn";
        else lang="en";
    		// Only erpid and bid pass through Uri.encode, so an & or a space in them can't break
    		// the query; fup and lang are inserted as they are.
    		url = BOOK_SERVER + "/xform3_client/contact3.php?fup=" + CO_FUP + "&erpid=" + Uri.encode(erpid) + "&lang=" + lang;
    	}else{
    		String bid = params.getCharSequence("bid").toString();
        url = BOOK_SERVER + "mobiler/index.php?fup=" + CO_FUP + "&bkid=" + Uri.encode(bid);
    	}
        Log.e("online activity","url: "+ url );
        super.loadUrl(url);

          ((SystemWebView)appView.getEngine().getView()).addJavascriptInterface(this, "android");

          
          SystemWebView webView  = (SystemWebView)appView.getEngine().getView();
          CordovaWebView cwv = webView.getCordovaWebView();
          SystemWebViewEngine engine = (SystemWebViewEngine)cwv.getEngine();

          webView.setWebChromeClient(new SystemWebChromeClient(engine) {
          });
          

          webView.setWebViewClient(new SystemWebViewClient(engine) {
          public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // only the pages that config.xml lets it navigate to load here; Cordova hands the
            // others to the browser
            if (!appView.getPluginManager().shouldAllowNavigation(url))
              return super.shouldOverrideUrlLoading(view, url);
            // Allowed URLs load in this same view, and returning true stops WebView from handling
            // the load itself.
            view.loadUrl(url);
            return true;
          }

          public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
          }

          @SuppressWarnings("deprecation")
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Load failures are only logged; this code neither retries nor shows anything.
            Log.d(TAG, "onReceivedError Code: "+errorCode+" Description: "+description+" Url: "+failingUrl);
          }
        });

    }

    public void onDestroy() {
      Log.d(TAG, "onDestroy()");
      // Exceptions from Cordova's teardown are caught and printed, so destruction does not crash
      // the app.
      try{
        super.onDestroy();
      }catch(Exception e){
        e.printStackTrace();
      }
    }  

    /**
     * Called from page script as android.closeWeb(); finishing the activity returns to the screen
     * that launched it.
     */
    @JavascriptInterface
    public void closeWeb(){
        finish();
    }

    @Override
    public Object onMessage(String id, Object data) {
      Log.d(TAG, id );
      // After each page load Cordova posts onPageFinished, and the page is expected to define a
      // global assignWebView function.
      if(id.equals("onPageFinished")){
        appView.loadUrl("javascript:assignWebView()");
      }else if(id.equals("onReceivedError")){
        Log.d(TAG, "onReceivedError:"+data );
      }
      return super.onMessage(id, data);
    }

    /**
     * msg becomes both the subject and the text; if no matching share target is installed, the
     * store page for that package opens instead.
     */
    @JavascriptInterface
    public void goLine(String msg){
      Log.e("Debug", "==  ----LINE-->   "+msg);
      if(!shareAPPIntent(this , "jp.naver.line.android" , msg ,  msg , false , "") ){
        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=jp.naver.line.android");
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
      }
    }

  /**
   * Queries every activity accepting ACTION_SEND with the chosen MIME type and starts the first
   * whose lowercased package or class name contains appName. It returns whether one was started.
   * appName itself is not lowercased, so it must be passed in lower case to match. ImgPath is read
   * only when HasImage is true.
   */
  private boolean shareAPPIntent(Context context, String appName,String Title, String content, boolean HasImage,
         String ImgPath) {
         
         final Intent intent = new Intent(Intent.ACTION_SEND);
         if (HasImage==true)
         {
         intent.setType("image*//*"); 
         }
         else
         {
         intent.setType("text/plain"); 
         }
         //設定要分享的檔案或文字， 如果找不到要開啟的應用程式則跳出
         final PackageManager pm = context.getPackageManager();
         final List<ResolveInfo> matches = pm.queryIntentActivities(intent, 0);
         boolean foundApp = false;
         if (!matches.isEmpty()) {
         for (final ResolveInfo info : matches) {
         if (info.activityInfo.packageName.toLowerCase().contains(appName)
         || info.activityInfo.name.toLowerCase().contains(appName)) {
         intent.putExtra(Intent.EXTRA_SUBJECT, Title);
         intent.putExtra(Intent.EXTRA_TEXT, content);
         if (HasImage==true)
         {
         intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(ImgPath)));
         }
         // Pinning the package sends straight to that app without showing a chooser.
         intent.setPackage(info.activityInfo.packageName);
         context.startActivity(intent);
         
         foundApp = true;
         break;
         }
         }
         }
         return foundApp;
         }
}
