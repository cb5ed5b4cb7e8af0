/*
 * Shows the page named by the "url" extra in a full-screen HTML5WebView with JavaScript and
 * plugins on, and keeps the screen awake. Without a URL the activity finishes at once and no web
 * view is created. Pause, resume and stop are forwarded to the web view. When the activity is
 * recreated, the saved state is restored instead of loading the page again. The back key first
 * closes a custom view before normal back handling.
 */
package cn.lorvitor.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.ImageButton;
import android.widget.ImageView;

import cn.lorvitor.R;
import cn.lorvitor.app.Utils;
import cn.lorvitor.view.HTML5WebView;

public class WebViewActivity extends Activity implements  View.OnClickListener {

	private String url = "";
    private HTML5WebView h5webview;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = getIntent().getStringExtra("url");
        if(url != null && !"".equals(url)) {
        	Utils.log("WebViewActivity",url);
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            h5webview = new HTML5WebView(this);
            setContentView(h5webview.getLayout());
            h5webview.getSettings().setJavaScriptEnabled(true);
            h5webview.getSettings().setPluginState(WebSettings.PluginState.ON);
            
            // A non-null bundle means recreation, so the page history saved in onSaveInstanceState
            // is restored instead of loading the URL again.
            if (savedInstanceState != null)
                h5webview.restoreState(savedInstanceState);
            else
                h5webview.loadUrl(url);
            
            // The shared title bar's share button gets the listener but stays hidden; only the
            // return button acts, and it finishes the activity.
            findViewById(R.id.share).setOnClickListener(this);
            findViewById(R.id.share).setVisibility(View.INVISIBLE);
            ImageButton btn = (ImageButton)findViewById(R.id.titlebar_return);
            btn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            btn.setImageResource(R.drawable.close);
            btn.setOnClickListener(this);
        } else {
        	finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        h5webview.saveState(outState);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // The null checks cover the no-URL path, where the web view was never created.
        if (h5webview != null)
            h5webview.onResume();
    }

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.titlebar_return:
			this.finish();
			break;
		}
	}

    @Override
    protected void onStop() {
        super.onStop();
        if (h5webview != null)
            h5webview.stopLoading();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (h5webview != null)
            h5webview.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.h5webview = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first leaves a custom view if one is showing and consumes the key; otherwise the
        // default back handling applies.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (h5webview.inCustomView()) {
                h5webview.hideCustomView();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    
}
