/*
 * Full-screen swipeable image viewer opened by the picture plugin with paths, thumbPaths and
 * params extras. onCreate builds one page per path. Each time a page is selected, that page and
 * its two neighbours are loaded through NGImageLoadAsyncTask, which decodes from the network, a
 * file or a content Uri and fills bitmapList and isLoadList at the same index. The three lists
 * stay aligned with paths by index for the activity's life. A tap closes the viewer with
 * RESULT_OK, and a long press offers forward, save or cancel; forwarding returns
 * RESULT_CODE_FORWARD with the current path, and saving writes the current bitmap as a JPEG.
 */
package com.talvoria.cordova.picture;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvoria.cordova.qrcode.NGFakeR;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

@SuppressLint("SdCardPath")
public class NGPictureDisplayActivity extends Activity {

	/**
	 * Downloaded images are cached under this path below getParentPath, the same relative folder
	 * the plugin uses for decoded base64 images.
	 */
	private final String HTTP_IMAGE_DIRECTORY = "netcall/cordovaFile/image";
	/**
	 * Relative to getParentPath; each save adds a new JPEG here.
	 */
	private final String SAVE_IMAGE_DIRECTORY = "netcall/NG_Images";			//图片保存目录
	private NGViewPager viewPager;
	private TextView textView;
	private String[] paths;
	private String[] thumbPaths;
	/**
	 * params[0] is a mode string compared with "chatroomimage" and "autosaveimage"; params[1] is
	 * the starting page index.
	 */
	private String[] params;
	private int currentPage = 0;							//用于存放当前页面的页数
	/**
	 * Replaced by the real display size in onCreate and passed to NGImageUtil as the decode size.
	 */
	private int screenWidth = 720; 							//默认720p的屏幕
	private int screenHeight = 1280;						//默认720p的屏幕
	/**
	 * init fills viewList, bitmapList and isLoadList together, one entry per path, so a single
	 * page index addresses all three.
	 */
	private ArrayList<RelativeLayout> viewList = new ArrayList<RelativeLayout>();	
	private ArrayList<Bitmap> bitmapList = new ArrayList<Bitmap>();
	private ArrayList<Boolean> isLoadList = new ArrayList<Boolean>();
	private static NGFakeR fakeR;
	/**
	 * Must equal the plugin's RESULT_CODE_FORWARD so that its onActivityResult reports a forward
	 * as type 1.
	 */
	private static final int RESULT_CODE_FORWARD = 195543258;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WindowManager wm = this.getWindowManager();
		//获取屏幕宽度和高度
		DisplayMetrics outMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(outMetrics);
		screenWidth = outMetrics.widthPixels;
		screenHeight = outMetrics.heightPixels;
		//隐藏标题栏，显示为全屏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		//设置渐进渐出动画
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		//实例化FakeR类
		fakeR= new NGFakeR(this);
		//获取传递过来的数据
		paths = this.getIntent().getStringArrayExtra("paths");
		thumbPaths = this.getIntent().getStringArrayExtra("thumbPaths");
		params = this.getIntent().getStringArrayExtra("params");
		// params[1] must parse as an int within the range of paths, since it indexes every
		// per-page list.
		currentPage = Integer.parseInt(params[1]);
		//初始化界面
		this.init();
		//加载当前页，两边分别加载1张图片
		this.loadCurrentImageAndBothSides(currentPage, 1);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		//释放内存  优化内存使用效率
		for(int i = 0;i < bitmapList.size();i ++){
			Bitmap bitmap = bitmapList.get(i);
			if(bitmap != null && !bitmap.isRecycled()){
				bitmap.recycle();
			}		
			System.gc();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		//重新设置当前页数从而自动处理屏幕旋转问题
		viewPager.setCurrentItem(currentPage);
	}
	
	/** 初始化 **/
	private void init(){
		// Every page layout is inflated up front, so a page keeps its loaded image when the pager
		// detaches and re-adds it.
		this.setContentView(fakeR.getId("layout", "picture_display"));
	    //获取布局填充器
	    LayoutInflater inflater = LayoutInflater.from(this);
		//根据图片的个数循环加载相应的Layout资源
		for(int i = 0;i < paths.length;i++){
			//从布局资源中加载Single页面布局
			RelativeLayout layout = (RelativeLayout) inflater.inflate(fakeR.getId("layout", "picture_single"),null);
			PhotoView photoView = (PhotoView)layout.findViewById(fakeR.getId("id", "pv_picture"));
			// A tap anywhere on the photo closes the viewer.
			photoView.setOnViewTapListener(new NGOnViewTapListener());
			viewList.add(layout);
			bitmapList.add(null);
			isLoadList.add(false);
		}
		//适配器加放到ViewPager中
		viewPager = (NGViewPager)findViewById(fakeR.getId("id", "view_pager"));
		viewPager.setAdapter(new NGPagerAdapter(viewList));
		// Opens at the page from params[1]; no image loading starts until init returns.
		viewPager.setCurrentItem(currentPage);
		viewPager.setLocked(false);
		viewPager.setOnPageChangeListener(new NGOnPageChangeListener());
		//初始化标题展示页数
		textView = (TextView)findViewById(fakeR.getId("id", "text_page"));
		// Shown one-based: page index 2 of 5 reads "3/5".
		textView.setText((currentPage + 1) + "/" + viewList.size());
		//如果页面只有一个隐藏Title
		if(paths.length <= 1){
			textView.setVisibility(View.GONE);
		}
	}

	/** 加载当前页及两侧相邻n页   **/
	private void loadCurrentImageAndBothSides(int page, int number) {
		// With number 1 and page 3 this loads pages 3, 2 and 4. At page 0 only 0 and 1 load, and
		// at the last page only it and the one before, because the bounds checks skip indexes
		// outside paths.
		this.loadImageOnPage(page);
		for(int i = 0; i < number; i++){
			if(page - i > 0){
				this.loadImageOnPage(page - i - 1);
			}
			if(page + i < paths.length - 1){
				this.loadImageOnPage(page + i + 1);
			}
		}
	}

	/**  根据Page加载图片  **/
	private void loadImageOnPage(int page) {
		//如果此图片尚未加载则执行异步加载任务
		if(!isLoadList.get(page)){										
			// The page index is passed as a string beside the path so the task knows which slot to
			// fill.
			new NGImageLoadAsyncTask().execute(paths[page], "" + page);
		}
	}
	
	private class NGOnPageChangeListener implements ViewPager.OnPageChangeListener{
		@Override
		public void onPageScrollStateChanged(int state) {
			
		}
		
		@Override
		public void onPageScrolled(int currentItem, float offset, int position) {
			
		}
		
		@Override
		public void onPageSelected(int position) {
			// Updating currentPage here keeps forward, save and rotation tied to the visible page.
			currentPage = viewPager.getCurrentItem();
			textView.setText((currentPage + 1) + "/" + viewList.size());
			loadCurrentImageAndBothSides(currentPage, 1);
		}
	}
	
	private class NGPagerAdapter extends PagerAdapter{
		private ArrayList<RelativeLayout> viewList;
		public NGPagerAdapter(ArrayList<RelativeLayout> viewList) {
			this.viewList = viewList;
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself, so identity is enough to match a view
			// to its key.
			return view == object ;
		}
		@Override
		public int getCount() {
			return viewList.size();
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object)   {
			// The layout is only detached and stays in viewList, so adding it back later keeps its
			// image.
			container.removeView(viewList.get(position));
		}
		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}
		@Override
		public CharSequence getPageTitle(int position) {
			return (position + 1) + "/" + viewList.size();
		}
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(viewList.get(position));
			return viewList.get(position);
		}
	}
	
	/**
	 * One task per page: doInBackground decodes off the UI thread, and onPostExecute puts the
	 * result into that page's slot and views.
	 */
	private class NGImageLoadAsyncTask extends AsyncTask<String, Integer, Bitmap>{
		private int page= 0;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(currentPage < thumbPaths.length && thumbPaths[currentPage].startsWith("file")){
				thumbPaths[currentPage] = thumbPaths[currentPage].substring(7);
				int index = thumbPaths[currentPage].indexOf("?");
				if(index != -1){
					thumbPaths[currentPage] = thumbPaths[currentPage].substring(0, index);
				}
				File file = new File(thumbPaths[currentPage]);
				Uri uri = Uri.fromFile(file);
				Bitmap bitmap = NGImageUtil.getImageFromUri(uri,getContentResolver(),screenWidth,screenHeight);
				if(bitmap != null){
					LayoutInflater inflater = LayoutInflater.from(NGPictureDisplayActivity.this);
					RelativeLayout layout = (RelativeLayout) inflater.inflate(fakeR.getId("layout", "picture_single"),null);
					ImageView ivThumbnail = (ImageView)layout.findViewById(fakeR.getId("id", "iv_thumbnail"));
					ivThumbnail.setImageBitmap(bitmap);
				}
			}
		}
		
		@Override
		protected Bitmap doInBackground(String... params) {
			final String path = params[0];
			// Here params is the task's argument array, not the activity field; page is kept for
			// onPostExecute.
			page = Integer.parseInt(params[1]);
			Bitmap bitmap;
			// The "http" prefix also matches https addresses.
			if(path.startsWith("http")){
				//如果图片以HTTP开头则通过网络加载
				bitmap = getImageFromNetwork(path);
			}else if(path.startsWith("file")){
				String trimPath = path.substring(7);
				File file = new File(trimPath);
				Uri uri = Uri.fromFile(file);
				bitmap = NGImageUtil.getImageFromUri(uri,getContentResolver(), screenWidth, screenHeight);
			}else{
				//其他路径按Uri解析加载
				Uri uri = Uri.parse(path);
				// Any other string, such as a content Uri, is read through the content resolver.
				bitmap = NGImageUtil.getImageFromUri(uri,getContentResolver(), screenWidth, screenHeight);
			}
			return bitmap;
		}
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			super.onPostExecute(bitmap);
			// A failed load still ends with an image, the image_not_found drawable, so the page
			// stops showing progress.
			if(bitmap == null)
				bitmap = BitmapFactory.decodeResource(getResources(), fakeR.getId("drawable", "image_not_found"));
			bitmapList.set(page, bitmap);
			RelativeLayout layout = viewList.get(page);
			ImageView thumbImageView = (ImageView)layout.findViewById(fakeR.getId("id", "iv_thumbnail"));
			ProgressBar progressBar = (ProgressBar)layout.findViewById(fakeR.getId("id", "pb_picture"));
			PhotoView photoView = (PhotoView)layout.findViewById(fakeR.getId("id", "pv_picture"));
			// Removing the thumbnail and the spinner leaves the PhotoView alone on the page. The
			// long-press menu is attached only now, so it becomes available once an image is
			// shown.
			layout.removeView(thumbImageView);
			layout.removeView(progressBar);
			photoView.setImageBitmap(bitmap);
			photoView.setVisibility(View.VISIBLE);
			photoView.setOnLongClickListener(new NGOnLongClickListener());
			isLoadList.set(page, true);
			//如果是自动保存时，保存图片
			if(paths.length == 1 && "autosaveimage".equals(params[0])){
				saveImageToPhotoAlbum();
			}
		}
	}
	
	private class NGOnViewTapListener implements PhotoViewAttacher.OnViewTapListener{
		@Override
		public void onViewTap(View view, float x, float y) {
			// The plugin turns RESULT_OK into a success callback with type 0.
			setResult(RESULT_OK);
			finish();
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}
	
	private class NGOnLongClickListener implements View.OnLongClickListener{
		@Override
		public boolean onLongClick(View v) {
			  // Builds a dialog from picture_actionsheet anchored at the bottom; returning true
			  // consumes the long press.
			  final AlertDialog builder = new AlertDialog.Builder(NGPictureDisplayActivity.this).create();
			  final LayoutInflater inflater = LayoutInflater.from(NGPictureDisplayActivity.this);  
			  View actionSheet = inflater.inflate(fakeR.getId("layout", "picture_actionsheet"), null); 
			  builder.setView(actionSheet);
			  builder.getWindow().setGravity(Gravity.BOTTOM);
			  builder.show();
			  TextView tvForward = (TextView)actionSheet.findViewById(fakeR.getId("id", "tv_image_forward"));
			  TextView tvSave = (TextView)actionSheet.findViewById(fakeR.getId("id", "tv_image_save"));
			  TextView tvCancel = (TextView)actionSheet.findViewById(fakeR.getId("id", "tv_cancel"));
			  // Forward is offered only in the "chatroomimage" and "autosaveimage" modes, compared
			  // without regard to case.
			  if(!"chatroomimage".equalsIgnoreCase(params[0]) && !"autosaveimage".equalsIgnoreCase(params[0])){
				  tvForward.setVisibility(View.GONE);
			  }
			  tvForward.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					builder.dismiss();
					Intent intent = new Intent();
					// Both extras carry the current page's full path; the plugin copies them into
					// originalPath and thumbnailPath.
					intent.putExtra("path", paths[currentPage]);
					intent.putExtra("thumbPath", paths[currentPage]);
					setResult(RESULT_CODE_FORWARD, intent);
					finish();
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
			  });
			  tvSave.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					builder.dismiss();
					saveImageToPhotoAlbum();
				}
			  });
			  tvCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					builder.dismiss();
				}
			  });
			  return true;
		}
	}

	/** 保存图片**/
	private void saveImageToPhotoAlbum(){
		// Resolves to external storage when it is mounted, else the app's files directory, as
		// decided by getParentPath.
		final String directory = getParentPath(this) + "/" + SAVE_IMAGE_DIRECTORY;
		File fileDirectory = new File(directory);
		if(!fileDirectory.exists()){
			fileDirectory.mkdirs();
		}
		final String fileName = System.currentTimeMillis() + ".jpg";
		final File imageFile = new File(directory, fileName);
		try {
			//确保文件及目录创建不会出错
			imageFile.createNewFile();
			OutputStream output = new FileOutputStream(imageFile);
			try {
				// Writes the visible page's bitmap as a JPEG at quality 80; if that page failed to
				// load, this is the not-found placeholder.
				bitmapList.get(currentPage).compress(Bitmap.CompressFormat.JPEG, 80, output);
				output.flush();
			} finally {
				output.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(this, "图片保存失败", Toast.LENGTH_LONG).show();
			return;
		}
		// The toast shows the path of the file written.
		Toast toast = Toast.makeText(this, imageFile.getAbsolutePath(), Toast.LENGTH_LONG);  //LENGTH_LONG 表示消息停留的时间
		toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, 0);//设置消息显示的位置
		toast.show();
	}

	/** 通过网络获取图片  **/
	private Bitmap getImageFromNetwork(String path){
		final Bitmap bitmap;
		// The cache name is the address's name-based UUID before the last path segment without its
		// query: ".../a/pic?x=1" gives "<uuid>-pic", then ".jpg" is appended because it has no dot.
		final int index = path.lastIndexOf("/");
		String tmp = path.substring(index + 1);
		final int index2 = tmp.indexOf("?");
		String fileName = "";
		// Uses index2 > 0, so a segment that starts with "?" keeps its query text as the name.
		if(index2 > 0){
			fileName = tmp.substring(0, index2);
		}else{
			fileName = tmp;
		}
		if(fileName.indexOf(".") < 0){
			fileName = fileName + ".jpg";
		}
		// UUID.nameUUIDFromBytes hashes the whole address with MD5. Different addresses with the
		// same last segment get different cache files, and a repeated address maps to the same
		// file.
		fileName = UUID.nameUUIDFromBytes(path.getBytes()) + "-" + fileName;
		String directory = getParentPath(this) + "/" + HTTP_IMAGE_DIRECTORY;
		File fileDirectory = new File(directory);
		if(!fileDirectory.exists()){
			fileDirectory.mkdirs();
		}
		File imageFile = new File(directory, fileName);
		if(imageFile.exists()){	//如果图片已经下载,直接从本地获取Bitmap
			Uri uri = Uri.fromFile(imageFile);
			bitmap = NGImageUtil.getImageFromUri(uri, getContentResolver(), screenWidth, screenHeight);
		}else{
			bitmap = NGImageUtil.getImageFromURL(path);		//从网络实时下载图片
			if(bitmap != null){
				try {
					//确保文件及目录创建不会出错
					imageFile.createNewFile();
					OutputStream output = new FileOutputStream(imageFile);
					try {
						bitmap.compress(Bitmap.CompressFormat.JPEG, 80, output);
						output.flush();
					} finally {
				        output.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
					// Deleting the partial file stops a failed write from being read as a cache
					// hit later; the downloaded bitmap is still returned.
					imageFile.delete();
				}
			}
		}
		return bitmap;
	}
	
	/** 获取SD卡的目录路径功能  **/
	private String getParentPath(Context context){
		// Paths built on this result change with the storage state: a mounted card gives its root,
		// otherwise the app's private files directory is used.
		String sdState = android.os.Environment.getExternalStorageState();
		String dirPath;
		if (sdState.equals(android.os.Environment.MEDIA_MOUNTED)) {
			dirPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		} else {
			dirPath = context.getFilesDir().getAbsolutePath();
		}
		return dirPath;	
	}
}
