/*
 * Hosts two creation screens in a swipeable pager with a tab strip: a talk form at page 0 and a
 * vote form at page 1. It then shows the outcome of a create request in a dialog through
 * showNewInteractoinResult. On failure the dialog can resubmit by calling back into the matching
 * fragment held in the fields. On success it can open the detail screen, and it always finishes
 * this activity with RESULT_OK.
 */
package cn.lorvitor.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.lorvitor.R;
import cn.lorvitor.activity.superactivity.SuperTitle2CenterToolbarActivity;
import cn.lorvitor.adapter.ViewPagerFragmentAdapter;
import cn.lorvitor.app.Utils;
import cn.lorvitor.interaction.entity.InteractionTopic;
import cn.lorvitor.interaction.entity.InteractionVotes;
import cn.lorvitor.interaction.fragment.CreateTalkFragment;
import cn.lorvitor.interaction.fragment.CreateVoteFragment;
import cn.lorvitor.view.PagerSlidingTabStrip;

import com.talbetra.easydialog.EasyDialog;

import java.util.ArrayList;
import java.util.List;

public class AddInteractionActivity extends SuperTitle2CenterToolbarActivity implements
        RadioGroup.OnCheckedChangeListener {

    private PagerSlidingTabStrip tabStrip;

    private ViewPager viewPager;
    /**
     * Insertion order fixes the page index, talk 0 and vote 1, which onCheckedChanged and the flag
     * in showNewInteractoinResult both rely on.
     */
    private List<Fragment> list;
    private ViewPagerFragmentAdapter adapter;
    /**
     * Kept as fields so the result dialog's retry button calls the same fragment instances shown
     * in the pager, with their entered data.
     */
    private CreateTalkFragment talkFragment;
    private CreateVoteFragment voteFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_addinteraction);
        setTitle(getString(R.string._addinteraction));
        initView();
    }

    private void initView() {
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        list = new ArrayList<Fragment>();
        talkFragment = new CreateTalkFragment();
        voteFragment = new CreateVoteFragment();
        list.add(talkFragment);
        list.add(voteFragment);

        adapter = new ViewPagerFragmentAdapter(getSupportFragmentManager(), list);
        viewPager.setAdapter(adapter);

        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabstrip);
        tabStrip.setShouldExpand(true);
        tabStrip.setTextSize(14);
        tabStrip.setIndicatorColorResource(R.color.themecolor);
        tabStrip.setUnderlineHeight(1);
        // Converts 2 dp to pixels, rounded to nearest: with DENSITY 3.0 that is (int) 6.5 = 6 px.
        // The tab padding below truncates instead, so 40 dp at 2.75 gives 110.
        tabStrip.setIndicatorHeight((int) (2 * Utils.DENSITY + 0.5));
        tabStrip.setTextColor(Color.BLACK);
        tabStrip.setSelectedTextColorResource(R.color.themecolor);
        tabStrip.setViewPager(viewPager);
        tabStrip.setTabPaddingLeftRight((int) (40 * Utils.DENSITY));

    }

    /**
     * Maps the two radio buttons to pages 0 and 1 and skips setCurrentItem when that page is
     * already shown; any other id is ignored.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.radioButton1:
                if (viewPager.getCurrentItem() != 0) {
                    viewPager.setCurrentItem(0);
                }
                break;
            case R.id.radioButton2:
                if (viewPager.getCurrentItem() != 1) {
                    viewPager.setCurrentItem(1);
                }
                break;

            default:
                break;
        }
    }

    /**
     * 显示新建结果
     */
    public void showNewInteractoinResult(final boolean result, final int flag, final Object object) {

        // Both dialog buttons share one listener, and result decides their labels and actions.
        // Flag 0 selects the talk branch and any other value selects the vote branch. When result
        // is true and the detail button is used, object must be an InteractionTopic for flag 0 or
        // an InteractionVotes otherwise, or the cast throws.
        final EasyDialog dialog = new EasyDialog(AddInteractionActivity.this);
        dialog.setContentView(R.layout.new_interactoin_result).show();
        View view = dialog.getContentView();
        view.setBackgroundDrawable(Utils.getGradientDrawable(Color.WHITE, 10));
        TextView tvResult = (TextView) view.findViewById(R.id.newInteractionResult);
        tvResult.setText(result ? R.string._new_interaction_success : R.string._new_interaction_fail);
        Drawable left = getResultDrawable(result ? R.drawable.new_success : R.drawable.new_fail);
        tvResult.setCompoundDrawablesWithIntrinsicBounds(left, null, null, null);

        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Dismissed first on every click, so on failure the return button only closes the
                // dialog and leaves the form as it was for editing.
                dialog.dismiss();
                if (!result) {

                    // Only the retry button resubmits, through the fragment that matches flag.
                    switch (v.getId()) {
                        case R.id.menu_:// 重试
                            if (flag == 0) {// 文章
                                talkFragment.newTalk();
                            } else {
                                voteFragment.newVote();
                            }
                            break;
                    }

                } else {
                    // On success either button finishes with RESULT_OK. Only the detail button
                    // puts the created item in this result intent under "data" and launches the
                    // detail screen with it under "DATA". The return button sends an empty intent.
                    Intent data = new Intent();
                    switch (v.getId()) {
                        case R.id.menu_:// 查看详情
                            if (flag == 0) {// 文章
                                InteractionTopic topic = (InteractionTopic) object;
                                data.putExtra("data", topic);
                                Intent i = new Intent(AddInteractionActivity.this,
                                        InteractionDetailActivity.class);
                                i.putExtra("DATA", topic);
                                startActivity(i);

                            } else {// 投票
                                InteractionVotes votes = (InteractionVotes) object;
                                data.putExtra("data", votes);
                                Intent i = new Intent(AddInteractionActivity.this,
                                        InteractionDetailActivity.class);
                                i.putExtra("DATA", votes);
                                startActivity(i);
                            }
                            break;
                    }

                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        };

        TextView return_ = (TextView) view.findViewById(R.id.return_);
        return_.setText(result ? R.string._return_list : R.string._return_modify);
        return_.setOnClickListener(listener);

        TextView menu_ = (TextView) view.findViewById(R.id.menu_);
        menu_.setText(result ? R.string._look_detail : R.string._retry);
        menu_.setTextColor(result ? getResources().getColor(
                R.color.newInteractionSucc) : getResources().getColor(R.color.newInteractionRetry));
        menu_.setOnClickListener(listener);

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Hides the soft keyboard on every touch anywhere in the window before normal dispatch, so
        // tapping outside the form fields closes it.
        Utils.hideInputPanel(this);
        return super.dispatchTouchEvent(ev);
    }


    /**
     * The cast requires resid to resolve to a bitmap drawable; any other drawable type throws
     * ClassCastException.
     */
    private BitmapDrawable getResultDrawable(int resid) {
        return (BitmapDrawable) getResources().getDrawable(resid);
    }

}
