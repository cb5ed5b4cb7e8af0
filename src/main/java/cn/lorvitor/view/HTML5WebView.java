/*
 * Builds its whole screen in code around itself: a vertical layout with a title bar above this
 * WebView, and a black full-screen container stacked over that layout in a FrameLayout. When a
 * page asks to show a custom view, the chrome client moves it into the container and hides the
 * main layout. hideCustomView reverses this and tells the page through the saved callback. Both
 * paths, and inCustomView, read mCustomView, so a back press can check inCustomView and call
 * hideCustomView first.
 */
package cn.lorvitor.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorvitor.R;
import cn.lorvitor.app.Utils;

/**
 * A WebView inside its own screen (getLayout()): a title bar with a return button
 * (R.id.titlebar_return) and a share button (R.id.share) above the page. A page's full-screen
 * video (custom view) covers the whole screen until hideCustomView() or its own exit.
 */
public class HTML5WebView extends WebView {

    private FrameLayout mLayout;
    private LinearLayout mMain;
    private FrameLayout mCustomViewContainer;
    private View mCustomView;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;

    public HTML5WebView(Context context) {
        super(context);
        // 46 dp is both the bar height and the side of each square button.
        int h = Utils.dip2px(46);
        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(getResources().getColor(R.color.themecolor));
        ImageButton back = new ImageButton(context);
        // Ids are set so the owning activity can find the buttons with findViewById and attach its
        // own listeners; this view sets none.
        back.setId(R.id.titlebar_return);
        back.setBackgroundDrawable(null);
        ImageButton share = new ImageButton(context);
        share.setId(R.id.share);
        share.setBackgroundDrawable(null);
        bar.addView(back, new LinearLayout.LayoutParams(h, h));
        // The word beside the button, which WebViewActivity shows as a close button.
        TextView word = new TextView(context);
        word.setText("关闭");
        word.setTextColor(Color.WHITE);
        bar.addView(word);
        // An empty view with zero width and weight 1 takes all the space left over, pushing the
        // share button to the right end.
        bar.addView(new View(context), new LinearLayout.LayoutParams(0, h, 1f));
        bar.addView(share, new LinearLayout.LayoutParams(h, h));

        mMain = new LinearLayout(context);
        mMain.setOrientation(LinearLayout.VERTICAL);
        mMain.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h));
        // Height 0 with weight 1 lets the page fill whatever height the bar leaves.
        mMain.addView(this, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        mCustomViewContainer = new FrameLayout(context);
        mCustomViewContainer.setBackgroundColor(Color.BLACK);
        // Starts hidden and becomes visible only while a custom view is shown.
        mCustomViewContainer.setVisibility(View.GONE);

        mLayout = new FrameLayout(context);
        mLayout.addView(mMain);
        // Added last so it draws above mMain.
        mLayout.addView(mCustomViewContainer);

        WebSettings s = getSettings();
        s.setDomStorageEnabled(true);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        // A plain WebViewClient keeps link loads inside this view instead of handing them to
        // another app.
        setWebViewClient(new WebViewClient());
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                if (mCustomView != null) {
                    // A second request while one custom view is already shown is refused at once
                    // by telling the page it was hidden.
                    callback.onCustomViewHidden();
                    return;
                }
                mCustomView = view;
                mCustomViewCallback = callback;
                mCustomViewContainer.addView(view);
                mCustomViewContainer.setVisibility(View.VISIBLE);
                // mMain is hidden, not removed, so the page keeps its state underneath.
                mMain.setVisibility(View.GONE);
            }

            @Override
            public void onHideCustomView() {
                // Goes through the same method as an explicit call, so the state is reset in one
                // place.
                hideCustomView();
            }
        });
    }

    /**
     * The screen to give to setContentView.
     */
    public View getLayout() {
        // The WebView's own parent is mMain, so this layout, not the WebView, is the view to add
        // to the window.
        return mLayout;
    }

    public boolean inCustomView() {
        return mCustomView != null;
    }

    public void hideCustomView() {
        if (mCustomView == null)
            return;
        mCustomViewContainer.removeView(mCustomView);
        mCustomViewContainer.setVisibility(View.GONE);
        mMain.setVisibility(View.VISIBLE);
        // Cleared before the callback, so if the page then triggers onHideCustomView again,
        // hideCustomView finds nothing to hide and returns at once.
        mCustomView = null;
        if (mCustomViewCallback != null)
            mCustomViewCallback.onCustomViewHidden();
        mCustomViewCallback = null;
    }
}
