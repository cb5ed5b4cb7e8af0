/*
 * Lets a user compose an image post with a text description. Images sit in a 3-column grid of up
 * to nine picked image paths plus a trailing add cell, and a full-screen pager preview can delete
 * them. imagesList is the shared state: each ImageView's tag holds a file path, or "0" for the add
 * cell, which is kept last only while fewer than nine images exist. Sending uploads each image
 * over FTP on a background thread, then submits the remote URLs with the user id and text through
 * an HTTP GET. The Handler turns the outcome into a toast and, on success, a RESULT_OK finish.
 */
package cn.lorvitor.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorvitor.R;
import cn.lorvitor.adapter.ViewPagerImageAdapter;
import cn.lorvitor.app.User;
import cn.lorvitor.app.Utils;
import cn.lorvitor.https.UrlUtils;

import com.talbetra.AtyUtils;
import com.talbetra.HttpUtils;
import com.talbetra.easyloading.ActivityTool;
import com.ftp.FTP;
import com.ftp.Result;
import com.zhy.utils.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.bither.util.NativeUtil;

public class AddPictextActivity extends Activity implements View.OnClickListener {

    final String tag = "AddPictextActivity";

    /**
     * Message codes sent from the upload thread to handler.
     */
    final int UPLOAD_FAIL = 0;
    final int UPLOAD_SUCCESS = 1;

    /**
     * Request code for the image picker started from the add cell.
     */
    final int PickImage = 12;

    /**
     * Order here is both grid order and preview-pager order, because the add cell, when present,
     * is last and is left out of the preview list.
     */
    private List<ImageView> imagesList;

    private Handler handler;

    private FrameLayout frameLayoutImgs;
    private EditText mInput;

    private View mImageLayout;
    private View mImageLayoutToolBar;
    private ViewPager viewPager;
    private TextView mImagePreviewIndex;

    private ViewPagerImageAdapter adapter;
    /**
     * Index into imagesList written by computeCurrentIndex and read by deleteImage and the preview
     * code; it is scratch state reused between them.
     */
    private int mCurrentIndex = 0;

    private User ur;// 用户

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_addpictext);
        imagesList = new ArrayList<ImageView>();

        initHandler();

        // The caller must pass a "data" string array of image paths; the loop dereferences it
        // without a null check.
        String[] strArr = getIntent().getStringArrayExtra("data");

        for (String str : strArr) {
            imagesList.add(getImageViewWithTag(str));
        }

        // Adds the add cell only when there is room, so nine starting images give no add cell.
        if (imagesList.size() < 9) {
            imagesList.add(getImageViewWithTag("0"));
        }

        ur = User.getUser();

        // initView must run before layoutImags, which sizes and fills frameLayoutImgs.
        initView();

        layoutImags();

    }

    private void initHandler() {
        // Created on the UI thread so handleMessage runs there; it dismisses the loading view for
        // every message before acting on the code.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                ActivityTool.dismiss(AddPictextActivity.this);
                switch (msg.what) {
                    case UPLOAD_FAIL:// 上传失败
                        AtyUtils.showToast(AddPictextActivity.this, R.string._upload_img_fail);
                        break;
                    case UPLOAD_SUCCESS:// 上传成功
                        AtyUtils.showToast(AddPictextActivity.this, R.string._upload_img_succ);
                        setResult(RESULT_OK);// 设置响应码为OK
                        finish();
                        break;

                    default:
                        break;
                }
            }
        };
    }


    private void initView() {
        frameLayoutImgs = (FrameLayout) findViewById(R.id.imgs);
        mInput = (EditText) findViewById(R.id.input_text);
        findViewById(R.id.titlebar_return).setOnClickListener(this);
        findViewById(R.id.send).setOnClickListener(this);
        findViewById(R.id.saveas_draft).setOnClickListener(this);

        mImageLayout = findViewById(R.id.imagelayout);
        mImageLayoutToolBar = findViewById(R.id.imagelayout_toolbar);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Shows a 1-based position over the count of real images, for example "2/5".
                mImagePreviewIndex.setText((position + 1) + "/" + imageSize());

            }
        });
        mImageLayout.setOnClickListener(this);
        findViewById(R.id.imagelayout_return).setOnClickListener(this);
        findViewById(R.id.imagelayout_delete).setOnClickListener(this);

        mImagePreviewIndex = (TextView) findViewById(R.id.imagelayout_title);

    }

    private void layoutImags() {
        int imageNumbers = imagesList.size();
        ViewGroup.LayoutParams lps = frameLayoutImgs.getLayoutParams();
        int divier = (int) (Utils.DENSITY * 8);// 间隔
        // Three columns with a divider before, between and after them. For example, SWIDTH 1080 at
        // DENSITY 3.0 gives divier 24 and width (1080 - 96) / 3 = 328.
        int width = (Utils.SWIDTH - divier * 4) / 3;// 每行3张图，4个间隔
        int height = width;
        // Container height adds one divider per row but none above the first; with 4 entries
        // getRows gives 2, so 2 * (328 + 24) = 704.
        lps.height = getRows(imageNumbers) * (height + divier);
        frameLayoutImgs.setLayoutParams(lps);

        for (int i = 0; i < imageNumbers; i++) {
            addImageView(divier, width, height, i);
        }
    }

    private void addImageView(int divier, int width, int height, int i) {
        ImageView iv = imagesList.get(i);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        FrameLayout.LayoutParams lpsIv = new FrameLayout.LayoutParams(width, height);
        // Column is i % 3 and row is i / 3. At the sizes above, i = 4 sits at left 1 * 328 + 2 *
        // 24 = 376 and top 1 * 328 + 1 * 24 = 352.
        int leftMargin = i % 3 * width + ((i % 3) + 1) * divier;// 左边距
        int topMargin = i / 3 * height + (i / 3) * divier;// 上边距
        lpsIv.leftMargin = leftMargin;
        lpsIv.topMargin = topMargin;
        lpsIv.width = width;
        lpsIv.height = height;

        String uri = iv.getTag().toString();
        // The add cell shows a fixed icon centred, while real entries load asynchronously from
        // their path through a 3-thread LIFO loader.
        if ("0".equals(uri)) {
            iv.setImageResource(R.drawable.image_add);
            iv.setScaleType(ImageView.ScaleType.CENTER);
        } else {
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);

            ImageLoader.getInstance(3, ImageLoader.Type.LIFO).loadImage(uri, iv);
        }

        frameLayoutImgs.addView(iv, lpsIv);
        // Every cell routes clicks to onClick, whose default case tells the add cell apart from a
        // real image.
        iv.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.titlebar_return:
                finish();
                break;

            case R.id.send:
                uploadPictext();
                break;
            case R.id.saveas_draft:// 保存为草稿

                break;
            case R.id.imagelayout:
                //点击切换顶部工具条的显示
                if (mImageLayoutToolBar.getVisibility() == View.VISIBLE) {
                    mImageLayoutToolBar.setVisibility(View.GONE);
                } else {
                    mImageLayoutToolBar.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.imagelayout_return:
                mImageLayout.setVisibility(View.GONE);
                break;
            case R.id.imagelayout_delete:
                // The preview list omits only the trailing add cell, so the pager position equals
                // the index in imagesList.
                int index = viewPager.getCurrentItem();// 要删除的图片的索引

                deleteImage(imagesList.get(index).getTag().toString());

                if (imageSize() > 0) {
                    // deleteImage leaves mCurrentIndex at the removed index. Stepping back one
                    // shows the previous image, or the new first image when index 0 was removed.
                    // For example, deleting index 2 of [a, b, c, add] leaves [a, b, add] and shows
                    // b.
                    mCurrentIndex--;
                    if (mCurrentIndex < 0) {
                        mCurrentIndex = 0;
                    }

                    String uri = imagesList.get(mCurrentIndex).getTag().toString();

                    List<String> list = new ArrayList<String>();
                    for (ImageView iv : imagesList) {
                        if (!"0".equals(iv.getTag().toString())) {
                            list.add(iv.getTag().toString());
                        }
                    }

                    // A new adapter is built from the updated paths, since the old one still lists
                    // the deleted path.
                    adapter = new ViewPagerImageAdapter(this, list, null);
                    adapter.flag = 1;
                    viewPager.setAdapter(adapter);

                    mImageLayout.setVisibility(View.VISIBLE);

                    computeCurrentIndex(uri);

                    viewPager.setCurrentItem(mCurrentIndex);

                    mImagePreviewIndex.setText((mCurrentIndex + 1) + "/" + imageSize());
                } else {

                    // With no images left the preview is closed and its adapter dropped.
                    viewPager.setAdapter(null);
                    adapter = null;

                    mImageLayout.setVisibility(View.GONE);
                }
                break;

            default:
                // Only the last view with tag "0" opens the picker; every other cell opens the
                // preview.
                if (v == imagesList.get(imagesList.size() - 1)
                        && "0".equals(v.getTag())) {

                    Intent i = new Intent(this, PickImageActivity.class).putExtra("flag", 1)
                            .putExtra("maxCount", 9 - imagesList.size() + 1);
                    startActivityForResult(i, PickImage);

                } else {

                    // Opens the preview on the tapped image, located by matching its path.
                    String uri = v.getTag().toString();

                    List<String> list = new ArrayList<String>();
                    for (ImageView iv : imagesList) {
                        if (!"0".equals(iv.getTag().toString())) {
                            list.add(iv.getTag().toString());
                        }
                    }

                    adapter = new ViewPagerImageAdapter(this, list, null);
                    adapter.flag = 1;
                    viewPager.setAdapter(adapter);

                    mImageLayout.setVisibility(View.VISIBLE);

                    computeCurrentIndex(uri);

                    viewPager.setCurrentItem(mCurrentIndex);

                    mImagePreviewIndex.setText((mCurrentIndex + 1) + "/" + imageSize());
                }
                break;
        }

    }

    private boolean noPicture() {
        // True when the list holds only the add cell, since the add cell is present whenever fewer
        // than nine images exist.
        return imagesList.size() <= 1;
    }

    private int imageSize() {// 不含add图片
        // Counts real images: the size minus one while the last entry is the add cell, or the full
        // size when nine images leave no add cell.
        return noPicture() ? 0
                : (imagesList.get(imagesList.size() - 1).getTag().equals("0") ? imagesList.size() - 1
                : imagesList.size());
    }

    /**
     * 计算uri对应图片的索引，存入mCurrentIndex
     */
    private void computeCurrentIndex(String uri) {
        // Starts at -1 and increments before each comparison, so it ends at the matching index.
        // With no match it ends at the last index, and duplicate paths resolve to the first match.
        mCurrentIndex = -1;
        for (ImageView imageView : imagesList) {
            mCurrentIndex++;
            if (imageView.getTag().toString().equals(uri)) {// index
                break;
            }
        }

    }

    private void deleteImage(String uri) {
        computeCurrentIndex(uri);
        imagesList.remove(mCurrentIndex);
        // Every cell is removed and re-added because each cell after the removed one moves to a
        // new grid position.
        frameLayoutImgs.removeAllViews();
        // A size of 8 with no add cell means the list was full at nine before this removal, so the
        // add cell comes back.
        if (imagesList.size() == 8
                && !"0".equals(imagesList.get(imagesList.size() - 1).getTag())) {
            imagesList.add(getImageViewWithTag("0"));
        }
        layoutImags();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The picker opens only from the add cell, so the last entry removed here is the
        // placeholder.
        if (requestCode == PickImage && resultCode == RESULT_OK) {
            // The picked paths arrive under "data" and are appended after the existing images.
            String[] strArr = data.getStringArrayExtra("data");
            ImageView rm = imagesList.remove(imagesList.size() - 1);// 移除掉add图片
            frameLayoutImgs.removeView(rm);
            for (String str : strArr) {
                imagesList.add(getImageViewWithTag(str));
            }

            if (imagesList.size() < 9) {
                imagesList.add(getImageViewWithTag("0"));
            }

            int imageNumbers = imagesList.size();
            ViewGroup.LayoutParams lps = frameLayoutImgs.getLayoutParams();
            int divier = (int) (Utils.DENSITY * 8);// 间隔
            int width = (Utils.SWIDTH - divier * 4) / 3;// 每行3张图，4个间隔
            int height = width;
            int rows = getRows(imageNumbers);
            lps.height = rows * (height + divier);
            frameLayoutImgs.setLayoutParams(lps);

            // Views already in the container keep their slots because the only one removed was the
            // last, so only entries from the child count onward are placed. For example, with 2
            // images, 3 children become 2. Three picked paths plus a new add cell make 6 entries,
            // and indices 2 to 5 are added.
            for (int i = frameLayoutImgs.getChildCount(); i < imagesList.size(); i++) {
                addImageView(divier, width, height, i);
            }

        }

    }

    private int getRows(int count) {
        // Ceiling of count / 3, with zero treated as one row; for example, 7 gives 3 and 6 gives
        // 2.
        return count == 0 ? 1 : count % 3 == 0 ? count / 3 : count / 3 + 1;
    }

    private ImageView getImageViewWithTag(String tag) {
        ImageView iv = new ImageView(this);
        iv.setTag(tag);
        return iv;
    }


    private void uploadPictext() {
        // A size of one means only the add cell is present, so there is nothing to send.
        if (imagesList.size() == 1) {// 没有选择图片 那么取消发送
            AtyUtils.showToast(this, getString(R.string._select_aslist_oneimage));
            return;
        }

        final String title = mInput.getText().toString();

        if (TextUtils.isEmpty(title)) {
            AtyUtils.showToast(this, getString(R.string.pictext_description));
            return;
        }

        // Dismissed by handler on either outcome.
        ActivityTool.showLoading(this, R.layout.loading_view);

        Utils.hideInputPanel(this);

        new Thread() {
            @Override
            public void run() {
                List<String> list = uploadImages();
                // Empty only when no image uploaded. A partial list is still submitted, so images
                // that failed are left out of the post.
                if (list.size() <= 0) {
                    // handler is null after onDestroy, so the thread ends without posting to a
                    // destroyed activity.
                    if (handler != null) {
                        handler.obtainMessage(UPLOAD_FAIL, "1").sendToTarget();
                    }
                    return;
                } else {
                    String url = UrlUtils.addPicText(ur.userid, title, list);
                    String result = HttpUtils.httpGetString(url);
                    // Only a response body exactly equal to "true" counts as success; null or any
                    // other text reports failure.
                    if (result == null || !"true".equals(result)) {
                        if (handler != null) {
                            handler.sendEmptyMessage(UPLOAD_FAIL);
                        }
                        return;
                    } else {
                        if (handler != null) {
                            handler.sendEmptyMessage(UPLOAD_SUCCESS);
                        }
                    }

                }
            }
        }.start();
    }


    /**
     * 上传图片
     */
    private List<String> uploadImages() {
        List<String> list = new ArrayList<String>();
        FTP ftp = FTP.getFTP();
        try {
            // One connection serves every upload in the loop.
            ftp.openConnect();

            Result rs = null;

            for (ImageView iv : imagesList) {

                // This local tag is the file path and shadows the field. Per-image failures below
                // are logged under the path, while the catch block uses the field.
                String tag = iv.getTag().toString();

                if (!"0".equals(tag)) {
                    Bitmap bmp = BitmapFactory.decodeFile(tag);
                    // Paths that fail to decode are skipped without logging.
                    if (bmp != null) {
                        // Below the 0.1 threshold the original file is sent unchanged; otherwise
                        // it is compressed into tmp.jpg on external storage first.
                        if (NativeUtil.getBitmapSize(bmp) < 0.1f) {// 较小的图片直接上传，否则先压缩
                            rs = ftp.uploading(new File(tag), "/imgserver/userupload");
                        } else {
                            String newFile = Environment.getExternalStorageDirectory().getPath()
                                    + "/tmp.jpg";
                            // Every compressed image reuses the same tmp.jpg. This works because
                            // uploads run one after another and the file is deleted after each.
                            NativeUtil.compressBitmap(bmp, newFile, true);
                            NativeUtil.recycleBitmap(bmp);
                            File tmp = new File(newFile);// 临时文件
                            rs = ftp.uploading(new File(newFile), "/imgserver/userupload");
                            tmp.delete();
                        }

                        // Remote URLs are collected in grid order, for successful uploads only.
                        if (rs != null && rs.isSucceed()) {
                            String remoteUrl = ftp.getRemoteUrl(rs.getRemoteName());
                            list.add(remoteUrl);
                        } else {
                            Utils.log(tag, "uploadImages:Fail");
                        }
                    }
                }

            }
            ftp.closeConnect();
        } catch (IOException e) {
            // An IOException ends the loop, and the URLs collected so far are returned.
            Utils.log(tag, e + "");
        }

        return list;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the reference makes the upload thread's null checks skip posting once the
        // activity is gone.
        handler = null;// 防止内存泄漏
    }

}
