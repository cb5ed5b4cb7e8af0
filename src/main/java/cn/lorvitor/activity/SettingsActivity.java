/*
 * Hosts the settings fragment and runs the app update check. checkupdate asks an update service
 * for the newest version code, compares it with the installed one, and either offers an already
 * downloaded APK for install or submits a DownLoadApk task. The Handler built in onCreate receives
 * that task's progress and completion messages, draws a progress notification with id 1024, and on
 * completion opens the install dialog. Install only goes ahead when the APK's package name and
 * signatures match the running app.
 */
package cn.lorvitor.activity;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RemoteViews;

import cn.lorvitor.R;
import cn.lorvitor.activity.superactivity.SuperTitle2CenterToolbarActivity;
import cn.lorvitor.app.DBApplication;
import cn.lorvitor.app.Utils;
import cn.lorvitor.app.boardcast.DownLoadApk;
import cn.lorvitor.fragment.SettingsFragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.talbetra.AtyUtils;
import com.talbetra.Phone;

import java.io.File;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends SuperTitle2CenterToolbarActivity{
	/**
	 * Created in onCreate on the main thread, so download messages posted to it are handled on the
	 * UI thread; checkupdate(View) hands it to the download task.
	 */
	private Handler handler;
	private FragmentManager fm;
	private FragmentTransaction ft;
	private SettingsFragment fragment;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aty_content_fragment2);
		// Puts a new SettingsFragment into the R.id.fragment container of the layout set just
		// above.
		fm=getSupportFragmentManager();
		ft=fm.beginTransaction();
		fragment=new SettingsFragment();
		ft.replace(R.id.fragment, fragment);
		ft.commit();
		setTitle(R.string.persional_settings);
		handler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// Download messages use DOWN_OVER/DOWN_PROGRESS; any other what is treated as a string
				// resource with the Activity in obj, as sent in checkupdate.
				switch(msg.what){
				// download finished
				case DownLoadApk.DOWN_OVER:
					NotificationManager notiManger=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
					// Unless arg2 is -1, a full 100% bar is posted first; the cancel below then
					// removes notification 1024 either way.
					if(msg.arg2!=-1){
						Notification noti=showDownloadProgress(SettingsActivity.this, 100);
						notiManger.notify(1024, noti);
					}
					notiManger.cancel(1024);
					// On completion arg1 carries the new version code and obj the update
					// description, both passed on to the install dialog.
					int nv=msg.arg1;
					String m=msg.obj.toString();
					newVersionApkExists(SettingsActivity.this, nv, m);
					break;
				// download progress update
				case DownLoadApk.DOWN_PROGRESS:
					// arg1 is the percentage, drawn against a maximum of 100 in
					// showDownloadProgress.
					int arg1=msg.arg1;
					notiManger=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
					Notification noti=showDownloadProgress(SettingsActivity.this, arg1);
					notiManger.notify(1024, noti);
					break;
				default:
					// Matches messages like the one sent in checkupdate,
					// obtainMessage(R.string.version_getnew, aty): what is the text resource and
					// obj the Activity to toast on.
					AtyUtils.showToast((Activity)msg.obj, msg.what);
					break;
				}
			}
		};
	}

	/**
	 * Button click entry point; fromUser is true, so a failed check or an up-to-date app is
	 * reported with a toast.
	 */
	public void checkupdate(View v){
		checkupdate(this, true, handler);
	}
	/**
	 * With fromUser false the check is silent: errors and "already newest" show nothing, and no
	 * "getting new version" message is sent before downloading.
	 */
	public static void checkupdate(final Activity aty, final boolean fromUser, final Handler handler){
		String url="http://updates.example/getUpdateInfo";
		StringRequest sr=new StringRequest(url, new Response.Listener<String>(){
			@Override
			public void onResponse(String response) {
				try {
					// Expects a body shaped like {"ru":[{"key":..,"apkInfo":..,"size":..}]}; a
					// missing field or bad JSON throws JSONException, handled in the catch below.
					JSONObject obj=new JSONObject(response).getJSONArray("ru").getJSONObject(0);
					int newVersion=obj.getInt("key");
					int curVersion=Phone.getAppVersionCode(aty);
					// For example a remote key of 12 with installed version code 12 means no
					// update; 13 would go on to the download branch.
					if(newVersion<=curVersion){
						if(fromUser)checkNewVersionError(aty);
					}else{
						String info=obj.getString("apkInfo");
						long size=obj.getLong("size");
						// For version 13 this is SAVE_DIR + "relaxtv13.apk", the same name
						// installApk rebuilds, so both must stay in step.
						String fileName=Utils.SAVE_DIR+"relaxtv"+newVersion+".apk";
						if(fromUser){
							File f=new File(fileName);
							// A file counts as complete only when its byte length equals the
							// advertised size; a partial or stale file of another length is
							// downloaded again.
							if(f.exists()&&f.length()==size){
								newVersionApkExists(aty, newVersion,info);
							}else{
								if(handler!=null)handler.obtainMessage(R.string.version_getnew, aty).sendToTarget();
								// Only the user-started path sets SHOW_NOTI; the silent path
								// leaves its current value.
								DownLoadApk.SHOW_NOTI=true;
								DownLoadApk dla=new DownLoadApk(fileName, size, "http://updates.example/FileDownload", newVersion,info, handler);
								DBApplication.getInstance().submit(dla);
							}
						}else{
							File f=new File(fileName);
							if(f.exists()&&f.length()==size){
								newVersionApkExists(aty, newVersion,info);
							}else{
								DownLoadApk dla=new DownLoadApk(fileName, size, "http://updates.example/FileDownload", newVersion,info, handler);
								DBApplication.getInstance().submit(dla);
							}
						}
					}
				} catch (JSONException e) {
					if(fromUser)checkNewVersionError(aty);
				}
			}
		}, new Response.ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError error) {
				if(fromUser)checkNewVersionError(aty);
			}
		});
		// Only queues the request; the listeners above run later when the response or error
		// arrives.
		DBApplication.getInstance().getRequestQueue().add(sr);
	}
	private static void checkNewVersionError(Activity context){
		AtyUtils.showToast(context, R.string.version_mostnew);
	}
	/**
	 * The dialog title is formatted with the version number, the body is the update description,
	 * and only the OK button (R.id.ok) starts the install.
	 */
	static void newVersionApkExists(final Context con, final int nv, final String m){
		String t=con.getString(R.string.newversion_hasdowned, nv);
		String ensure=con.getString(R.string.ensure);
		DialogActivity.start(con, 0, new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(v.getId()==R.id.ok) installApk(con,nv);
			}}, t, m, ensure,con.getString(R.string.cancel));
	}
	private static void installApk(Context ct, int newVersion){
		String apkPath=Utils.SAVE_DIR+"relaxtv"+newVersion+".apk";
		File apkfile = new File(apkPath);
		// If the file is gone or fails the signature check, nothing happens and no message is
		// shown.
		if (apkfile.exists()&&isSignedLikeThisApp(ct, apkfile)){
			Intent i = new Intent(Intent.ACTION_VIEW);   
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);   
			i.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");   
			ct.startActivity(i);
		}
	}
	/**
	 * True only when the archive can be parsed, has at least one signature, declares this app's
	 * package name, and its signature array equals the installed app's element by element in the
	 * same order.
	 */
	private static boolean isSignedLikeThisApp(Context ct, File apk){
		PackageManager pm=ct.getPackageManager();
		PackageInfo archive=pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
		if(archive==null||archive.signatures==null||archive.signatures.length==0)return false;
		if(!ct.getPackageName().equals(archive.packageName))return false;
		try{
			PackageInfo own=pm.getPackageInfo(ct.getPackageName(), PackageManager.GET_SIGNATURES);
			return own.signatures!=null&&Arrays.equals(archive.signatures, own.signatures);
		}catch(PackageManager.NameNotFoundException e){
			return false;
		}
	}
	/**
	 * FLAG_NO_CLEAR keeps the user from swiping the bar away; tapping it opens MainActivity, and
	 * the RemoteViews layout holds the icon and the progress bar.
	 */
	private Notification showDownloadProgress(Context context,int progress){
		int icon = R.drawable.relaxtv;
		CharSequence tickerText = "正在下载新版本...";
		long when = System.currentTimeMillis();
		Notification mNotification = new Notification(icon, tickerText, when);
		mNotification.flags = Notification.FLAG_NO_CLEAR;
		RemoteViews rv=new RemoteViews(context.getPackageName(), R.layout.app_update_noti);
		rv.setImageViewResource(R.id.noti_iv, R.drawable.relaxtv);
		rv.setProgressBar(R.id.noti_pb, 100, progress, false);
		Intent intent = new Intent(context,MainActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context,0, intent,Intent.FLAG_ACTIVITY_NEW_TASK);
		mNotification.contentView=rv;
		mNotification.contentIntent = contentIntent;
		return mNotification;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AtyUtils.release();
	}
}
