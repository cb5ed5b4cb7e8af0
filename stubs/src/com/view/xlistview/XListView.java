package com.view.xlistview;

import android.content.Context;
import android.util.AttributeSet;

import org.pulllistview.PullListView;

/**
 * Stand-in for the XListView library's XListView: the same pull-to-refresh / load-more list as
 * the PullListView stand-in, under XListView's names.
 */
public class XListView extends PullListView {

    public interface IXListViewListener extends IListViewListener {
    }

    public XListView(Context context) {
        super(context);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setXListViewListener(IXListViewListener listener) {
        setListViewListener(listener);
    }

    /** Stops loading more until a later stopLoadMore(false) (after a refresh) allows it again. */
    public void lockState() {
        stopLoadMore(true);
    }
}
