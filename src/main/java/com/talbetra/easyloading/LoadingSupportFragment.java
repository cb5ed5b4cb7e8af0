/*
 * Wraps a subclass's layout in a FrameLayout, so overlays added later as children of that frame
 * stack over the content.
 */
package com.talbetra.easyloading;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A fragment whose view is a frame holding contentViewLayoutId(), so FragmentV4Tool can lay its
 * loading and empty views over the content. onViewCreated gets that frame.
 */
public abstract class LoadingSupportFragment extends Fragment {

    protected abstract int contentViewLayoutId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        // Passing true attaches the inflated layout to the frame; the view returned to the
        // fragment is the frame, not the layout's root.
        inflater.inflate(contentViewLayoutId(), frame, true);
        return frame;
    }
}
