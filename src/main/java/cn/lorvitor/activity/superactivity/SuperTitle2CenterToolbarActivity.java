/*
 * Wires a toolbar found in the subclass's layout after each setContentView, so a subclass only
 * sets its layout and title. The action bar's own title is hidden and every title change is copied
 * into the centred TextView instead. A tap on the return view reaches onClick, which finishes the
 * screen.
 */
package cn.lorvitor.activity.superactivity;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import cn.lorvitor.R;

/**
 * Base of the screens with a toolbar whose title sits in the centre (R.id.toolBar_title) and a
 * return button (R.id.toolBar_return). The subclass's layout holds R.id.toolBar; it is taken up
 * right after setContentView.
 */
public class SuperTitle2CenterToolbarActivity extends AppCompatActivity implements
        View.OnClickListener {

    protected Toolbar mToolbar;
    private TextView mTitleView;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Runs after the layout is attached, because findViewById finds nothing before that.
        initToolbar();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        initToolbar();
    }

    private void initToolbar() {
        mToolbar = (Toolbar) findViewById(R.id.toolBar);
        // A layout without R.id.toolBar keeps the normal action bar, and mTitleView stays null, so
        // onTitleChanged then does only the default work.
        if (mToolbar == null)
            return;
        setSupportActionBar(mToolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null)
            ab.setDisplayShowTitleEnabled(false);
        View back = mToolbar.findViewById(R.id.toolBar_return);
        if (back != null)
            back.setOnClickListener(this);
        // Stays null when the toolbar has no such view; onTitleChanged checks for that.
        mTitleView = (TextView) mToolbar.findViewById(R.id.toolBar_title);
    }

    /**
     * setTitle(int) and setTitle(CharSequence) both end here.
     */
    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (mTitleView != null)
            mTitleView.setText(title);
    }

    /**
     * The return button finishes; subclasses add their own buttons and call super.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.toolBar_return)
            finish();
    }
}
