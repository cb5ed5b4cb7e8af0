/*
 * Lets the user pick up to maxCount images, either from all JPEG and PNG files in the media store
 * or from a single folder, or take a new photo. A background thread queries the store, builds the
 * full path list and per-folder summaries, then messages the main-thread handler, which fills the
 * grid and builds the folder popup. Picking a folder replaces the grid adapter with that folder's
 * files. The first tile of the full list is an empty path that opens the camera. OK returns the
 * selected paths as a String array under "data".
 */
package cn.lorvitor.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorvitor.R;

import com.talbetra.AtyUtils;
import com.zhy.bean.ImageFloder;
import com.zhy.imageloader.ImageDirPopupList;
import com.zhy.imageloader.MyAdapter;
import com.zhy.utils.ImageLoader;
import com.zhy.utils.ViewHolder;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class PickImageActivity extends Activity implements
		ImageDirPopupList.OnImageDirSelected,
		ViewHolder.OnHolderImageClickListener,
		MyAdapter.OnImageSelectedListener, View.OnClickListener {
	final String tag = "PickImageActivity";
	private GridView mGirdView;
	private File mImgDir;
	/**
	 * Full image paths, newest first; data2View inserts an empty string at index 0 to make the
	 * camera tile.
	 */
	private List<String> mImgs;
	private MyAdapter mAdapter;
	// 临时的辅助类，用于防止同一个文件夹的多次扫描
	private HashSet<String> mDirPaths = new HashSet<String>();
	// 扫描拿到所有的图片文件夹
	private List<ImageFloder> mImageFloders = new ArrayList<ImageFloder>();
	private RelativeLayout mBottomLy;
	private TextView mChooseDir;
	private TextView mImageCount;
	/**
	 * Sum of the matching files counted in each grouped folder, not the number of store rows.
	 */
	int totalCount = 0;
	/**
	 * Largest folder count seen so far; the folder that has it becomes mImgDir.
	 */
	private int mPicsSize;
	private int mScreenHeight;
	private ProgressDialog mProgressDialog;
	private ImageDirPopupList mListImageDirPopupWindow;
	/**
	 * Both come from the intent; maxCount defaults to 9 and caps the selection in the adapter and
	 * in the title.
	 */
	private int flag = 0, maxCount = 9;
	private TextView mTitle;
	private ImageView imagePreview;
	final static int TAKE_PICTURE = 12;
	private String takePicturePath;

	/**
	 * Runs on the main thread once the scan thread sends its message, so all view work after the
	 * scan happens here; it relies on the progress dialog that getImages shows before starting the
	 * thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			mProgressDialog.dismiss();
			data2View();
			initListDirPopupWindw();
		};
	};

	private void data2View() {
		// mImgDir stays null when no row had a parent folder; then no grid is built and mAdapter
		// stays null.
		if (mImgDir == null) {
			Toast.makeText(this, "擦,一张图片没扫到!",
					Toast.LENGTH_SHORT).show();
			return;
		}
		// The empty path marks the camera tile; onImageViewClick treats it as a request to take a
		// photo.
		mImgs.add(0, "");
		mAdapter = new MyAdapter(getApplicationContext(), mImgs,
				R.layout.grid_item, "");
		mAdapter.setType(1);
		mGirdView.setAdapter(mAdapter);
		mAdapter.setOnHolderImageClickListener(this);
		mAdapter.setOnImageSelectedListener(this);
		mAdapter.setMaxCount(maxCount);
		mImageCount.setText(totalCount + "张");
	}

	private void initListDirPopupWindw() {
		// The popup is 70% of the screen height; dismissing it restores the full window opacity
		// that initEvent lowered.
		mListImageDirPopupWindow = new ImageDirPopupList(
				ViewGroup.LayoutParams.MATCH_PARENT,
				(int) (mScreenHeight * 0.7), mImageFloders,
				LayoutInflater.from(getApplicationContext()).inflate(
						R.layout.list_dir, null));
		mListImageDirPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {			
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.alpha = 1f;
				getWindow().setAttributes(lp);
			}
		});
		// 设置选择文件夹的回调
		mListImageDirPopupWindow.setOnImageDirSelected(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pickimage);
		flag = getIntent().getIntExtra("flag", 0);
		maxCount = getIntent().getIntExtra("maxCount", 9);
		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		mScreenHeight = outMetrics.heightPixels;
		mImgs = new ArrayList<String>();
		// initView must run before getImages, because the handler that follows the scan writes to
		// the grid and count views.
		initView();
		getImages();
		initEvent();
	}

	/**
	 * 利用ContentProvider扫描手机中的图片，此方法在运行在子线程中 完成图片的扫描，最终获得图片最多的那个文件夹
	 */
	private void getImages() {
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, "暂无外部存储", Toast.LENGTH_SHORT).show();
			return;
		}
		// 显示进度条
		mProgressDialog = ProgressDialog.show(this, null, "正在加载...");
		new Thread(new Runnable() {
			@Override
			public void run() {
				String firstImage = null;
				Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				ContentResolver mContentResolver = PickImageActivity.this
						.getContentResolver();
				// 只查询jpeg和png的图片
				String selection = MediaStore.Images.Media.MIME_TYPE + "=? or "
						+ MediaStore.Images.Media.MIME_TYPE + "=?";
				// The selection matches either MIME type, and rows are sorted by DATE_MODIFIED
				// ascending.
				Cursor mCursor = mContentResolver.query(mImageUri, null,
						selection,
						new String[] { "image/jpeg", "image/png" },
						MediaStore.Images.Media.DATE_MODIFIED);
				// 移到最后一行之后，从最新的图片开始倒序遍历
				mCursor.moveToPosition(mCursor.getCount());
				while (mCursor.moveToPrevious()) {
					// 获取图片的路径
					String path = mCursor.getString(mCursor
							.getColumnIndex(MediaStore.Images.Media.DATA));
					if (firstImage == null) {
						firstImage = path;
					}
					// 获取该图片的父路径名
					File parentFile = new File(path).getParentFile();
					if (parentFile == null) {
						continue;
					}
					// Every path that has a parent folder goes into the full list, even when that
					// folder was seen before.
					mImgs.add(path);
					String parentDir = parentFile.getAbsolutePath();
					// Folders are keyed by the shortened path from getPathDir, so several deep
					// folders can merge into one entry.
					String newParentDir = getPathDir(parentDir);
					File parentNew = new File(newParentDir);
					// 利用Set的唯一性可以避免重复扫描
					if (mDirPaths.contains(newParentDir)) {
						continue;
					} else {
						mDirPaths.add(newParentDir);
					}
					ImageFloder imageFloder = new ImageFloder();
					imageFloder.setDir(newParentDir);
					imageFloder.setFirstImagePath(path);
					int picSize = 0;
					try {
						// Counts the matching files directly inside the folder by extension; if
						// list returns null, the thrown exception is swallowed and the count stays
						// 0. The folder's first image is the newest one seen, as rows come newest
						// first.
						picSize = parentNew.list(new FilenameFilter() {
							@Override
							public boolean accept(File dir, String filename) {
								if (filename.endsWith(".jpg")
										|| filename.endsWith(".png")
										|| filename.endsWith(".jpeg"))
									return true;
								return false;
							}
						}).length;
					} catch (Exception e) {
					}
					totalCount += picSize;

					imageFloder.setCount(picSize);
					mImageFloders.add(imageFloder);

					// Strictly greater, so on a tie the folder found first is kept.
					if (picSize > mPicsSize) {
						mPicsSize = picSize;
						mImgDir = parentFile;
					}
				}
				mCursor.close();
				mDirPaths = null;
				mHandler.sendEmptyMessage(0x110);
			}
		}).start();
	}

	/**
	 * Paths containing "data", or with no dot, are kept whole. Otherwise only the first five
	 * segments are kept: "/storage/emulated/0/com.x/cache/img" splits into seven parts and becomes
	 * "/storage/emulated/0/com.x/cache". A path with fewer than six parts, such as "/sdcard/a.b",
	 * becomes an empty string.
	 */
	public String getPathDir(String path) {
		if (path.contains("data") || !path.contains(".")) {
			return path;
		}
		String[] dirs = path.split("/");
		String dirpath = "";

		if (dirs.length < 6) {
			return dirpath;
		}
		for (int i = 1; i < 6; i++) {
			dirpath += "/" + dirs[i];
		}
		return dirpath;
	}

	/**
	 * 初始化View
	 */
	private void initView() {
		mGirdView = (GridView) findViewById(R.id.id_gridView);
		mChooseDir = (TextView) findViewById(R.id.id_choose_dir);
		mImageCount = (TextView) findViewById(R.id.id_total_count);
		mBottomLy = (RelativeLayout) findViewById(R.id.id_bottom_ly);
		findViewById(R.id.titlebar_return).setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.titlebar_text);
		findViewById(R.id.titlebar_ok).setOnClickListener(this);
		imagePreview = (ImageView) findViewById(R.id.image_preview);
		mTitle.setText("已选择 0/" + maxCount + " 张");
	}

	private void initEvent() {
		/**
		 * 为底部的布局设置点击事件，弹出popupWindow
		 */
		mBottomLy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without external storage no scan ran, so there is no folder list to show.
				if (mListImageDirPopupWindow == null) {
					return;
				}
				mListImageDirPopupWindow
						.setAnimationStyle(R.style.anim_popup_dir);
				mListImageDirPopupWindow.showAsDropDown(mBottomLy, 0, 0);
				// 设置背景颜色变暗
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.alpha = .3f;
				getWindow().setAttributes(lp);
			}
		});
		imagePreview.setOnClickListener(this);
	}

	@Override
	public void selected(ImageFloder floder) {
		mImgDir = new File(floder.getDir());
		// This folder list holds bare file names resolved against the path passed to MyAdapter,
		// and it has no camera tile. A folder that can't be listed (null), such as the empty
		// merged path, shows no pictures.
		String[] names = mImgDir.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				if (filename.endsWith(".jpg") || filename.endsWith(".png")
						|| filename.endsWith(".jpeg"))
					return true;
				return false;
			}
		});
		List<String> tmp = names == null ? new ArrayList<String>() : Arrays.asList(names);
		List<String> list = new ArrayList<String>();
		// Copies the names in the reverse of the order list returned them.
		for (int i = tmp.size() - 1; i >= 0; i--) {
			list.add(tmp.get(i));
		}
		mAdapter = new MyAdapter(getApplicationContext(), list,
				R.layout.grid_item, mImgDir.getAbsolutePath());
		mGirdView.setAdapter(mAdapter);
		mAdapter.setOnHolderImageClickListener(this);
		mAdapter.setOnImageSelectedListener(this);
		mAdapter.setMaxCount(maxCount);
		mImageCount.setText(list.size() + "张");
		mChooseDir.setText(floder.getName());
		// The popup exists here, because this callback comes from it.
		mListImageDirPopupWindow.dismiss();
	}

	@Override
	public void onImageViewClick(ImageView imageView, String imageUri) {
		if (TextUtils.isEmpty(imageUri)) {
			startCamera();
		} else {
			imagePreview.setVisibility(View.VISIBLE);
			ImageLoader.getInstance(3, ImageLoader.Type.LIFO).loadImage(
					imageUri, imagePreview);
		}
	}

	private void startCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		String dir = Environment.getExternalStorageDirectory().getPath()
				+ "/aidou/";
		File f = new File(dir);
		if (!f.exists()) {
			f.mkdirs();
		}
		// The file is named by the current time in whole seconds, inside an aidou folder on
		// external storage. The camera writes to it through EXTRA_OUTPUT, so the path is kept for
		// onActivityResult.
		takePicturePath = dir + System.currentTimeMillis() / 1000 + ".jpg";
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(takePicturePath)));
		startActivityForResult(intent, TAKE_PICTURE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// Index 1 puts the new photo right after the camera tile in the full list.
			mImgs.add(1, takePicturePath);
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onImageSelected(String imageUri, boolean isAdded) {
		// The count is read back from the adapter's selection each time, rather than tracked from
		// isAdded.
		mTitle.setText("已选择 " + mAdapter.getSelectedItems().size() + "/"
				+ maxCount + " 张");
	}

	@Override
	public void onMaxSelected() {
		Toast.makeText(this, "最多可以选择" + maxCount + "张图片", Toast.LENGTH_SHORT)
				.show();
	}

	@Override
	public void onClick(View v) {
		// Any ImageButton closes the screen, a tap on the preview hides it, and any Button returns
		// the selection.
		if (v instanceof ImageButton) {
			finish();
		} else if (v == imagePreview) {
			v.setVisibility(View.GONE);
		} else if (v instanceof Button) {
			// With no picture scanned there is no adapter, and so nothing selected.
			List<String> list = mAdapter != null ? mAdapter.getSelectedItems() : new ArrayList<String>();
			if (list.size() == 0) {
				AtyUtils.showToast(this,
						getString(R.string._select_aslist_oneimage));
				return;
			}
			// The selected paths are copied into an array so they can travel as a String[] extra.
			String url[] = new String[list.size()];
			list.toArray(url);
			if (flag == 1) {
				Intent i = new Intent().putExtra("data", url);
				setResult(Activity.RESULT_OK, i);
				finish();
			} else {
				Intent i = new Intent().putExtra("data", url);
				setResult(Activity.RESULT_OK, i);
				finish();
			}
		}
	}
}
