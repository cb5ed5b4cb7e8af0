/*
 * Manages video downloads for CacheVideoItem entries through a shared singleton that posts start,
 * progress, speed, error and finish messages to the latest Handler given. mDownloadUrls acts as
 * the set of active downloads: an entry is added before work begins, and removing it ends that
 * download's read loop and its progress timer task. startBreakDownLoad sizes a new file from the
 * response's content length, then hands a ranged request to a pool task that writes into the file
 * from the start offset. stopALl cancels the timer, stops the pool, sets the stop flag and drops
 * the singleton, so the next getInstance builds a fresh helper.
 */
package cn.lorvitor.data.cache;

import android.os.Handler;

import cn.lorvitor.app.Utils;
import cn.lorvitor.entity.CacheVideoItem;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class VideoDownHelper {

	protected static final String TAG = "VideoDownHelper";
	private static VideoDownHelper helper;
	public static final int MESSAGE_START = 0x78;
	public static final int MESSAGE_PROGRESS = 0x80;
	public static final int MESSAGE_FINISH = 0x81;
	public static final int MESSAGE_ERROR = 0x82;
	public static final int MESSAGE_SPEED = 0x83;
	public static final int CANCLE_DOWNLOAD = 0x84;

	private ThreadPool mPool = new ThreadPool();
	private volatile boolean mIsStop = false;

	public volatile HashMap<CacheVideoItem, Boolean> mDownloadUrls = new HashMap<CacheVideoItem, Boolean>();
	private Handler mHandler;

	private VideoDownHelper() {

	}

	/**
	 * Each call replaces the handler, so messages go to the most recent caller.
	 */
	public static VideoDownHelper getInstance(Handler handler) {
		if (helper == null) {
			helper = new VideoDownHelper();
		}
		helper.mHandler = handler;
		return helper;
	}

	public void stopALl() {
		if (timer != null)
			timer.cancel();
		mIsStop = true;
		mPool.stop();
		// 停止的实例不再使用，之后的下载由新的实例进行
		helper = null;
	}
	
	public void changeHandler(Handler handler){
		this.mHandler = handler; 
	}

	private void startDownLoadFile(CacheVideoItem entity, String savePath) {
		if(mDownloadUrls.containsKey(entity)){
			return;
		}
		mDownloadUrls.put(entity, true);
		try {
			startBreakDownLoad(savePath, entity, 0, 0);
		} catch (Exception e1) {
			Utils.log(TAG, "startDownLoadFile:" + e1);
		}
	}

	public boolean isDownLoading(CacheVideoItem entity) {
		return mDownloadUrls.containsKey(entity);
	}

	/**
	 * Removing the entry ends that entity's read loop at its next check and cancels its timer task
	 * on the next tick.
	 */
	public void stop(CacheVideoItem entity) {
		mDownloadUrls.remove(entity);
	}

	/**
	 *
	 * @param savePath 保存路径
	 * @param entity 下载实体
	 * @param start 开始位置
	 * @param end 结束位置
	 * @throws Exception
	 */
	public void startBreakDownLoad(String savePath, CacheVideoItem entity, long start, long end) throws Exception {

		// A request for an entity that is already in progress returns without doing anything.
		if(mDownloadUrls.containsKey(entity)){
			return;
		}
		mDownloadUrls.put(entity, true);
		File f = new File(savePath);
		// Only a missing file triggers the size request. For an existing file, the caller's start
		// and end are used as given.
		if (!f.exists()) {
			URL mUrl;
			mUrl = new URL(entity.videoUrl);

			HttpURLConnection conn = (HttpURLConnection) mUrl.openConnection();
			conn.setConnectTimeout(5000);
			conn.setRequestMethod("GET");
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				int length = conn.getContentLength();
				// 通知到监听器
				if(mHandler != null){
					mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_START, length, 0,
							entity));
				}
				
				Utils.log(TAG,savePath);
				RandomAccessFile accessFile = new RandomAccessFile(f, "rw");
				// Preallocates the file to the full length so the range task can seek and write at
				// its offset, and makes the content length the end of the range.
				accessFile.setLength(length);
				end = length;
				accessFile.close();
			}
		}
		breakDownLoadFile(f, entity, start, end);
	}

	/**
	 * 在线程池中启动下载任务
	 */
	protected void breakDownLoadFile(File file, CacheVideoItem entity, long start, long endPos) {

		Runnable runa = new BreakDownLoad(file, start, endPos, entity);
		mPool.start(runa);
	}

	// 分块下载的任务类
	private class BreakDownLoad implements Runnable {
		private File file;
		private long start;
		private long end;
		private int speed = 0;
		private int available = 0;
		private CacheVideoItem entity;

		public BreakDownLoad(File file, long start, long end, CacheVideoItem entity) {
			this.file = file;
			this.start = start;
			this.end = end;
			this.entity = entity;
			Utils.log(TAG,"BreakDownLoad:"+start+"-"+end);
		}

		@Override
		public void run() {
			try {
				RandomAccessFile accessFile = new RandomAccessFile(file, "rw");
				accessFile.seek(start);
				URL url = new URL(entity.videoUrl);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setConnectTimeout(5000);
				conn.setRequestMethod("GET");
				conn.setRequestProperty("Range", "bytes=" + start + "-" + end); // 设置该头字段取得分块数据
				InputStream ins = conn.getInputStream();
				byte[] buffer = new byte[1024 * 1024];
				// 用于控制下载进度通知
				timer.schedule(new TimerTask() {

					@Override
					public void run() {
						// Cancels itself once the entity is no longer active or available reaches
						// end minus start, but still sends this last speed and progress pair.
						if (!(mDownloadUrls.get(entity) != null) || available >= end - start) {
							this.cancel();
						}
						if(mHandler != null){
							mHandler.sendMessage(mHandler.obtainMessage(
								MESSAGE_SPEED, speed, 0, entity));
							mHandler.sendMessage(mHandler.obtainMessage(
								MESSAGE_PROGRESS, available, 0, entity));
						}
						// speed counts the bytes written since the last tick. Ticks run every 1000
						// ms after a 100 ms delay, so the value reads as bytes per second.
						speed = 0;
					}
				}, 100, 1000);

				int length = -1;
				// The loop ends at end of stream, when the entity is removed from mDownloadUrls,
				// or once stopALl sets mIsStop.
				while (mDownloadUrls.get(entity) != null && (length = ins.read(buffer)) != -1 && !mIsStop) {
					accessFile.write(buffer, 0, length);
					available += length;
					speed += length;
				}
				accessFile.close();
				ins.close();

			} catch (Exception e) {
				if(mHandler != null){
					mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_ERROR,
							entity));
				}
				mDownloadUrls.remove(entity);
			}
			// The entry is still present here only if neither stop nor an error removed it.
			// Removing it afterwards lets the entity be downloaded again.
			if (mDownloadUrls.get(entity) != null) {
				// 全部停止时文件未下载完，不算完成
				if(mHandler != null && !mIsStop){
					mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_FINISH,
						entity));
				}
				mDownloadUrls.remove(entity);
			}
		}
	}

	/**
	 * One timer thread serves every task. It is created with the instance and cancelled in
	 * stopALl.
	 */
	private Timer timer = new Timer();

}
