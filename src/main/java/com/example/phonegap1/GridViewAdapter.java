/*
 * Backs a grid of books with one cell per position in a set of parallel arrays: titles, page
 * counts, folder names, ids, passwords, per-book state and update flags. getView reuses a cell's
 * holder and picks a thumbnail from external storage, then from bundled assets in grayscale, then
 * from the network. It also sets the buttons and progress bar from the book's state. Click
 * handlers read the position back from view tags and either open the reader or online viewer,
 * delete a book's folder, or start or cancel a download through the host activity, which holds the
 * shared download flags. State is changed in place and the grid redrawn with notifyDataSetChanged.
 */
package com.example.phonegap1;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priviVio.sj.R;
import com.mic.utilities.fileUtility;
import com.mic.utilities.imageUtility;
import com.mic.utilities.netWorks;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class GridViewAdapter extends BaseAdapter {

	/**
	 * All array fields are parallel and indexed by grid position; getCount uses the title array's
	 * length, so every other array must be at least that long.
	 */
	private String[] mBookTtl;
	private String[] mBookFup;
	private String[] mBookID;
	private String[] mBookPwd;
	/**
	 * Passwords already typed correctly, mapped to the position they were entered for; a hit skips
	 * the prompt for any book that shares the same password.
	 */
	private HashMap<String,Integer> PwdLst;
	private int[] mBookPgs;
	/**
	 * Per book, either Main.BOOK_USELESS, Main.BOOK_ISREADY, or another value that getView shows
	 * as a download percentage.
	 */
	private int[] mBkState;
	private boolean[] mBookUpdate;
	private Main mContext;
	private Bitmap[] mImgAry;
	private LayoutInflater mInflater;
	/**
	 * Position of the last tapped delete icon, read later by the dialog's confirm button.
	 */
	private int selPos;
	/**
	 * Self reference so the inner listeners can call notifyDataSetChanged.
	 */
	private GridViewAdapter adapter;

	public GridViewAdapter(Context mainActivity, String[] BookTtl, int[] BookPgs,String[] BookFup,
						   String[] BookID, String[] BookPwd, int[] BkState, boolean[] BookUpdate) {
		// The cast makes any context other than Main fail here with ClassCastException.
		mContext = (Main)mainActivity;
		mBookTtl = BookTtl;
		mBookPgs = BookPgs;
		mBookFup = BookFup;
		mBookID = BookID;
		mBookPwd = BookPwd;
		mBkState = BkState;
		mBookUpdate = BookUpdate;
		mInflater = LayoutInflater.from(mainActivity);
		adapter = this;
		PwdLst = new HashMap<String,Integer>();
	}

	@Override
	public int getCount() {
		return mBookTtl.length;
	}
	 @Override
	 public Object getItem(int pos) {
	  // Item and id are both just the position; the data itself stays in the arrays.
	  return pos;
	 }
	 @Override
	 public long getItemId(int pos) {
	  return pos;
	 }


	 @Override
	 public View getView(final int position, View v, ViewGroup parent) {
		 final gridItem gWPanel;
		 String tbPath;
		 String sImgPath;
		 // New cells get a holder stored as their tag, while recycled cells reuse it, so every
		 // visibility and label set below has to be reset for each position.
		 if (v == null) {
		  v = mInflater.inflate(R.layout.grid_item, null);
			 gWPanel = new gridItem(
					 (ImageView) v.findViewById(R.id.image),
					 (TextView) v.findViewById(R.id.text),
					 (TextView) v.findViewById(R.id.textView1),
					 (Button) v.findViewById(R.id.btnOnline),
					 (Button) v.findViewById(R.id.btnDL),
					 (LinearLayout)v.findViewById(R.id.linearLayout1),
					 (LinearLayout)v.findViewById(R.id.linearLayout2),
					 (TextView)v.findViewById(R.id.pbText),
					 (ImageView)v.findViewById(R.id.imgLine)
				);
		  v.setTag(gWPanel);
		 } else {
		  gWPanel = (gridItem) v.getTag();
		 }

		 // The delete icon is looked up and rebound on every call and hidden by default; it only
		 // reappears for ready books while delete mode is on.
		 ImageView delBook = v.findViewById(R.id.delBook);
		 delBook.setTag(position);
		 delBook.setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
				 // The position comes from the tag, so it matches the row the icon is bound to at
				 // tap time rather than when the listener was made.
				 selPos = (int)v.getTag();
				 AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				 builder.setTitle(mContext.MSG_Hint)
				 		.setIconAttribute(android.R.attr.alertDialogIcon)
				 		.setMessage(R.string.MSG_DelBook)
						.setPositiveButton(R.string.MSG_Confirm, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								String BID = mBookID[selPos];
								// Removes the whole book folder and marks the book useless, so the
								// redraw shows download controls again.
								String bookDir = mContext.fbRoot+"/data/" +mContext.CO_FUP +"/"+ BID;
								fileUtility.deleteDir(new File(bookDir));
								mBkState[selPos] = Main.BOOK_USELESS;
								adapter.notifyDataSetChanged();
							}
						})
						.setNegativeButton(R.string.MSG_Cancel, null)
						.create().show();
			 }
		 });
		 delBook.setVisibility(View.GONE);

		 //設定格子高度
		LinearLayout lyCell = v.findViewById(R.id.lyCell);
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)lyCell.getLayoutParams();
		// The height comes from the activity so that all cells match.
		param.height = mContext.cellHeight;
		lyCell.setLayoutParams(param);
		lyCell.requestLayout();

			// Relative thumbnail path; for example folder abc and id 12 give
			// data/abc/12/12-1_A.jpg.
			sImgPath = "data/" +mBookFup[position]+"/" + mBookID[position] + "/" + mBookID[position]
					+ "-1_A.jpg";

			 String rootPath = Environment.getExternalStorageDirectory().getPath()+"/Flipbook";
			 File fTb = new File(rootPath + "/" + sImgPath);
			 try{
				 // A downloaded thumbnail is shown in colour, otherwise the bundled asset copy is
				 // shown in grayscale; if opening or reading either throws IOException, Picasso
				 // loads the same relative path from the app host.
				 if(fTb.exists()){
					 tbPath = rootPath +"/"+ sImgPath;
					 Log.d("tbPath",tbPath);
					 gWPanel.thumbV.setImageBitmap(getBitmapFromFile(tbPath));
				 }else{
					 tbPath = "www/"+sImgPath;
					 Log.d("tbPath",tbPath);
					 Bitmap bk = getBitmapFromAsset(tbPath);
					 gWPanel.thumbV.setImageBitmap(imageUtility.toGrayscale(bk));
				 }
			 }catch(IOException e){
				 String _url = mContext.getResources().getString(R.string.app_host) + sImgPath;
				 Picasso.get().load(_url).into(gWPanel.thumbV);
			 }

			gWPanel.thumbV.setTag(position);
			gWPanel.thumbV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int pos = (int) v.getTag();
					int BkS = mBkState[pos];
					// Useless books show a toast and ready books open the reader; any other state,
					// meaning a download is in progress, does nothing.
					if(BkS != Main.BOOK_USELESS){
						if (BkS == Main.BOOK_ISREADY) {
							Intent intent = new Intent(mContext,MainActivity.class);
							intent.putExtra("bid",mBookID[pos]);
							intent.putExtra("fup",mContext.CO_FUP);
							mContext.startActivity(intent);
						}
					}else{
						Toast.makeText(mContext, mContext.MSG_Useless, Toast.LENGTH_SHORT).show();
					}
				}
			});
			 gWPanel.title.setText(mBookTtl[position]);
		 gWPanel.title.setSelected(true);

			gWPanel.pages.setText("Pages:"+String.valueOf(mBookPgs[position]));

			int BkS = mBkState[position];
			RelativeLayout.LayoutParams lyParam;
			if(BkS != Main.BOOK_USELESS){

				// In-progress state: the percent text is shown and the bar grows with the value,
				// e.g. state 40 gives height 40 × 2.1 × dpDT = 84 × dpDT pixels.
				if (BkS != Main.BOOK_ISREADY) {
					gWPanel.pbbar2.setVisibility(View.VISIBLE);
					gWPanel.pbtext.bringToFront();
					gWPanel.pbtext.setVisibility(View.VISIBLE);

					String ss = mBkState[position]+" %";
					gWPanel.pbtext.setText(ss);
					lyParam = (RelativeLayout.LayoutParams) gWPanel.pbbar2.getLayoutParams();
					double dpText = mBkState[position]*2.1 * mContext.dpDT;
					lyParam.height = (int) dpText;
					gWPanel.pbbar2.setLayoutParams(lyParam);
					gWPanel.pbbar2.requestLayout();

					gWPanel.btnOL.setVisibility(View.GONE);
					gWPanel.imgLine.setVisibility(View.GONE);
					gWPanel.btnDL.setVisibility(View.VISIBLE);
					// a recycled cell may come from a ready book, whose pane is hidden
					gWPanel.lyPane.setVisibility(View.VISIBLE);
					// Only the cell currently downloading is labelled Cancel.
					if(mContext.curDLPos == position){
						gWPanel.btnDL.setText(mContext.BTN_Cancel);
					}
				} else {
					gWPanel.pbbar2.setVisibility(View.GONE);
					gWPanel.pbtext.setVisibility(View.GONE);

					// A ready book shows its download button, labelled Update, only when an update
					// is flagged; otherwise the whole pane is hidden.
					if(mBookUpdate[position]){
						gWPanel.btnOL.setVisibility(View.GONE);
						gWPanel.imgLine.setVisibility(View.GONE);
						gWPanel.btnDL.setVisibility(View.VISIBLE);
						gWPanel.lyPane.setVisibility(View.VISIBLE);
						gWPanel.btnDL.setText(mContext.BTN_Update);
					}else{
						gWPanel.lyPane.setVisibility(View.GONE);
					}
					if(mContext.delMode){
						delBook.setVisibility(View.VISIBLE);
					}
				}
			}else{
				// Not downloaded: when offline the pane keeps its space but is hidden; when online
				// both the online and download buttons are shown.
				gWPanel.pbbar2.setVisibility(View.INVISIBLE);
				gWPanel.pbtext.setVisibility(View.GONE);
				if(mContext.OnLine){
					gWPanel.btnOL.setVisibility(View.VISIBLE);
					gWPanel.imgLine.setVisibility(View.VISIBLE);
					gWPanel.btnDL.setVisibility(View.VISIBLE);
					gWPanel.lyPane.setVisibility(View.VISIBLE);
				}
				else{
					gWPanel.lyPane.setVisibility(View.INVISIBLE);
				}
				gWPanel.btnDL.setText(mContext.BTN_Download);
			}

			gWPanel.btnDL.setTag(position);
			// A new listener is bound on every call; the position travels through the tag.
			gWPanel.btnDL.setOnClickListener(new btnDLClickListener());

			gWPanel.btnOL.setTag(position);
			gWPanel.btnOL.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Connectivity is checked at click time; only then is the online viewer opened
					// with the book id.
					if (!netWorks.isOnline(mContext)) {
						AlertDialog.Builder dia_info = new AlertDialog.Builder(mContext);
						dia_info.setTitle(mContext.MSG_Hint);
						dia_info.setMessage(mContext.MSG_Online);
						dia_info.show();
						return;
					}
					Intent intent = new Intent(mContext,OnlineActivity.class);
					int pos = (int)v.getTag();
					intent.putExtra("bid",mBookID[pos]);
					mContext.startActivity(intent);

				}
			});

		 return v;
	 }

	/**
	 * Holds the cell's child views so findViewById runs once per inflated cell rather than on
	 * every bind.
	 */
	class gridItem {
		ImageView thumbV;
		TextView title;
		TextView pages;
		TextView pbtext;
		Button btnOL;
		Button btnDL;
		LinearLayout pbbar2;
		LinearLayout lyPane;
		ImageView imgLine;
		public gridItem(ImageView th_In,TextView title_In, TextView pgs_In, Button btnOL_In, Button btnDL_In,
						LinearLayout pb2In,LinearLayout lyPane_In,TextView pb_In, ImageView imgLine_In) {
			thumbV = th_In;
			title = title_In;
			pages = pgs_In;
			pbtext = pb_In;
			btnOL = btnOL_In;
			btnDL = btnDL_In;
			pbbar2 = pb2In;
			lyPane = lyPane_In;
			imgLine = imgLine_In;
		}
	}

	/**
	 * Fetches an image on a background thread, converts it to grayscale and posts it to the UI
	 * thread; nothing is posted when the result is null.
	 */
	class getUrlRunnable implements Runnable {
		ImageView _imageView;
		String _path;
		int _pos;
		Bitmap bitmap;
		public getUrlRunnable(String path, int pos, ImageView imageView){
			_path = path;
			_pos = pos;
			_imageView = imageView;
		}

		@Override
		public void run() {
			bitmap = getBitmapFromURL(_path);
			bitmap = imageUtility.toGrayscale(bitmap);
			if (bitmap != null ) {
				mContext.runOnUiThread(new Runnable() {
					public void run() {
						_imageView.setImageBitmap(bitmap);
					}
				});
			}
		}
	}

	/**
	 * Decodes in RGB_565, two bytes per pixel, then passes the result through
	 * imageUtility.halfBitmap; a missing asset throws IOException, which getView turns into a
	 * network load.
	 */
	private Bitmap getBitmapFromAsset(String strName) throws IOException
	{
		AssetManager assetManager = mContext.getAssets();
		InputStream istr = assetManager.open(strName);

		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap bitmap = BitmapFactory.decodeStream(istr, null, options);
		istr.close();
		bitmap = imageUtility.halfBitmap(bitmap);
		return bitmap;
	}


	/**
	 * Same decode as the asset version but from a file path; a failure to open or read the file
	 * reaches the caller as IOException.
	 */
	private Bitmap getBitmapFromFile(String strName) throws IOException
	{
		File filePath = new File(strName);
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		InputStream istr = new FileInputStream(filePath);
		Bitmap bd = BitmapFactory.decodeStream(istr, null, options);
		istr.close();
		bd = imageUtility.halfBitmap(bd);
		return bd;
	}

	/**
	 * A blocking HTTP fetch, so it has to run off the UI thread; any IOException is logged and
	 * yields null.
	 */
	private Bitmap getBitmapFromURL(String strURL)
	{
		try
		{
			URL url = new URL(strURL);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();

			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			Bitmap myBitmap = BitmapFactory.decodeStream(input,null,options);
			input.close();
			connection.disconnect();
			myBitmap = imageUtility.halfBitmap(myBitmap);
			return myBitmap;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Handles Download, Update and Cancel on the same button; pos and curV keep the tapped button
	 * for the password dialog callback.
	 */
	class btnDLClickListener implements View.OnClickListener {
		private int pos;
		private EditText userInp;
		private View curV;
		@Override
		public void onClick(View v) {
			if (!netWorks.isOnline(mContext)) {
				AlertDialog.Builder dia_info = new AlertDialog.Builder(mContext);
				dia_info.setTitle(mContext.MSG_Hint);
				dia_info.setMessage(mContext.MSG_Online);
				dia_info.show();
				return;
			}
			// Without storage write permission it only asks for it and returns, so the user has to
			// tap again after granting.
			if (ContextCompat.checkSelfPermission(mContext,Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

					ActivityCompat.requestPermissions(mContext, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Main.WRITE_PERMISSION_CODE);
				return;
			}
			curV = v;
			pos = (int) v.getTag();
			// With no download running, a book with an empty password downloads at once; any other
			// book needs its correct password once.
			if (!mContext.isDownloading) {
				if(mBookPwd[pos].equals("")){
					doDownload(v,pos);
				}else{
					if(PwdLst.get(mBookPwd[pos]) != null){
						doDownload(v,pos);
					}else {
						LayoutInflater li = LayoutInflater.from(mContext);
						View promptsView = li.inflate(R.layout.prompts, null);
						userInp = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);

						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						builder.setView(promptsView);
						builder.setCancelable(false)
								.setPositiveButton(R.string.MSG_Confirm, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										String pwd = userInp.getText().toString();
										// A correct entry is remembered in PwdLst and the download
										// starts; a wrong one shows a toast and nothing starts.
										if (pwd.equals(mBookPwd[pos])) {
											PwdLst.put(pwd,pos);
											doDownload(curV,pos);
										}else{
											Toast.makeText(mContext, R.string.MSG_PwdCheckError, Toast.LENGTH_SHORT).show();
										}
									}
								})
								.setNegativeButton(R.string.MSG_Cancel,null)
								.create().show();
					}
				}

			}else if(pos == mContext.curDLPos && mBkState[pos] > Main.BOOK_USELESS){
				// A second tap on the cell being downloaded cancels it: the task gets
				// cancel(false), and the state goes back to ready for an update or to useless for
				// a first download.
				mContext.aTask.cancel(false);
				mContext.isDownloading = false;
				if(mBookUpdate[pos]) {
					mBkState[pos] = Main.BOOK_ISREADY;
					Button btn = (Button)v;
					btn.setText(mContext.BTN_Update);
				}else{
					mBkState[pos] = Main.BOOK_USELESS;
					Button btn = (Button)v;
					btn.setText(mContext.BTN_Download);
				}
				// -1 means no cell is downloading, so after the redraw no cell is labelled Cancel.
				mContext.curDLPos = -1;
				adapter.notifyDataSetChanged();
				Toast.makeText(mContext, mContext.MSG_CancelDownload, Toast.LENGTH_SHORT).show();
			}else{
				// Taps on other cells during a download only show a toast.
				Toast.makeText(mContext, mContext.MSG_Downloading, Toast.LENGTH_SHORT).show();
			}
		}

		private void doDownload(View v,int pos){
			Button btn = (Button) v;
			btn.setText(mContext.BTN_Cancel);

			// Climbs four parents from the button to reach the grid cell, whose parent is the
			// GridView; this depends on how grid_item nests its layouts.
			View cell = (View)v.getParent().getParent().getParent().getParent();
			GridView gv = (GridView) cell.getParent();
			gv.smoothScrollToPosition(pos);

			// The update flag decides which activity method starts the transfer.
			if(mBookUpdate[pos]){
				mContext.BookUpdate(mBookID[pos]);
			}else{
				mContext.BookDownload(mBookID[pos]);
			}
		}
	}

}
