/*
 * Hosts a ScrollWebView built in code and loads the URL given through setUrl. The load happens at
 * once if the view exists, or otherwise at the next onResume. A link to the list page finishes the
 * host activity instead of opening. Each scroll checks whether the view has reached the end of its
 * content, and bottomReached reports that flag.
 */
package cn.lorvitor.fragment.pictext;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.lorvitor.view.ScrollWebView;

public class PictextTypeWebFragment extends Fragment implements ScrollWebView.ScrollInterface {

	private ScrollWebView webview;

	private String url;
	/**
	 * 0 means the current url has not been handed to the web view yet, and 1 means it has.
	 */
	private int urlLoaded = 0;
	private boolean reachBottom = false;
	
	private final String listUrl = "http://m.pictext.example/tuwen/list.jsp";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		webview = new ScrollWebView(getActivity());
		webview.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true consumes the navigation; for every other url the view loads it
				// itself and returns false.
				if (listUrl.equals(url)) {
					getActivity().finish();
					return true;
				}else {
					view.loadUrl(url);
					return false;
				}
			}
		});
		webview.setOnCustomScrollChangeListener(this);
		return webview;
	}


	public void setUrl(String url) {
		this.url = url;
		this.urlLoaded = 0;
		// Before onCreateView runs, the web view is null, so the load waits for onResume.
		if (null != webview) {
			webview.loadUrl(url);
			urlLoaded = 1;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (0 == urlLoaded && !TextUtils.isEmpty(url)) {
			webview.loadUrl(url);
			urlLoaded = 1;
		}
	}

	public WebView getWebView() {
		return webview;
	}

	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
		// Content height times scale gives the rendered height in pixels; with content 1000 and
		// scale 1.5 that is 1500, and a view 800 high scrolled to 700 also gives 1500, which
		// counts as the bottom, within 5 px.
		float webViewContentHeight = getWebView().getContentHeight()
				* getWebView().getScale();
		float webViewCurrentHeight = (getWebView().getHeight() + getWebView()
				.getScrollY());
		if ((Math.abs(webViewContentHeight - webViewCurrentHeight) <= 5)) {
			reachBottom = true;
		} else {
			reachBottom = false;
		}
	}

	public boolean bottomReached() {
		return reachBottom;
	}
}
