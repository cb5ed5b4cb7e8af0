/*
 * Sets up the app's libraries when the process starts, then serves as a static hub. getInstance
 * exposes the running instance, which hands out a shared Gson, a lazily built Volley queue and a
 * small thread pool. A static map passes objects between screens by key, and watch forwards
 * objects to the leak watcher. Other classes reach all this through getInstance, so they rely on
 * onCreate having run first.
 */
package cn.lorvitor.app;

import android.app.ActivityManager;
import android.app.Application;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.gson.Gson;
import com.igexin.sdk.PushManager;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;
import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.litepal.LitePalApplication;

public class DBApplication extends Application {
	public static final String TAG = "cn.lorvitor";
	private RefWatcher refWatcher;

	/**
	 * Set in onCreate; null until then.
	 */
	private static DBApplication instance;
	private RequestQueue reqQueue;

	 private Gson gson;

	/**
	 * Static, so entries live until they are removed or the process ends.
	 */
	private static Map<String, Object> mMap = new HashMap<String, Object>();
	private ExecutorService executor;

	public void submit(Runnable task) {
		getExecutor().execute(task);
	}

	/**
	 * The pool is created on first use with four threads; after shutdown the field is null, so the
	 * next submit builds a fresh pool.
	 */
	private ExecutorService getExecutor() {
		if (executor == null) {
			executor = Executors.newFixedThreadPool(4);
		}
		return executor;
	}

	public void shutdown() {
		if (executor != null) {
			executor.shutdown();
			executor = null;
		}
	}

	/**
	 * 全局保存数据
	 * 
	 * @param key
	 * @param obj
	 */
	public static void putExtra(String key, Object obj) {
		mMap.put(key, obj);
	}

	/**
	 * 获取全局数据
	 * 
	 * @param remove
	 *            读取后是否删除
	 */
	public static Object getExtra(String key, boolean remove) {
		// A key mapped to null counts as absent and is left in place even when remove is true.
		Object obj = mMap.get(key);
		if (obj != null && remove) {
			mMap.remove(key);
		}
		return obj;
	}

	public static Bitmap getViewBitmap(View v) {
		// UNSPECIFIED lets the view report its own preferred size, which layout then applies at
		// the origin, so a view that has not been laid out still gets a size before its cache is
		// drawn.
		v.measure(View.MeasureSpec.makeMeasureSpec(0,
						View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0,
						View.MeasureSpec.UNSPECIFIED));
		v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());

		v.buildDrawingCache();
		// A copy: destroyDrawingCache recycles the cache's own bitmap.
		Bitmap bitmap = Bitmap.createBitmap(v.getDrawingCache());
		v.destroyDrawingCache();
		return bitmap;
	}

	private static RefWatcher getRefWatcher() {
		DBApplication app = DBApplication.getInstance();
		return app.refWatcher;
	}

	public static void watch(Object object) {
		// refWatcher is only set when Utils.DEBUG is true, so otherwise this does nothing.
		if (getRefWatcher() != null)
			getRefWatcher().watch(object);
	}


	@Override
	public void onCreate() {
		super.onCreate();
		//初始化内存泄漏检测
		if (Utils.DEBUG)
			refWatcher = LeakCanary.install(this);

		instance = this;

		gson = new Gson();
		//初始化图片缓存
		Fresco.initialize(this);

		// 初始化数据库
		LitePalApplication.initialize(this);

		// 初始化推送
		PushManager.getInstance().initialize(this);

		// 注册小米推送服务
		if (shouldInit()) {
			// Application.onCreate runs once in every process of the app, so registration is
			// limited to the main process.
			MiPushClient.registerPush(this, Config.MiPush_APP_ID, Config.MiPush_APP_KEY);
		}
		// Routes the push SDK's log output: lines with a throwable go to Log.e, plain lines go
		// through Utils.log, and tags are ignored.
		LoggerInterface newLogger = new LoggerInterface() {

			@Override
			public void setTag(String tag) {
				// ignore
			}

			@Override
			public void log(String content, Throwable t) {
				Log.e(TAG, content, t);
			}

			@Override
			public void log(String content) {
				Utils.log(TAG, content);
			}
		};

		Logger.setLogger(this, newLogger);

	}

	public Gson gson() {
		return gson;
	}
	public static DBApplication getInstance() {
		return instance;
	}

	private boolean shouldInit() {
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
		String mainProcessName = getPackageName();
		int myPid = android.os.Process.myPid();
		boolean isMain = false;
		for (ActivityManager.RunningAppProcessInfo info : processInfos) {
			// The main process is the one named after the package; matching the pid picks this
			// process out of the list.
			if (info.pid == myPid && mainProcessName.equals(info.processName)) {
				isMain = true;
				break;
			}
		}
		return isMain;
	}


	public RequestQueue getRequestQueue() {
		if (reqQueue == null) {
			// The second null check inside the lock stops a caller that waited on the lock from
			// building a second queue; the queue uses the application instance as its context.
			synchronized (DBApplication.class) {
				if (reqQueue == null)
				{
					reqQueue = Volley.newRequestQueue(instance);
				}
			}
		}

		return reqQueue;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

}
