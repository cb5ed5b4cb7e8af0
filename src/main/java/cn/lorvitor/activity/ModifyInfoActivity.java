/*
 * Lets the signed-in user edit their display name, self introduction, head picture and background
 * picture, then sends the changes to the server. Picking an image goes through PickImageActivity
 * and then a crop activity. The crop output path is kept in tmp until the crop result returns,
 * then moves to cropHeadPath or cropBackgroundPath. Saving runs on a background thread:
 * uploadImage sends any cropped files over FTP and stores their remote URLs, then updateUser posts
 * every field, using the current User value for anything left blank. Results reach the UI thread
 * through handler, which onDestroy clears so late callbacks are dropped.
 */
package cn.lorvitor.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.lorvitor.R;
import cn.lorvitor.app.User;
import cn.lorvitor.app.Utils;
import cn.lorvitor.https.OnHttpError;
import cn.lorvitor.https.UrlUtils;
import cn.lorvitor.wxapi.WXEntryActivity;

import com.talbetra.AtyUtils;
import com.talbetra.HttpUtils;
import com.talbetra.easyloading.ActivityTool;
import com.facebook.drawee.view.SimpleDraweeView;
import com.ftp.FTP;
import com.ftp.Result;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ModifyInfoActivity extends Activity implements View.OnClickListener, OnHttpError {

    /**
     * Created in onCreate and set to null in onDestroy. Each UI callback from the worker thread
     * checks it before posting, so nothing is posted once the activity is destroyed.
     */
    private Handler handler;
    private User mUser;

    private View mSave;
    private SimpleDraweeView mUserHead;
    private SimpleDraweeView mUserBackground;
    private EditText mUserName;
    private EditText mUserIntro;

    /**
     * Local files of images cropped on this screen. An empty path means that picture was not
     * changed, and save() uses this when deciding whether anything was edited.
     */
    private String cropHeadPath;
    private String cropBackgroundPath;
    
    /**
     * URLs returned by the FTP upload. Null means nothing was uploaded for that picture, so the
     * existing User URL is sent instead.
     */
    private String remoteHead;
    private String remoteBackground;
    
    /**
     * Output path handed to the crop activity. It is held from the pick result until the crop
     * result, then copied to the matching crop path and cleared.
     */
    private String tmp;

    final String tag = "ModifyInfoActivity";

    /**
     * Request codes for the crop step. The pick step uses the clicked view ids as request codes,
     * and onActivityResult tells the four cases apart by code alone, so these values must differ
     * from those ids.
     */
    final int CROP_HEAD = 10;
    final int CROP_BACKGROUND = 11;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Read before setupView, which fills the hints and images from this user.
        mUser = User.getUser();

        setContentView(R.layout.aty_edituser);
        initView();
        addListeners();
        setupView();

        handler = new Handler();
    }

    private void initView() {
        mSave = findViewById(R.id.send);
        mUserHead = (SimpleDraweeView) findViewById(R.id.user_head);
        mUserBackground = (SimpleDraweeView) findViewById(R.id.users_background);
        mUserName = (EditText) findViewById(R.id.user_name);
        mUserIntro = (EditText) findViewById(R.id.user_intro);
    }

    private void addListeners() {
        mSave.setOnClickListener(this);
        mUserHead.setOnClickListener(this);
        findViewById(R.id.titlebar_return).setOnClickListener(this);
        findViewById(R.id.edit_users_background).setOnClickListener(this);
    }

    private void setupView() {
        mSave.setEnabled(true);
        // Each picture is loaded only when its stored URL is non-empty; otherwise the layout's
        // default image stays.
        if (!TextUtils.isEmpty(mUser.headPic)) {
            mUserHead.setImageURI(Uri.parse(mUser.headPic));
        }

        if (!TextUtils.isEmpty(mUser.users_bg)) {
            mUserBackground.setImageURI(Uri.parse(mUser.users_bg));
        }

        View layout = findViewById(R.id.users_background_layout);
        ViewGroup.LayoutParams lps = layout.getLayoutParams();
        // Gives the background box a 16:9 shape across the screen width minus 12dp. If dip2px(12)
        // returns 36, a 1080px screen gives (1080-36)*9/16 = 587 after integer division.
        lps.height = (Utils.SWIDTH - Utils.dip2px(12)) * 9 / 16;
        layout.setLayoutParams(lps);

        // Current values are shown as hints, not text, so an untouched field reads as empty and
        // save() treats it as unchanged.
        mUserName.setHint(mUser.getUsername());
        // Concatenation turns selfIntro into a String, so a null value shows as the text null
        // instead of throwing.
        mUserIntro.setHint("" + mUser.selfIntro);
    }

    @Override
    protected void onResume() {
        super.onResume();
        
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.titlebar_return:
            finish();
            break;
        case R.id.send:
            save();
            break;
        case R.id.user_head: {
            // Both pickers ask for a single image. The request code is the clicked view id, which
            // onActivityResult uses to choose the crop shape.
            Intent i = new Intent(this, PickImageActivity.class).putExtra("maxCount", 1).putExtra("flag", 1);
            startActivityForResult(i, R.id.user_head);
            break;
        }
        case R.id.edit_users_background: {
            Intent i = new Intent(this, PickImageActivity.class).putExtra("maxCount", 1).putExtra("flag", 1);
            startActivityForResult(i, R.id.edit_users_background);
            break;
        }
        default:
            break;
        }
    }

    private void save() {
        final String name = mUserName.getText().toString();
        final String intro = mUserIntro.getText().toString();

        // Nothing is sent when all four inputs are untouched, because blank inputs mean keep the
        // current value.
        if (TextUtils.isEmpty(name) && TextUtils.isEmpty(intro) && TextUtils.isEmpty(cropHeadPath) && TextUtils.isEmpty(cropBackgroundPath)) {
            AtyUtils.showToast(this, "您没有更改任何信息.");
        } else {
            Utils.hideInputPanel(this);
            ActivityTool.showLoading(this, R.layout.loading_view);
            // FTP and HTTP run off the main thread; every UI change comes back through handler.
            new Thread() {
                public void run() {
                    // On false, uploadImage has already dismissed the loading view and shown its
                    // own toast, so this thread simply ends.
                    final boolean rs = uploadImage();
                    if (rs) {
                        // urls[0] is the endpoint and urls[1] the POST body, as passed to
                        // httpPostString and joined in the log below.
                        String[] urls = UrlUtils.updateUser(mUser.userid, mUser.email + "",remoteHead == null ? mUser.headPic:remoteHead, 
                                remoteBackground == null ? mUser.users_bg : remoteBackground, TextUtils.isEmpty(name) ? mUser.getUsername() :  name,
                                        TextUtils.isEmpty(intro) ? mUser.selfIntro + "" : intro);
                        String result = HttpUtils.httpPostString(urls[0], urls[1]);
                        if (result != null) {
                            Utils.log(tag, result);
                            try {
                                // Any parse error falls through to updateFail. Success is still
                                // reported when parseUserJson returns null; only the stored user
                                // is left unchanged.
                                JSONObject obj = new JSONObject(result).getJSONObject("usersVO");
                                User ur = WXEntryActivity.parseUserJson(obj);
                                if(ur != null) {
                                    User.saveUser(ur);
                                }
                                updateSuccess();
                                return;
                            } catch (Exception e) {}
                        }
                        updateFail();
                        // Logs the request as a query string for debugging.
                        Utils.log(tag, urls[0] + "?" + urls[1]);
                    }
                }
            }.start();
        }
    }

    private void updateSuccess() {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ActivityTool.dismiss(ModifyInfoActivity.this);
                    AtyUtils.showToast(ModifyInfoActivity.this, "更新成功");
                    // RESULT_OK tells the calling screen that the profile changed.
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            });
        }
    }

    private void updateFail() {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ActivityTool.dismiss(ModifyInfoActivity.this);
                    AtyUtils.showToast(ModifyInfoActivity.this, "更新失败,稍后再试.");
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Pick results start a crop, and crop results store and show the finished file. data is
        // read only when resultCode is RESULT_OK.
        if (requestCode == R.id.edit_users_background && resultCode == Activity.RESULT_OK) {
            String[] datas = data.getStringArrayExtra("data");
            if (datas != null && datas.length >= 1) {
                String path = datas[0];
                tmp = getTmpPath();
                // The background is cropped 16:9 at screen width; a width of 1080 gives 1080x607
                // after integer division.
                startCrop(path, 16, 9, Utils.SWIDTH, Utils.SWIDTH * 9 / 16, tmp, CROP_BACKGROUND);
            }
        } else if (requestCode == R.id.user_head && resultCode == Activity.RESULT_OK) {
            String[] datas = data.getStringArrayExtra("data");
            if (datas != null && datas.length >= 1) {
                String path = datas[0];
                tmp = getTmpPath();
                // The head is cropped to a 240x240 square.
                startCrop(path, 1, 1, 240, 240, tmp, CROP_HEAD);
            }
        } else if (requestCode == CROP_BACKGROUND && resultCode == Activity.RESULT_OK) {
            cropBackgroundPath = tmp;
            Uri u = Uri.parse("file://" + cropBackgroundPath);
            mUserBackground.setImageURI(u);
            tmp = null;
        } else if (requestCode == CROP_HEAD && resultCode == Activity.RESULT_OK) {
            cropHeadPath = tmp;
            mUserHead.setImageURI(Uri.parse("file://" + cropHeadPath));
            // Decoded only to log the cropped size.
            Bitmap bmp = BitmapFactory.decodeFile(cropHeadPath);
            // null when the crop app wrote no readable picture.
            if (bmp != null) {
                Utils.log(tag, bmp.getWidth() + "-" + bmp.getHeight());
            }
            tmp = null;
        }
    }

    private void startCrop(String path, int aspectX, int aspectY, int width, int height, String returnPath, int requestCode) {
        // The extras ask for a fixed aspect ratio and output size.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(Uri.fromFile(new File(path)), "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", aspectX);
        intent.putExtra("aspectY", aspectY);
        intent.putExtra("outputX", width);
        intent.putExtra("outputY", height);
        intent.putExtra("scale", false);
        // The crop is written to returnPath. With return-data false, onActivityResult reads the
        // picture from tmp, not from the returned Intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(returnPath)));
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString()); // 返回格式
        intent.putExtra("noFaceDetection", true); // no face detection
        startActivityForResult(intent, requestCode);
    }

    private String getTmpPath() {
        // Files go in a folder on external storage, which is created on first use.
        String dir = Environment.getExternalStorageDirectory().getPath() + "/aidou/";
        File f = new File(dir);
        if (!f.exists()) {
            f.mkdirs();
        }
        // The name uses whole seconds since the epoch, so two picks within the same second reuse
        // one file name.
        return dir + System.currentTimeMillis() / 1000 + ".jpg";
    }

    private boolean checkEmail(String email) {
        String pattern = "\\w+@(\\w+.)+[a-z]{2,3}";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(email);
        // find() succeeds if the pattern matches anywhere in the text, not only when the whole
        // string matches.
        return m.find();
    }

    protected boolean checkString(String text) {
        if (text != null) {
            int length = text.length();

            // Accepts 6 to 16 characters. \w would allow underscores, so contains rejects them
            // first, leaving letters and digits: abc123 passes and abc_123 fails.
            if (length >= 6 && length <= 16 && !text.contains("_")) {
                String pat = "^\\w+$";
                Pattern p = Pattern.compile(pat);
                Matcher m = p.matcher(text);
                return m.find();
            }
        }

        return false;
    }

    @Override
    public void onGetError(String message) {
        // Errors are only logged; no message is shown to the user.
        Utils.log(tag, "onGetError:" + message);
    }
    
    /**
     * Returns true only after every chosen image has been uploaded or skipped; on a failed upload
     * or an IOException it has already shown the failure toast. A path that does not decode as a
     * bitmap is skipped, so its remote URL stays null and the old picture is kept.
     */
    private boolean uploadImage() {
        boolean uploaded = false;
        FTP ftp = FTP.getFTP();
        try {
            ftp.openConnect();
            if(!TextUtils.isEmpty(cropHeadPath)) {
                Bitmap bmp = BitmapFactory.decodeFile(cropHeadPath);
                if(bmp != null) {
                    // Both pictures go to the same remote folder. The remote name in Result is
                    // turned into the stored URL by getRemoteUrl.
                    Result rs = ftp.uploading(new File(cropHeadPath), "/imgserver/userupload");
                    if (rs != null && rs.isSucceed()) {
                        remoteHead = ftp.getRemoteUrl(rs.getRemoteName());
                    } else {
                        uploadImageFail();
                        return uploaded;
                    }
                }
            }
            
            if(!TextUtils.isEmpty(cropBackgroundPath)) {
                Bitmap bmp = BitmapFactory.decodeFile(cropBackgroundPath);
                if(bmp != null) {
                    Result rs = ftp.uploading(new File(cropBackgroundPath), "/imgserver/userupload");
                    if (rs != null && rs.isSucceed()) {
                        remoteBackground = ftp.getRemoteUrl(rs.getRemoteName());
                    } else {
                        uploadImageFail();
                        return uploaded;
                    }
                }
            }
            
            // Reached only after both pictures have been handled.
            ftp.closeConnect();
            uploaded = true;
        } catch (IOException e) {
            Utils.log(tag, e + "");
            uploadImageFail();
        }
        return uploaded;
    }
    
    private void uploadImageFail() {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ActivityTool.dismiss(ModifyInfoActivity.this);
                    AtyUtils.showToast(ModifyInfoActivity.this, "图片上传失败,稍后再试.");
                }
            });
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Workers check handler before posting, so a save that finishes after destroy shows
        // nothing.
        handler = null;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch that no child view handles also closes the keyboard.
        Utils.hideInputPanel(this);
        return super.onTouchEvent(event);
    }
}
