/*
 * Downloads an APK from a URL into a local file on whatever thread runs it, and reports progress
 * and completion to a Handler. A static flag lets only one run proceed at a time across all
 * instances, so a run started while another is active returns at once. Progress is sent at most
 * every 500 ms and only when SHOW_NOTI is set. The finish message is always sent, with -1 as its
 * second argument on failure or when notifications are off.
 */
package cn.lorvitor.app.boardcast;

import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownLoadApk  implements Runnable {

    private long size;
    private String apkUrl;
    private int newVersion;

    private String apkInfo;

    private String filename = "";
    private Handler handler ;

    public static final int DOWN_OVER = 38962;
    public static final int DOWN_PROGRESS = 38963;

    /**
     * This flag is static, so it guards across every instance rather than per object.
     */
    private static boolean began = false;

    public static boolean SHOW_NOTI = false;

    //是否结束下载循环
    boolean mCancelUpdate = false;

    public DownLoadApk(String fileName, long size, String apkUrl, int newVersion, String apkInfo,Handler handler){
        this.size = size;
        this.apkUrl = apkUrl;
        this.newVersion = newVersion;
        this.apkInfo  = apkInfo;
        this.filename = fileName;
        this.handler = handler;
    }
    @Override
    public void run() {
        if(began){
            return;
        }
        began = true;

        mCancelUpdate = false;
        //下载apk。
        long start = System.currentTimeMillis();
        try {
            HttpURLConnection conn = (HttpURLConnection)(new URL(apkUrl)).openConnection();

            conn.connect();
            InputStream ins = conn.getInputStream();


            File ApkFile = new File(filename);
            if (!ApkFile.exists()) {
                    ApkFile.createNewFile();
            }
            FileOutputStream outStream = new FileOutputStream(ApkFile);
            // A 1 MB buffer is reused for each read.
            byte[] buf = new byte[1024*1024];
            int progress = 0;
            int count = 0;
            int numread = 0;
            do {
                //读取数据到buf
                numread = ins.read(buf);
                count += numread;

                // Percent of the expected size is computed in long, so a large count cannot
                // overflow int: for example, 5,000,000 of 20,000,000 bytes gives 25.
                progress = (int) (count * 100L / size);

                //更新进度条
                long cur = System.currentTimeMillis();

                if(cur - start>=500) {

                    if(handler != null && SHOW_NOTI) {
                        handler.obtainMessage(DOWN_PROGRESS,progress,0).sendToTarget();

                    }
                    start = cur;
                }

                // read returns -1 at end of stream. The finish message then carries newVersion, 0
                // or -1 depending on SHOW_NOTI, and apkInfo.
                if (numread <= 0) {
                    mCancelUpdate = true;// 下载完成
                    if(handler != null){
                        handler.sendMessage(handler.obtainMessage(DOWN_OVER,newVersion,SHOW_NOTI ? 0 : -1,apkInfo));
                    }
                    break;
                }
                outStream.write(buf, 0, numread);
            } while (!mCancelUpdate);
            outStream.close();
            ins.close();
        }catch (Exception e){
            if(handler != null){
                handler.sendMessage(handler.obtainMessage(DOWN_OVER,newVersion,-1,apkInfo));
            }
        }
        // 下载结束(完成或失败)，之后的更新可再下载
        began = false;
    }
}
