/*
 * Shows a grid of downloadable books kept under a Flipbook folder on external storage, lets the
 * user filter them by type, download or update them, and toggle a delete mode. On start, when
 * online, a worker thread fetches the book list and company info by POST, saves them as private
 * files and messages mHandler, which on the main thread builds the lists, fills the type spinner
 * and starts a chain of update checks; offline, the saved or bundled list is used and no checks
 * run. The full list lives in the *All arrays and the spinner's current view in the plain arrays,
 * and bkState holds -1 for absent, 0 to 99 for download progress and 100 for ready. Downloads and
 * updates get a path from the server on a worker thread, stream the zip with DownloadFileAsync and
 * unpack it on another thread, reporting back through mHandler.
 */
package com.example.phonegap1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.priviVio.sj.R;
import com.mic.utilities.netWorks;
import com.mic.utilities.sysUtility;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class Main extends Activity {
	/**
	 * Message codes for mHandler. REFRESH_DATA is handled as a no-op and MSG_DEBUG has no case, so
	 * only REQ_BOOKLIST, CHK_NEXT and UPDATE_LIST lead to work.
	 */
	private static final int REFRESH_DATA = 1;
	private static final int REQ_BOOKLIST = 2;
	private static final int CHK_NEXT = 4;
	private static final int MSG_DEBUG = 5;
	private static final int UPDATE_LIST = 6;
	
	/**
	 * Book states kept in bkState and bkStateAll: -1 means the book's first page image is not on
	 * storage, 100 means it is ready, and values between carry download progress in percent, with
	 * 99 marking a finished download that is not yet unpacked.
	 */
	public static final int BOOK_USELESS = -1;
	public static final int BOOK_ISREADY = 100;
	public static final int THREAD_REZAUT = 3;
	/**
	 * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
	 */
	public static final int WRITE_PERMISSION_CODE = 50000;
	/**
	 * BOOK_SERVER is joined to these paths, and to the paths the server returns, with no separator
	 * added between them.
	 */
	public static final String BOOK_LIST_API = "getInfoApp.php";
	public static final String BOOK_DOWNLOAD_API = "api/fbApi.php";
	
	/**
	 * Set true in DownloadFileAsync.onPreExecute and false in its onPostExecute.
	 */
	public boolean isDownloading=false;
	/**
	 * Index into the full *All arrays of the book whose update check comes next; BookCheck and
	 * GetUpdateCheck advance it until it reaches bkList.length().
	 */
	private int curCkPos = 0;
	/**
	 * Index into the filtered arrays of the book being downloaded, or -1 when none is or when the
	 * current filter hides it; each spinner change recomputes it from curDLID.
	 */
	public int curDLPos = -1;
	/**
	 * Id of the book last sent to download or update; unlike curDLPos it survives filter changes.
	 */
	public String curDLID;
	public boolean delMode;
	/**
	 * The latest DownloadFileAsync, replaced by each new download or update.
	 */
	public DownloadFileAsync aTask;
	
    public String App_Name;
    public String App_Ver;
    public String BTN_ViewOnline;
    public String BTN_Download;
    public String BTN_Cancel;
    public String BTN_Update;
    public String MSG_Hint;
    public String MSG_Online;
    public String MSG_Confirm;
    public String MSG_Unpack;
    public String MSG_Useless;
    public String MSG_Downloading;
    public String MSG_CancelDownload;
    public String MSG_DLFail;
    public String ERPID;
    public String CO_FUP;
    /**
     * Country and language joined by a colon; for locale zh_TW getCountry gives "TW" and
     * getLanguage "zh", so the value is "TW:zh". It goes to OnlineActivity as the "lang" extra.
     */
    public String OS_DispLan;
    /**
     * Network state taken once in onCreate; it decides whether the list is fetched from the server
     * and whether update checks run.
     */
    public boolean OnLine;
    public String BOOK_SERVER;
    public Bitmap[] bkThumbAll;
    
    /**
     * Full book list as parsed from the booklist JSON, indexed by each entry's "prvg" value. The
     * spinner listener rebuilds the filtered arrays from these after first writing the filtered
     * states and update flags back into them.
     */
    private String[] bkTitleAll;
    private int[] bkPagesAll;
    private int[] bkStateAll;
    private String[] previgeAll;
    private String[] bkTypeAll;
    private String[] bkFupAll;
    private String[] bkIDAll;
    private String[] bkPwdAll;
    private boolean[] bkUpdateAll;
    
    /**
     * Books in the current spinner view, as passed to GridViewAdapter; once a type is chosen,
     * index i here is no longer index i in the *All arrays.
     */
    private String[] bkTitle;
    private int[] bkPages;
    private int[] bkState;
    private String[] previge;
    private String[] bkType;
    private String[] bkFup;
    private String[] bkID;
    private String[] bkPwd;
    private boolean[] bkUpdate;
    
    String fbRoot;
	private GridView bkListV;
    ProgressDialog pb;
    File fbdir;
    boolean isSDOn;
    JSONObject bkList;
    private Context _context;
    /**
     * Screen size in pixels from sysUtility.getDeviceSize and the display density; the column
     * count and cellHeight are derived from them.
     */
    int dpWidth,dpHeight,cellHeight;
    float dpDT;
    TextView tx,txDebug;
	
	/**
	 * Loads the UI strings, prepares the storage folder and bundled player files, measures the
	 * screen, then either starts the online fetch or builds the book list at once. The write
	 * permission is requested but not awaited; a grant restarts the activity through
	 * onRequestPermissionsResult.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        App_Name=getResources().getString(R.string.app_name);
        BTN_ViewOnline=getResources().getString(R.string.BTN_ViewOnline);
        BTN_Download=getResources().getString(R.string.BTN_Download);
        BTN_Cancel=getResources().getString(R.string.BTN_Cancel);
        BTN_Update=getResources().getString(R.string.BTN_Update);
        MSG_Hint=getResources().getString(R.string.MSG_Hint);
        MSG_Online=getResources().getString(R.string.MSG_Online);
        MSG_Confirm=getResources().getString(R.string.MSG_Confirm);
        MSG_Unpack=getResources().getString(R.string.MSG_Unpack);
        MSG_Useless=getResources().getString(R.string.MSG_Useless);
        MSG_Downloading=getResources().getString(R.string.MSG_Downloading);
        MSG_CancelDownload=getResources().getString(R.string.MSG_CancelDownload);
        MSG_DLFail=getResources().getString(R.string.MSG_DLFail);
        ERPID=getResources().getString(R.string.erpid);
        CO_FUP=getResources().getString(R.string.co_fup);
        Locale loc=Locale.getDefault();
        OS_DispLan=loc.getCountry()+":"+loc.getLanguage();
        BOOK_SERVER=getResources().getString(R.string.app_host);

		try {
			App_Ver = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

        int permissionCheck = ContextCompat.checkSelfPermission(this,android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
        	ActivityCompat.requestPermissions(this,new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},WRITE_PERMISSION_CODE);
        }
		// A read-only mount also sets isSDOn, so fbRoot is set and the folder and asset copy are
		// tried in that state too.
		String status=Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(status) 
	                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(status)) {
	            isSDOn=true;
		}else{
			isSDOn=false;
		}
		if (isSDOn){
			// Book data, the player files and the temporary dw.zip all live under this folder.
			fbRoot = Environment.getExternalStorageDirectory().getPath()+"/Flipbook";
			fbdir=new File(fbRoot);
	        if (!fbdir.exists())
	        	fbdir.mkdir();	
	        copyAssets();
		}
		Log.d("state",status);
		Point points=new Point();
		sysUtility.getDeviceSize(this,points);
		dpWidth=points.x;
		dpHeight=points.y;
		dpDT=sysUtility.getDensity(this);
		
		ImageView btnEQ=(ImageView)findViewById(R.id.btnEnquiry);

        _context=getApplicationContext();
        // Online, the list is fetched on a worker thread and built when REQ_BOOKLIST arrives;
        // offline, the saved or bundled list is built at once and no update checks run.
        OnLine = netWorks.isOnline(_context);
        
        if (OnLine)
        	new Thread(new sendPostRunnable(CO_FUP)).start();
        else{
    		setAPPTitle();
    		preBooklist();
        }
        
        delMode=false;
        // Toggles delMode and redraws the grid only once write access is granted; otherwise it
        // asks for access and leaves delMode as it was.
        ImageView btnDel=(ImageView)findViewById(R.id.btnDel);
        btnDel.setOnClickListener(new View.OnClickListener() { 
            @Override 
            public void onClick(View v) { 
    			if (ContextCompat.checkSelfPermission(Main.this,android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
    				ActivityCompat.requestPermissions(Main.this,new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},WRITE_PERMISSION_CODE);
    				return;
    			}
                delMode=!delMode;
				((GridViewAdapter) bkListV.getAdapter()).notifyDataSetChanged();
            } 
        });
        
        btnEQ.setOnClickListener(new View.OnClickListener() { 
            @Override 
            public void onClick(View v) { 
            	// OnlineActivity starts only when both network checks pass; when netWorks reports
            	// offline, a dialog titled MSG_Online appears whose single button closes it.
            	if (netWorks.isOnline(_context)){
            		if (NetUtil.checkNetConnected(Main.this)){
		        		Intent intent = new Intent(Main.this, OnlineActivity.class);
		        		intent.putExtra("erpid",ERPID);
		        		intent.putExtra("lang",OS_DispLan);
		        		startActivity(intent);
            		}else{
		    			Toast.makeText(Main.this, "no internet",Toast.LENGTH_SHORT).show();
            		}
            	}else{
                	Button bt=new Button(Main.this);
                	bt.setText(MSG_Confirm);
                	final Dialog dl=new Dialog(Main.this);
                	dl.setTitle(MSG_Online);
                	dl.setContentView(bt);
                	dl.show();
                	bt.setOnClickListener(new View.OnClickListener() { 
                         @Override 
                         public void onClick(View v) { 
                        	 dl.dismiss();
                         } 
                     });
            	}
            } 
        });
	}
	
	/**
	 * After a grant the activity is finished and started again with the same intent, so onCreate
	 * reruns with storage access; a denial leaves the activity as it is.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,int[] grantResults) {
		switch (requestCode) {
		case WRITE_PERMISSION_CODE:
			if (grantResults.length > 0&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Intent intent = getIntent();
				finish();
				startActivity(intent);
			}
			break;
		}
	}

    /**
     * Sets the title text from the saved cmpinfo JSON, choosing com_name_tw for locale zh_TW,
     * com_name_cn for zh_CN and com_name_en for any other. Without the file the title is left
     * unchanged, and any read or parse error is only printed.
     */
    private void setAPPTitle(){
		try {
			if(cmpInfoExists()){
				TextView tx=(TextView)findViewById(R.id.textView1);
				// A TextView must be selected for a marquee ellipsize, if the layout sets one, to
				// scroll.
				tx.setSelected(true);
	        	Locale loc=Locale.getDefault();
	        	InputStream is;
				is=openFileInput("cmpinfo");
				ByteArrayOutputStream tmp=new ByteArrayOutputStream();
				copyFile(is,tmp);
				is.close();
				JSONObject obj2=new JSONObject(tmp.toString());
	        	if (loc.toString().equals("zh_TW")){
	        		tx.setText(obj2.getString("com_name_tw"));
	        	}else if (loc.toString().equals("zh_CN")){
	        		tx.setText(obj2.getString("com_name_cn"));
	        	}else{
	        		tx.setText(obj2.getString("com_name_en"));
	        	}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		

    }

    /**
     * Builds the full and filtered book arrays from the saved booklist, or from the bundled asset
     * when none was saved, then fills the type spinner. The grid itself is set up by the spinner's
     * selection listener, which Android also calls for the initial selection. Any failure is only
     * printed and leaves the spinner and grid as they were.
     */
    private void preBooklist(){
        try {
        	InputStream is;
			if(BooklistExists())
				is=openFileInput("booklist");
			else
				is=getAssets().open("booklist");
			
			ByteArrayOutputStream tmp=new ByteArrayOutputStream();
			copyFile(is,tmp);
			is.close();
			bkList = new JSONObject(tmp.toString());
			// Each value is a book object whose "prvg" number, not the key order, picks its slot,
			// so the numbers are expected to run from 0 to len-1 with no repeats. A slot no entry
			// fills keeps null strings, 0 pages and state -1.
			Iterator<String> iter = bkList.keys();
			int len=bkList.length();

			bkPages=new int[len];
			bkState=new int[len];
            for (int i = 0; i < len; i++) {
            	bkState[i] = BOOK_USELESS;
            }
			bkTitle=new String[len];
			previge=new String[len];
			bkType=new String[len];
			bkFup=new String[len];
			bkID=new String[len];
			bkPwd=new String[len];
			
			bkUpdate=new boolean[len];
	        for (int i = 0; i < len; i++) {
	        	bkUpdate[i]=false;
	        }
            while(iter.hasNext()){
            	JSONObject sub=bkList.getJSONObject(iter.next());
            	genBook(sub,sub.getInt("prvg"));
            }
            
        	// Snapshot of the full list; from here on the plain arrays serve as the filtered view.
        	bkPagesAll=Arrays.copyOf(bkPages,len);
        	bkStateAll=Arrays.copyOf(bkState,len);
        	bkTitleAll=Arrays.copyOf(bkTitle,len);
        	previgeAll=Arrays.copyOf(previge,len);
        	bkTypeAll=Arrays.copyOf(bkType,len);
        	bkFupAll=Arrays.copyOf(bkFup,len);
        	bkIDAll=Arrays.copyOf(bkID,len);
        	bkPwdAll=Arrays.copyOf(bkPwd,len);
        	bkUpdateAll=Arrays.copyOf(bkUpdate,len);
			
			// Counts books per type for the spinner labels. Blank types and "{null}" get no entry
			// of their own but still count under "All". Example: types A, B, A and "" give "All
			// (4)", "A (2)" and "B (1)".
			final ArrayList<String> itemList=new ArrayList<String>();
			ArrayList<Integer> cntList=new ArrayList<Integer>();

            itemList.add("All");
            cntList.add(bkType.length);
            
            for(String item:bkType){
            	if (item.trim().equals("") || item.equals("{null}"))
            		continue;
            	if (!itemList.contains(item)){
            		itemList.add(item);
            		cntList.add(1);
            	}
            	else{
            		int pos=itemList.indexOf(item);
            		cntList.set(pos,cntList.get(pos)+1);
            	}
            }
           
            // dispList keeps the order of itemList, so a spinner position indexes itemList
            // directly in the listener.
            String[] dispList=new String[itemList.size()];
            int i=0;
            while (i< dispList.length){
            	dispList[i]=itemList.get(i)+" ("+cntList.get(i)+")";
            	i++;
            }
            
			Spinner spinner = (Spinner) findViewById(R.id.spinner);
			ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this,android.R.layout.simple_spinner_item, dispList);
			adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
			spinner.setAdapter(adapter);
			// 載入項目變更監聽器
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
					// Before rebuilding, progress and update flags from the current view are
					// copied back into the full list by matching ids, so a download or check seen
					// under one filter still shows under the next.
					for(int j=0;j<bkStateAll.length;j++){
						for(int k=0;k<bkState.length;k++){
							if(bkID[k].equals(bkIDAll[j])){
								bkStateAll[j]=bkState[k];
								bkUpdateAll[j]=bkUpdate[k];
							}
						}
					}
		        	// The view is reset to the full list; position 0, "All", keeps it that way.
		        	bkPages=Arrays.copyOf(bkPagesAll,bkPagesAll.length);
		        	bkState=Arrays.copyOf(bkStateAll,bkStateAll.length);
		        	bkTitle=Arrays.copyOf(bkTitleAll,bkTitleAll.length);
		        	previge=Arrays.copyOf(previgeAll,previgeAll.length);
		        	bkType=Arrays.copyOf(bkTypeAll,bkTypeAll.length);
		        	bkFup=Arrays.copyOf(bkFupAll,bkFupAll.length);
		        	bkID=Arrays.copyOf(bkIDAll,bkIDAll.length);
		        	bkPwd=Arrays.copyOf(bkPwdAll,bkPwdAll.length);
		        	bkUpdate=Arrays.copyOf(bkUpdateAll,bkUpdateAll.length);
		        	
					// Only the arrays handed to GridViewAdapter are narrowed to the chosen type;
					// previge and bkType stay full length.
					if (position!=0){
						ArrayList<String> titleA=new ArrayList<String>();
						ArrayList<Integer> pagesA=new ArrayList<Integer>();
						ArrayList<String> fupA=new ArrayList<String>();
						ArrayList<String> idA=new ArrayList<String>();
						ArrayList<String> pwdA=new ArrayList<String>();
						ArrayList<Integer> stateA=new ArrayList<Integer>();
						ArrayList<Boolean> updateA=new ArrayList<Boolean>();	
						
						for(int j=0;j<bkTitle.length;j++){
							if(bkType[j].equals(itemList.get(position))){
								titleA.add(bkTitle[j]);
								pagesA.add(bkPages[j]);
								fupA.add(bkFup[j]);
								idA.add(bkID[j]);
								pwdA.add(bkPwd[j]);
								stateA.add(bkState[j]);
								updateA.add(bkUpdate[j]);
							}
						}	
		
						bkTitle=titleA.toArray(new String[0]);
						bkPages=convertIntegers(pagesA);
						bkFup=fupA.toArray(new String[0]);
						bkID=idA.toArray(new String[0]);
						bkPwd=pwdA.toArray(new String[0]);
						bkState=convertIntegers(stateA);
						bkUpdate=convertBooleans(updateA);
					}
		        	
		        	curDLPos=-1;
		    		// The running download is found again by id in the new view, where a state
		    		// above -1 marks it as present or in progress. If the filter hides it,
		    		// curDLPos stays -1 and its progress is not followed.
		    		for(int j=0;j<bkID.length;j++){
		    			if (bkID[j].equals(curDLID) && bkState[j]>BOOK_USELESS){
				    		curDLPos=j;
				    		break;
		    			}
		    		}

					GridViewAdapter adapter = new GridViewAdapter(Main.this,bkTitle,bkPages,bkFup,bkID,bkPwd,bkState,bkUpdate);
					bkListV = (GridView) findViewById(R.id.bookLst);
	            	// Each column gets about 180 density-independent pixels. Example: width 1080
	            	// at density 3 gives 1080/540 = 2 columns and cellHeight 0.8*1080*2/2 = 864;
	            	// width 720 at density 1 gives 4 columns and 0.8*720/4 = 144.
	            	int columns=(int)(dpWidth/(180*dpDT));

	            	if (dpDT>1)
	            		cellHeight=(int)(0.8*dpWidth*2/columns);
	            	else
	            		cellHeight=(int)(0.8*dpWidth/columns);
	            	bkListV.setNumColumns(columns);
					bkListV.setAdapter(adapter);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
    }

	/**
	 * Back asks for confirmation before finishing; back and menu both return false without
	 * reaching super, and every other key gets the default handling.
	 */
	@Override 
	public boolean onKeyDown(int keyCode,KeyEvent event){
		if (keyCode==KeyEvent.KEYCODE_BACK){
			new AlertDialog.Builder(this)
            .setTitle(MSG_Hint)
            .setIconAttribute(android.R.attr.alertDialogIcon)
            .setMessage(R.string.MSG_Req_Exit)
            .setPositiveButton(R.string.MSG_Confirm, new DialogInterface.OnClickListener() { 
                @Override 
                public void onClick(DialogInterface dialog,int which) { 
                   finish(); 
                } 
            })
            .setNegativeButton(R.string.MSG_Cancel, null)
            .create()
            .show();  
			return false;  
		}else if (keyCode==KeyEvent.KEYCODE_MENU){
		}else{
			return super.onKeyDown(keyCode, event);
		}
		return false;
	}
	
	/**
	 * Starts a fresh download for the book whose id equals the argument, looked up in the current
	 * view; if no id matches, curDLPos keeps its previous value. The server path request then runs
	 * on a worker thread through GetDownloadpath.
	 */
	public void BookDownload(String fup){
		curDLID=fup;
		for(int i=0;i<bkID.length;i++){
			if (bkID[i].equals(curDLID)){
				curDLPos=i;
				break;
			}
		}
    	String url=BOOK_SERVER+BOOK_DOWNLOAD_API+"?act=dw&fup="+bkFup[curDLPos]+"&bid="+bkID[curDLPos];
    	new Thread(new GetDownloadpath(url)).start();	
	}
	
	public void BookCheck(){
		// Walks all books from curCkPos onward, whatever the filter shows. Books that are not ready,
		// or have no local .xml file, are skipped by recursion, to a depth of at most the number of
		// books. A ready book with a local .xml file is checked on a worker thread.
		String fname=fbRoot+"/offlineplayer/"+CO_FUP+"/"+bkIDAll[curCkPos]+".xml";
		if (bkStateAll[curCkPos]==BOOK_ISREADY && new File(fname).exists()){
	    	String url=BOOK_SERVER+BOOK_DOWNLOAD_API+"?act=upc";
			new Thread(new GetUpdateCheck(url,fname)).start();
		}else{
			curCkPos++;
			int len = bkList.length();
	        if (curCkPos<len){
				BookCheck();
	        }
		}
	}
	
	/**
	 * Like BookDownload, but uploads the book's local .xml with act=upd through GetUpdatepath,
	 * which downloads only when the server answers with a path.
	 */
	public void BookUpdate(String fup){
		curDLID=fup;
		for(int i=0;i<bkID.length;i++){
			if (bkID[i].equals(curDLID)){
				curDLPos=i;
				break;
			}
		}
    	String url=BOOK_SERVER+BOOK_DOWNLOAD_API+"?act=upd";
    	String fname=fbRoot+"/offlineplayer/"+CO_FUP+"/"+bkID[curDLPos]+".xml";
    	new Thread(new GetUpdatepath(url,fname)).start();	
	}

	/**
	 * Posts act=bklist with the given fup and parses the whole reply as one JSON object; null
	 * comes back when either the request or the parse fails.
	 */
	public JSONObject getJSONFromUrl(String fup){
		InputStream is = null;
		try {
	        HttpClient httpclient = new DefaultHttpClient();
	        HttpPost httppost = new HttpPost(BOOK_SERVER+BOOK_LIST_API);
	        List<NameValuePair> params = new ArrayList<NameValuePair>();
	        params.add(new BasicNameValuePair("act","bklist"));
	        params.add(new BasicNameValuePair("fup",fup));
	        httppost.setEntity(new UrlEncodedFormEntity(params));
	        HttpResponse response = httpclient.execute(httppost);
	        HttpEntity entity = response.getEntity();
	        is = entity.getContent();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		JSONObject jObj = null;
		try {
	        // ISO-8859-1 maps each byte to one char, so no byte sequence fails to decode; lines
	        // are rejoined with "\n", one added after the last line too.
	        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
	        StringBuilder sb = new StringBuilder();
	        String line = null;
	        while ((line = reader.readLine()) != null){
	        	sb.append(line + "\n");
	        }
	        is.close();
	        String json = sb.toString();
	        jObj = new JSONObject(json);
	    } catch (Exception e) {
	        Log.e("Buffer Error", "Error converting result " + e.toString());
	    }
		return jObj;
	}
	
	/**
	 * Same request as getJSONFromUrl but returns the raw reply text, or "" on any failure, which
	 * sendPostRunnable takes as nothing to save.
	 */
	public String getFromUrl(String fup){
		try {
			HttpClient httpclient = new DefaultHttpClient();
	        HttpPost httppost = new HttpPost(BOOK_SERVER+BOOK_LIST_API);
	        List<NameValuePair> params = new ArrayList<NameValuePair>();
	        params.add(new BasicNameValuePair("act","bklist"));
	        params.add(new BasicNameValuePair("fup",fup));
	        httppost.setEntity(new UrlEncodedFormEntity(params));
	        HttpResponse response = httpclient.execute(httppost);
	        InputStream is = response.getEntity().getContent();
	        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
	        StringBuilder sb = new StringBuilder();
	        String line = null;
	        while ((line = reader.readLine()) != null){
	        	sb.append(line + "\n");
	        }
	        is.close();
	        return sb.toString();
	    } catch (Exception e) {
	        Log.e("Buffer Error", "Error converting result " + e.toString());
	        return "";
		}
	}
	
	/**
	 * Like getFromUrl but with act=cmpinfo; sendPostRunnable saves the reply as the cmpinfo file
	 * that setAPPTitle reads.
	 */
	public String getCmpinfo(String fup){
		try {
			HttpClient httpclient = new DefaultHttpClient();
	        HttpPost httppost = new HttpPost(BOOK_SERVER+BOOK_LIST_API);
	        List<NameValuePair> params = new ArrayList<NameValuePair>();
	        params.add(new BasicNameValuePair("act","cmpinfo"));
	        params.add(new BasicNameValuePair("fup",fup));
	        httppost.setEntity(new UrlEncodedFormEntity(params));
	        HttpResponse response = httpclient.execute(httppost);
	        InputStream is = response.getEntity().getContent();
	        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
	        StringBuilder sb = new StringBuilder();
	        String line = null;
	        while ((line = reader.readLine()) != null){
	        	sb.append(line + "\n");
	        }
	        is.close();
	        return sb.toString();
	    } catch (Exception e) {
	        Log.e("Buffer Error", "Error converting result " + e.toString());
	        return "";
		}
	}
	
	/**
	 * Posts to the given URL with no body and reads the server's line-based reply.
	 */
	public String getDownLoadUrl(String path){
		String urlp="";
		try {
			DefaultHttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(path);
			HttpResponse response = client.execute(post);
			InputStream is = response.getEntity().getContent();
	        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
			String line=reader.readLine();
			if (line!=null){
				// The first response line must contain "error=0". The second line is then the
				// download path relative to BOOK_SERVER. On any failure "" is returned, and
				// GetDownloadpath shows MSG_DLFail for it.
				if (line.indexOf("error=0")>-1){
					urlp=reader.readLine();
					// mHandler has no case for MSG_DEBUG, so these messages change nothing on
					// screen.
					Message m=mHandler.obtainMessage(MSG_DEBUG,urlp);  
					m.sendToTarget();
				}
				else{
					line= reader.readLine();
					Log.i("DDD",line);
					Message m=mHandler.obtainMessage(MSG_DEBUG,line);  
					m.sendToTarget();
				}
			}
			is.close();
	    } catch (Exception e) {
	        Log.e("Buffer Error", "Error converting result " + e.toString());
		}
		return urlp;
	}
	
	/**
	 * Uploads fname as multipart part "file1" and reads up to four reply lines: a status
	 * containing "error=0", the download path that is returned, an optional line of files to
	 * delete, and a message. Any other status returns "".
	 */
	public String getUploadUrl(String path,String fname){
		String urlp="";
		try {
			DefaultHttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(path);
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			entity.addPart("file1",new FileBody(new File(fname)));
			post.setEntity(entity);
			HttpResponse response = client.execute(post);
			InputStream is = response.getEntity().getContent();
	        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
			String line=reader.readLine(); //error=0
			if (line!=null){
				Message m=mHandler.obtainMessage(MSG_DEBUG,line);  
				m.sendToTarget();
				if (line.indexOf("error=0")>-1){
					urlp=reader.readLine(); //path
					m=mHandler.obtainMessage(MSG_DEBUG,urlp);  
					m.sendToTarget();
					
					line=reader.readLine(); //delist
					if (line!=null){
						m=mHandler.obtainMessage(MSG_DEBUG,line);
						m.sendToTarget();
						
						// The delete line is split at "=", the text after the first "=" split on
						// commas, and each name taken relative to fbRoot. Example:
						// "x=data/a/1.jpg,data/a/2.jpg" removes those two files, and a name
						// resolving outside fbRoot is skipped. A line with no "=" throws, yet the
						// path already read is still returned.
						line=line.split("=")[1];
						String[] delist=line.split(",");
						for(String delname:delist){
							File df=new File(fbRoot+"/"+delname);
							if (!isInsideDir(new File(fbRoot), df))
								continue;
							if (df.exists())
								df.delete();
						}
					}
					
					line=reader.readLine(); //msg
					m=mHandler.obtainMessage(MSG_DEBUG,line);  
					m.sendToTarget();
				}
				else{
					line= reader.readLine();
					Log.i("DDD",line);
					m=mHandler.obtainMessage(MSG_DEBUG,line);  
					m.sendToTarget();
				}
			}
			is.close();
		} catch (Exception e) {
			Log.e("Error", "Upload fail "+e.toString());
		}
		return urlp;
	}
	
	/**
	 * Uploads the book's .xml like getUploadUrl and returns the second reply line, the update
	 * state, when the status contains "error=0"; otherwise, or on any failure, "" comes back.
	 */
	public String getUpdateChk(String path,String fname){
		String result="";
		InputStream is=null;
		try {
			DefaultHttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(path);
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			entity.addPart("file1",new FileBody(new File(fname)));
			post.setEntity(entity);
			HttpResponse response = client.execute(post);
			is = response.getEntity().getContent();
	        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
			String line=reader.readLine(); //error=0
			if (line!=null){
				Message m=mHandler.obtainMessage(MSG_DEBUG,line);  
				m.sendToTarget();
				if (line.indexOf("error=0")>-1){
					line=reader.readLine(); //update state
					if(line!=null){
						result=line;
						m=mHandler.obtainMessage(MSG_DEBUG,line);  
						m.sendToTarget();
					}
					line=reader.readLine(); //msg
					m=mHandler.obtainMessage(MSG_DEBUG,line);  
					m.sendToTarget();	
				}
				else{
					line= reader.readLine();
					Log.i("DDD",line);
					m=mHandler.obtainMessage(MSG_DEBUG,line);  
					m.sendToTarget();
				}
			}
			is.close();
		} catch (Exception e) {
			Log.e("Error", "Upload fail "+e.toString());
		}
		return result;
	}

	/**
	 * Created with no Looper argument on the thread that constructs the activity, so its messages
	 * run on the main thread; worker threads use it to bring list building, the next update check
	 * and grid refreshes onto that thread.
	 */
	Handler mHandler=new Handler(){ 
        @Override
        public void handleMessage(Message msg){ 
	    switch(msg.what){
        case REFRESH_DATA:
        	break;
        // The list is built first because BookCheck reads bkStateAll, bkIDAll and bkList; the
        // check chain then starts from curCkPos.
        case REQ_BOOKLIST:
    		setAPPTitle();
    		preBooklist();
    		BookCheck();
        	break;
        case CHK_NEXT:
        	BookCheck();
        	break;
        case UPDATE_LIST:
			// An update check can answer before the spinner has first set up the grid.
			if (bkListV!=null)
				((GridViewAdapter) bkListV.getAdapter()).notifyDataSetChanged();
        	break;
        }
        super.handleMessage(msg);
        }
		};
	
	/**
	 * Copies www/micmath.js into fbRoot when missing, and the www/offlineplayer assets into
	 * fbRoot/offlineplayer only when that folder does not exist yet, so asset files are not copied
	 * into an existing folder. A failed file is logged and the rest continue.
	 */
	private void copyAssets() {
		AssetManager asset=getAssets();
		try{
		File f=new File(fbRoot,"micmath.js");
		if (!f.exists()){	
		      InputStream in = asset.open("www/micmath.js");
		      OutputStream OS = new FileOutputStream(f);
		      copyFile(in, OS);
		      in.close();
		      OS.flush();
		      OS.close();
		}
		}catch(IOException e){
			e.printStackTrace();
		}
	    File dir = new File(fbRoot+"/offlineplayer");
	    if (!dir.exists()){
	    	dir.mkdir();
	    	String[] files = null;
			try {
				files = asset.list("www/offlineplayer");
			} catch (IOException e) {
				Log.e("tag", "Failed to get asset file list.", e);
			}
			for(String filename : files) {
				try {
					InputStream in = asset.open("www/offlineplayer/"+filename);
					File outFile = new File(dir, filename);
					OutputStream OS = new FileOutputStream(outFile);
					copyFile(in, OS);
					in.close();
					OS.flush();
					OS.close();
					} catch(IOException e) {
						Log.e("tag", "Failed to copy asset file: " + filename, e);
					}
			}
	    }
	}
	/**
	 * Copies to end of stream in 1 KB chunks; neither stream is closed here, so callers close
	 * both.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
	    byte[] buffer = new byte[1024];
	    int read;
	    while((read = in.read(buffer)) != -1){
	      out.write(buffer, 0, read);
	    }
	}	
	
    /**
     * Extracts path+zipname into path, so path must end with a separator. An entry that resolves
     * outside path stops the unpack with false, leaving files already written. Only directory
     * entries are created as folders, so a file's folder must exist already or come from an
     * earlier directory entry.
     */
    private boolean unpackZip(String path, String zipname){
        InputStream is;
        ZipInputStream zis;
        try{
            String filename;
            is = new FileInputStream(path + zipname);
            zis = new ZipInputStream(new BufferedInputStream(is));          
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;

            File baseDir = new File(path);
            while ((ze = zis.getNextEntry()) != null) {
                filename = ze.getName();
                File target = new File(path + filename);
                if (!isInsideDir(baseDir, target)) {
                    throw new IOException("Zip entry outside target folder: " + filename);
                }
                if (ze.isDirectory()) {
                   target.mkdirs();
                   continue;
                }
                FileOutputStream fout = new FileOutputStream(target);
                while ((count = zis.read(buffer)) != -1){
                    fout.write(buffer, 0, count);
                }
                fout.close();                
                zis.closeEntry();
            }            
            zis.close(); 
        }
        catch(IOException e){
            e.printStackTrace();
            return false;
        }
       return true;
    }

    /**
     * Compares canonical paths, so ".." and links are resolved first. Adding the separator keeps a
     * sibling such as /x/Flipbook2 from matching the base /x/Flipbook.
     */
    private boolean isInsideDir(File base, File f) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = f.getCanonicalPath();
        return filePath.equals(basePath) || filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }

    /**
     * Scans the app's private files for the cmpinfo file saved by sendPostRunnable.
     */
    private boolean cmpInfoExists(){
        boolean isExist =false;
        String[] fname=fileList();
        for (String sfile:fname){
        	if (sfile.equals("cmpinfo")){
        		isExist=true;
        		break;
        	}
        }
        return isExist;
    }

    /**
     * Scans the app's private files for the booklist file saved by sendPostRunnable.
     */
    private boolean BooklistExists(){
        boolean isExist =false;
        String[] fname=fileList();
        for (String sfile:fname){
        	if (sfile.equals("booklist")){
        		isExist=true;
        		break;
        	}
        }
        return isExist;
    }
    
    /**
     * Fills slot cnt from one book object and marks it ready when the first page image
     * data/<fup>/<bkid>/<bkid>-1_A.jpg exists under fbRoot. A missing key or out-of-range slot is
     * swallowed, leaving the slot partly filled; the result is false in every case.
     */
    private boolean genBook(JSONObject sub,int cnt){
    	try{
        	bkTitle[cnt]=sub.getString("title");
        	bkType[cnt]=sub.getString("bkType");
        	previge[cnt]=sub.getString("previge");
        	bkPages[cnt]=sub.getInt("pages");
        	bkPwd[cnt]=sub.getString("openPwd");
        	String fup=sub.getString("fup");
        	String bkid=sub.getString("bkid");
        	bkFup[cnt]=fup;
        	bkID[cnt]=bkid;
            String fname="data/"+fup+"/"+bkid+"/"+bkid+"-1_A.jpg";
            if (new File(fbRoot+"/"+fname).exists())
            	bkState[cnt]=BOOK_ISREADY;
            else
            	bkState[cnt]=BOOK_USELESS;
    	}catch(Exception e){
    	}
    	return false;
    }
    
    /**
     * Fetches the book list and company info for the given fup on a worker thread, saves any
     * non-empty reply as a private file, then always posts REQ_BOOKLIST, so the list is built from
     * the new file, an older saved one, or the asset.
     */
    class sendPostRunnable implements Runnable{
    	String _fup;
    	public sendPostRunnable(String fup){
    		_fup=fup;
    	}
    	
		@Override
		public void run() {
			String result="";
			String cmpinfo="";
			result=getFromUrl(_fup);
			cmpinfo=getCmpinfo(_fup);
			
			if (!result.equals("")){
				FileOutputStream fos = null;
		        try {
		            fos = openFileOutput("booklist", MODE_PRIVATE);
		            fos.write(result.getBytes("UTF-8"));
		            fos.close();
		        } catch (IOException e) {
		            e.printStackTrace();
		        }
			}
			if (!cmpinfo.equals("")){
				FileOutputStream fos = null;
		        try {
		            fos = openFileOutput("cmpinfo", MODE_PRIVATE);
		            fos.write(cmpinfo.getBytes());
		            fos.close();
		        } catch (IOException e) {
		            e.printStackTrace();
		        }
			}
            Message msg=mHandler.obtainMessage(REQ_BOOKLIST);  
            msg.sendToTarget();
		}
    }
    
	/**
	 * Last path segment of the update download, set by GetUpdatepath and sent as the time value of
	 * the act=del request once an update is unpacked.
	 */
	private String dFname;

	/**
	 * Runs on the unzip thread. The book becomes ready when unpacking worked, or when it was an
	 * update, since its earlier copy is still on storage. Only an unpacked update sends act=del,
	 * clears the update flag and deletes the two WebView databases.
	 */
	private void downloadFinish(){
		boolean unpacked=unpackZip(fbRoot+"/","dw.zip");
		// The zip is deleted even when unpackZip returned false; the book then stays as a Cancel
		// leaves it.
		new File(fbRoot,"dw.zip").delete();
		bkState[curDLPos]=unpacked||bkUpdate[curDLPos]?BOOK_ISREADY:BOOK_USELESS;
		if (unpacked && bkUpdate[curDLPos]){
        	new netWorks().getUrl(BOOK_SERVER+BOOK_DOWNLOAD_API+"?act=del&time="+dFname, mHandler);
			bkUpdate[curDLPos]=false;
			deleteDatabase("webview.db");
			deleteDatabase("webviewCache.db");
		}
	}	
	
	/**
	 * Gets the zip path from the server on a worker thread, then starts DownloadFileAsync on the
	 * full URL.
	 */
	class GetDownloadpath implements Runnable{
		String _path;
		
		public GetDownloadpath(String path){
			_path=path;
		}
		@Override
		public void run() {
			String url=getDownLoadUrl(_path);
			// A refused download ("" here) goes through DownloadFileAsync too, which fails on it
			// and shows MSG_DLFail.
			if (!url.equals(""))
				url=BOOK_SERVER+url;
			aTask = new DownloadFileAsync();
			aTask.execute(url);
		}
	}
	
	/**
	 * Uploads the local .xml and, when a path comes back, keeps its file name in dFname and
	 * downloads it. An empty reply starts nothing and shows no dialog.
	 */
	class GetUpdatepath implements Runnable{
		String _path;
		String _fname;
		public GetUpdatepath(String path,String fname){
			_path=path;
			_fname=fname;
		}
		@Override
		public void run() {
			String url=getUploadUrl(_path,_fname);
			if (!url.equals("")){
				String np[]=url.split("/");
				dFname=np[np.length-1];
				url=BOOK_SERVER+url;
				aTask = new DownloadFileAsync();
				aTask.execute(url);
			}
		}
	}
    
	/**
	 * Sends one book's .xml and stores the answer as that book's update flag. Example: a reply of
	 * "update=true" sets the flag, and any other text after "=", apart from true in another letter
	 * case, clears it. Posting CHK_NEXT afterwards starts the next check on the main thread, so
	 * one check is in flight at a time.
	 */
	class GetUpdateCheck implements Runnable{
		String _path;
		String _fname;
		
		public GetUpdateCheck(String path,String fname){
			_path=path;
			_fname=fname;
		}
		@Override
		public void run() {
			String result=getUpdateChk(_path,_fname);
			if (!result.equals("")){
				String[] tmp=result.split("=");
				bkUpdateAll[curCkPos]=Boolean.valueOf(tmp[1]);
				// the filter may show the book at another place, or hide it
				for(int k=0;k<bkID.length;k++)
					if (bkID[k].equals(bkIDAll[curCkPos]))
						bkUpdate[k]=bkUpdateAll[curCkPos];
				Message msg=mHandler.obtainMessage(UPDATE_LIST);  
				msg.sendToTarget();
			}
			curCkPos++;
			int len = bkList.length();
	        if (curCkPos<len){
				Message msg=mHandler.obtainMessage(CHK_NEXT);  
				msg.sendToTarget();
	        }
		}
	}
	
	/**
	 * Unpacks off the main thread, closes the progress dialog, clears curDLPos and asks the main
	 * thread to redraw the grid.
	 */
	class unzipBookRunnable implements Runnable{
		ProgressDialog _pb;
		public unzipBookRunnable(ProgressDialog pb){
			_pb=pb;
		}
		@Override
		public void run() {
			downloadFinish();
			_pb.dismiss();
        	curDLPos=-1;
        	Message msg=mHandler.obtainMessage(UPDATE_LIST);  
        	msg.sendToTarget();
		}
	}
	
    /**
     * Streams the URL's body into fbRoot/dw.zip, overwriting any earlier one, and reports percent
     * progress into the book's state.
     */
    class DownloadFileAsync extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isDownloading=true;
        }
   	
        @Override
        protected String doInBackground(String... aurl) {
        	HttpURLConnection conn = null;
            try {
                URL url = new URL(aurl[0]);
                conn = (HttpURLConnection) url.openConnection();
                conn.connect();
                int fileLength = conn.getContentLength();
                // The length comes from conn, while the bytes are read through a second stream
                // that url.openStream opens.
                InputStream input = new BufferedInputStream(url.openStream());
                OutputStream output = new FileOutputStream(fbRoot+"/dw.zip");
                byte data[] = new byte[100 * 1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    output.write(data, 0, count);
                    // Percent of the content length. Example: 51200 of 102400 bytes gives "50".
                    // Without a content length (-1) only the stream's end gives "100".
                    if (fileLength>-1)
                    	publishProgress("" + (int) (total * 100 / fileLength));
                    // A cancel stops after the current chunk and leaves the partial dw.zip on
                    // storage; AsyncTask then calls onCancelled rather than onPostExecute.
                    if (isCancelled()){
                    	Log.i("DDD","isCancelled");
                    	break;
                    }
                }
                if (fileLength==-1 && !isCancelled())
                	publishProgress("100");
                output.flush();
                output.close();
                input.close();
            } catch (final Exception e) {
                // A failure is only printed; onPostExecute judges the outcome from the last
                // progress stored in bkState.
                e.printStackTrace();
            } finally{
            	if (conn!=null)
            		conn.disconnect();
            }
            return null;
        }
        /**
         * Runs on the main thread and ignores a value equal to the stored state. 100 is stored as
         * 99 without a redraw, so the book does not look ready before unpacking; other values are
         * stored and the grid redrawn.
         */
        @Override
        protected void onProgressUpdate(String... progress) {
        	int iprg=Integer.valueOf(progress[0]);
        	if (curDLPos>-1)
				if (bkState[curDLPos]!=iprg){
					if (iprg==BOOK_ISREADY)
						bkState[curDLPos]=BOOK_ISREADY-1;
					else{
						bkState[curDLPos]=iprg;
						((GridViewAdapter) bkListV.getAdapter()).notifyDataSetChanged();
					}
				}
        }

        @Override
        protected void onPostExecute(String unused) {
           isDownloading=false;
           // Both 99 (the stream reached 100 percent) and 100 count as a complete download and
           // start the unpack. Any lower value means the stream ended early, and a book that the
           // filter hides (curDLPos -1) went unfollowed, so the failure dialog is shown instead and
           // the book is set back as a Cancel leaves it, in the full list when the filter hides it.
           if (curDLPos>-1 && bkState[curDLPos]>BOOK_ISREADY-2){
		        pb=ProgressDialog.show(Main.this, App_Name, MSG_Unpack, true);
				new Thread(new unzipBookRunnable(pb)).start();
           }
           else{
        	   if (curDLPos>-1)
        		   bkState[curDLPos]=bkUpdate[curDLPos]?BOOK_ISREADY:BOOK_USELESS;
        	   else
        		   for(int j=0;j<bkIDAll.length;j++)
        			   if (bkIDAll[j].equals(curDLID))
        				   bkStateAll[j]=bkUpdateAll[j]?BOOK_ISREADY:BOOK_USELESS;
        	   curDLPos=-1;
        	   ((GridViewAdapter) bkListV.getAdapter()).notifyDataSetChanged();
        	   AlertDialog.Builder errDlg = new AlertDialog.Builder(Main.this);
        	   errDlg.setTitle(MSG_Hint);
        	   errDlg.setMessage(MSG_DLFail);
        	   errDlg.show();
           }
		}
   }
    
   /**
    * Android calls this only for changes the activity is declared to handle; it recomputes the
    * column count and cellHeight as the spinner listener does, so the grid follows the new width.
    */
   @Override
   public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig); 
        Point points=new Point();
        sysUtility.getDeviceSize(this,points);
		dpWidth=points.x;
		dpHeight=points.y;
		int columns=(int)(dpWidth/(180*dpDT));
    	if (dpDT>1)
    		cellHeight=(int)(0.8*dpWidth*2/columns);
    	else
    		cellHeight=(int)(0.8*dpWidth/columns);
    	// The screen can turn before the spinner has first set up the grid.
    	if (bkListV!=null)
    		bkListV.setNumColumns(columns);
   }

   /**
    * Unboxes in list order; a null element throws NullPointerException.
    */
   public static int[] convertIntegers(List<Integer> integers){
	    int[] ret = new int[integers.size()];
	    Iterator<Integer> iterator = integers.iterator();
	    for (int i = 0; i < ret.length; i++)
	    {
	        ret[i] = iterator.next().intValue();
	    }
	    return ret;
	}

   /**
    * Unboxes in list order; a null element throws NullPointerException.
    */
   public static boolean[] convertBooleans(List<Boolean> booleans){
	    boolean[] ret = new boolean[booleans.size()];
	    Iterator<Boolean> iterator = booleans.iterator();
	    for (int i = 0; i < ret.length; i++)
	    {
	        ret[i] = iterator.next().booleanValue();
	    }
	    return ret;
	}
   
}
