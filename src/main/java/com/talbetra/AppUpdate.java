/*
 * Downloads a file from a URL into a local path and reports progress to a Handler. start()
 * registers the path in a shared static map so a second start for the same path is refused while
 * the first is running. It then runs download() on a low-priority thread. download() learns the
 * length, presizes the file and hands equal byte ranges to RunnableDownLoad tasks on the given
 * Executor. Each task writes its range by seeking, and all of them add to one shared counter, so
 * the task that brings the total to the full length reports completion. sendMessage releases the
 * path on completion or error, and cancle() releases it at once.
 */
package com.talbetra;

import android.os.Handler;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

/***
 * 应用后台更新 以文件路径作为关键字 避免同一个文件多次下载
 * 
 */
public class AppUpdate {

    public static final int DOWNLOAD_ERROR = 0;
    public static final int DOWNLOAD_BEGIN = 1;
    public static final int DOWNLOAD_OVER = 3;

    // 存储的下载 文件名称 保证下载的唯一性
    private static Map<String, Boolean> map = Collections.synchronizedMap(new HashMap<String, Boolean>());

    private String url;
    private String filePath;
    private Handler handler;
    private Executor mExecutor;
    private int fileLength = 0;
    /**
     * Shared by all range tasks, so it holds the bytes written for the whole file, not for one
     * range.
     */
    private AtomicInteger hasDowned = new AtomicInteger();
    private boolean cancled = false;

    public AppUpdate(String url, String filePath, Executor e, Handler h) {
        this.url = url;
        this.filePath = filePath;
        this.mExecutor = e;
        this.handler = h;
    }

    /**
     * Registration and the check happen in one synchronized put, so two racing starts cannot both
     * see null.
     */
    public void start() {
        // 查看并登记在同一步完成,同一文件的第二次start不会再下载
        if (map.put(this.filePath, true) == null) {
            final Thread t = new Thread() {
                public void run() {
                    try {
                        download(3);
                    } catch (Exception e) {
                        // Failures of the length request land here and go through sendMessage,
                        // which also frees the path for a later start.
                        sendMessage(DOWNLOAD_ERROR, 0, 0, "" + e.getMessage());
                    }
                }
            };
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
        } else if (handler != null) {
            // 不经sendMessage,正在进行的下载仍留在map中
            handler.obtainMessage(DOWNLOAD_ERROR, 0, 0, "file is downloading now").sendToTarget();
        }
    }

    /**
     * The flag is polled by each task's read loop, so running tasks stop after their current
     * buffer. Removing the path lets a new start() begin at once.
     */
    public void cancle() {
        cancled = true;
        File f = new File(filePath);
        f.delete();
        map.remove(filePath);
    }

    /**
     * Returns a whole percentage: 250 of 1000 bytes gives 25.
     */
    public int getProcess() {
        return (int) (((float) hasDowned.get()) * 1f / fileLength * 100);
    }

    private void download(int threadsize) throws Exception {
        URL uri = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) uri.openConnection();
        conn.setConnectTimeout(5000);
        conn.setRequestMethod("GET");

        // Any status other than 200 is reported as an error, which also frees the path.
        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            fileLength = conn.getContentLength();

            File file = new File(filePath);
            // A file of exactly the reported length counts as already complete, and OVER is sent
            // without downloading. A file of any other length is discarded.
            if (file.exists()) {
                if (file.length() != fileLength) {
                    file.delete();
                } else {
                    sendMessage(DOWNLOAD_OVER, 0, 0, null);
                    return;
                }
            }

            RandomAccessFile accessFile = new RandomAccessFile(file, "rwd");
            // arg1 carries the total length, so the receiver can size a progress display.
            sendMessage(DOWNLOAD_BEGIN, fileLength, 0, null);

            // The file is presized so each task can seek to its own offset and write without
            // depending on the other tasks.
            accessFile.setLength(fileLength);
            accessFile.close();

            // 每个线程负责的字节数 向上取整
            int block = (fileLength % threadsize) == 0 ? (fileLength / threadsize) : (fileLength / threadsize) + 1;

            // Example with fileLength 10 and 3 tasks: block is 4, giving ranges 0-3, 4-7 and 8-11.
            // The last range asks past the end, and the server returns only the bytes that exist.
            for (int threadid = 0; threadid < threadsize; threadid++) {
                Runnable runa = new RunnableDownLoad(threadid, block, uri, file);
                mExecutor.execute(runa);
            }
        } else {
            sendMessage(DOWNLOAD_ERROR, 0, 0, "ResponseCode is not 200");
        }
    }

    /**
     * Every outcome goes through here. ERROR and OVER are terminal, so they remove the path, while
     * BEGIN leaves it registered.
     */
    private void sendMessage(int what, int arg1, int arg2, Object obj) {
        if (handler != null) {
            handler.obtainMessage(what, arg1, arg2, obj).sendToTarget();
        }
        if (what == DOWNLOAD_ERROR || what == DOWNLOAD_OVER) {
            map.remove(filePath);
        }
    }

    // 下载任务
    private class RunnableDownLoad implements Runnable {
        private int threadid;
        private int block;
        private URL url;
        private File file;

        public RunnableDownLoad(int id, int b, URL u, File f) {
            threadid = id;
            block = b;
            url = u;
            file = f;
        }

        @Override
        public void run() {
            // Both ends are inclusive, matching the HTTP Range header: task 1 with block 4 asks
            // for bytes 4-7.
            int start = threadid * block;
            int end = (threadid + 1) * block - 1;

            int length = -1;
            int downed = 0;
            try {
                RandomAccessFile accessFile = new RandomAccessFile(file, "rwd");
                accessFile.seek(start);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(5000);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Range", "bytes=" + start + "-" + end);

                InputStream ins = conn.getInputStream();
                int size = 1 << 20;
                byte[] buffer = new byte[size];

                // The loop ends at end of stream or when cancle() has set the flag. After a cancel
                // the total stays short of fileLength, so no OVER is sent.
                while ((length = ins.read(buffer)) != -1 && !cancled) {
                    accessFile.write(buffer, 0, length);
                    // The value returned is the total across all tasks after this write, not this
                    // task's own count.
                    downed = hasDowned.addAndGet(length);
                }

                accessFile.close();
                ins.close();

                // 只有写完最后一段的线程看到总数到齐,完成只报一次
                if (downed >= fileLength) {
                    sendMessage(DOWNLOAD_OVER, 0, 0, null);
                }
            } catch (Exception e) {
                // 已按全长预设大小的文件不能留下,否则下次会被当成已下载完成
                file.delete();
                sendMessage(DOWNLOAD_ERROR, 0, 0, e.getMessage());
            }
        }
    }

}
