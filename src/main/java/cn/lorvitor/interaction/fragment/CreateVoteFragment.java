/*
 * Builds a vote-creation form with a title, a description, an end-time label, a two-column grid of
 * option boxes and a related-content picker, then posts the vote to the server. addVoteItems
 * rebuilds the grid from voteItems and always adds one blank box at the end. A layout-change
 * listener on the grid reads the boxes back through onInputBoardHided, which drops empty entries
 * and asks for a rebuild when a gap appears or the last box is filled. Related videos come back as
 * JSON from RelatedContentActivity and supply both the labels and the ids sent with the vote.
 * onCreate must run before onViewCreated, because the date format and lists it creates are used
 * there.
 */
package cn.lorvitor.interaction.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorvitor.R;
import cn.lorvitor.activity.AddInteractionActivity;
import cn.lorvitor.activity.RelatedContentActivity;
import cn.lorvitor.app.DBApplication;
import cn.lorvitor.app.User;
import cn.lorvitor.app.Utils;
import cn.lorvitor.entity.VideoItem;
import cn.lorvitor.https.UrlUtils;
import cn.lorvitor.interaction.entity.InteractionVotes;

import com.talbetra.AtyUtils;
import com.talbetra.callback.Http2UIObjectCallback;
import com.talbetra.easyloading.FragmentV4Tool;
import com.talbetra.easyloading.LoadingSupportFragment;
import com.talbetra.request.HttpClient;
import com.talbetra.request.HttpParams;
import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The request callbacks cast getActivity() to AddInteractionActivity, so this fragment only works
 * inside that activity.
 */
public class CreateVoteFragment extends LoadingSupportFragment implements View.OnClickListener{

    private EditText mTitle;

    private EditText mSubTitle;

    private TextView mTimePicker;

    /**
     * Holds the option boxes, which are placed by top margin and gravity. Its own layout params
     * are cast to LinearLayout.LayoutParams, so its parent must be a LinearLayout.
     */
    private FrameLayout frameVotes;

    @Override
    protected int contentViewLayoutId() {
        return R.layout.fragment_new_vote;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        mTitle = (EditText) view.findViewById(R.id.title);
        mSubTitle = (EditText) view.findViewById(R.id.description);
        mTimePicker = (TextView) view.findViewById(R.id.timePicker);
        mTimePicker.setOnClickListener(this);
        // format is created in onCreate, so it is ready here, and the end-time label starts at the
        // current moment.
        mTimePicker.setText(format.format(new Date()));
        frameVotes = (FrameLayout) view.findViewById(R.id.frameVotes);
        mRelation = (TextView) view.findViewById(R.id.addRelatedContent);
        mRelation.setOnClickListener(this);
        mShowDetail = (TextView) view.findViewById(R.id.showDetail);

        final ViewTreeObserver observer= frameVotes.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // While the container still has zero width, every layout pass rebuilds the boxes.
                // Once a width is known, the listener removes itself, and that pass rebuilds once
                // more with the real width.
                if(frameVotes.getWidth() > 0) {
                    ViewTreeObserver obs = frameVotes.getViewTreeObserver();
                    obs.removeGlobalOnLayoutListener(this);
                }
                addVoteItems();
            }
        });
        mSend = (Button) view.findViewById(R.id.send);
        mSend.setOnClickListener(this);
    }

    private TextView mShowDetail;

    private TextView mRelation;

    private Button mSend;

    /**
     * Used both as the log tag and as the request tag, so onDestroy can cancel the vote request by
     * this value.
     */
    final String tag = "CreateVoteFragment";
    /**
     * Request code that onActivityResult matches to pick up the related-content selection.
     */
    private final int AddRelatedContent = 10;

    private List<VideoItem> mRelatedVideos;

    private SimpleDateFormat format;

    /**
     * Holds only non-empty option texts in display order; the grid shows these plus one trailing
     * blank box.
     */
    private List<String> voteItems;

    public CreateVoteFragment() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        format = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
        mRelatedVideos = new ArrayList<>();
        voteItems = new ArrayList<>();
    }

    /**
     * Created along with the fragment; resetInputItems posts rebuilds through it.
     */
    private Handler handler = new Handler();

    /**
     * Lays out voteItems.size()+1 boxes, two per row, left then right. For three options, box 0 is
     * top-left, box 1 top-right, box 2 left on the second row and box 3 right on the second row,
     * and the last box is blank with the hint.
     */
    private void addVoteItems() {
        frameVotes.removeAllViews();
        int size = voteItems.size();
        size++;
        LinearLayout.LayoutParams lps = (LinearLayout.LayoutParams)frameVotes.getLayoutParams();
        int rowHeight = Utils.dip2px(48);
        int tvHeight = Utils.dip2px(40);
        lps.width = LinearLayout.LayoutParams.MATCH_PARENT;
        lps.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        frameVotes.setLayoutParams(lps);
        // The container width minus the gap, split into two equal columns. If the width is 720 and
        // Utils.dip2px(8) yields 24, each box is 348 wide.
        int buttonWidth = (frameVotes.getWidth() - Utils.dip2px(8)) / 2;

        for(int i = 0;i < size;++i){
            FrameLayout.LayoutParams tmp = new FrameLayout.LayoutParams(buttonWidth, tvHeight);
            // Integer division gives the row: boxes 2 and 3 both sit one rowHeight down.
            tmp.topMargin=i/2*rowHeight;
            if(i % 2 != 0){
                tmp.gravity = Gravity.RIGHT;
            }
            if(i < voteItems.size()) {
                String voteItem = voteItems.get(i);
                EditText view = getVoteItem(voteItem);
                frameVotes.addView(view, tmp);
            }else{
                EditText view = getVoteItem("");
                view.setHint("+ 添加选项");
                frameVotes.addView(view, tmp);
            }
        }
        setKeyboardListener();
    }

    /**
     * -1 means no baseline window position has been recorded yet.
     */
    private int originalY = -1;

    // Detects the soft keyboard by comparing the container's window position with its first measured position
    private void setKeyboardListener(){
        // The listener is added only while no baseline exists. Once the first layout change
        // records one, later rebuilds add no more listeners.
        if(originalY == -1) {
            frameVotes.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int[] location = new int[2];
                    frameVotes.getLocationInWindow(location);
                    // The first layout change only records the baseline position. Later, a
                    // position back at the baseline calls onInputBoardOpen, and a position above
                    // it calls onInputBoardHided; so does the baseline, where the resized window
                    // lays the boxes out again whether the keyboard opens or closes.
                    if (-1 == originalY) {
                        originalY = location[1];
                    } else if (location[1] == originalY) {
                        onInputBoardOpen();
                        onInputBoardHided();
                    } else if (location[1] < originalY) {
                        onInputBoardHided();
                    }
                }
            });
        }
    }

    /**
     * Finds the focused box. The only effect is a log entry when that box is the last, blank one.
     */
    private void onInputBoardOpen(){
        int index = -1;
        for(int i = 0;i < frameVotes.getChildCount();++i){
            View view = frameVotes.getChildAt(i);
            if(view.isFocused() && view.hasFocus()){
                index = i;
                break;
            }
        }
        if(index != -1){
            EditText childAt = (EditText) frameVotes.getChildAt(index);
            if(index == frameVotes.getChildCount() - 1){
                Utils.log(tag, "LastItem");
            }
        }
    }

    /**
     * Copies non-empty box texts into voteItems, then decides whether to rebuild. Boxes "A", "",
     * "B", "" give [A, B], and the inner gap forces a rebuild showing A, B and a blank. Boxes "A",
     * "B", "C" also rebuild, because the last box is filled and a new blank is needed. Boxes "A",
     * "" leave the grid as it is.
     */
    private void onInputBoardHided(){
        int size = frameVotes.getChildCount();
        voteItems.clear();
        boolean findEmpty = false;
        for(int i = 0;i < size;++i){
            EditText input = (EditText) frameVotes.getChildAt(i);
            String voteItem = input.getText().toString();
            // An empty last box is the normal blank slot and does not count as a gap.
            if(TextUtils.isEmpty(voteItem) && i != size - 1){
                findEmpty = true;
            }

            if(!TextUtils.isEmpty(voteItem)){
                voteItems.add(voteItem);
            }
        }
        if(findEmpty){
            resetInputItems();
        }else{
            if(size > 0) {
                EditText et = (EditText) frameVotes.getChildAt(size - 1);
                String text = et.getText().toString();
                if (!TextUtils.isEmpty(text)) {
                    resetInputItems();
                }
            }
        }
    }

    /**
     * Defers addVoteItems to a later message on the handler. Views are then removed and re-added
     * outside the layout callback that triggered the check, not inside it.
     */
    private void resetInputItems(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                addVoteItems();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.send:
                newVote();
                break;
            case R.id.addRelatedContent:
            // Both views open the same picker. The current selection is passed as JSON under
            // "data" so the picker can show it.
            case R.id.showDetail:
                startActivityForResult(
                        new Intent(getActivity(), RelatedContentActivity.class)
                                .putExtra("data", DBApplication.getInstance().gson().toJson(mRelatedVideos)),
                        AddRelatedContent);
                break;
            case R.id.timePicker:
                Date now = new Date();
                 // The picker cannot go earlier than the moment it opens and uses a 24-hour clock.
                 // The listener below only updates the label text.
                 new SlideDateTimePicker.Builder(getChildFragmentManager())
                        .setListener(listener)
                        .setInitialDate(now)
                        .setMinDate(now)
                        .setIs24HourTime(true)
                        .build()
                        .show();

                break;
        }

    }

    private EditText getVoteItem(String text){
        // Inflated with no parent; addVoteItems supplies the FrameLayout params when it adds the
        // box.
        EditText et = (EditText) LayoutInflater.from(getActivity()).inflate(R.layout.edittext, null);
        et.setText(text);
       return et;
    }

    private SlideDateTimeListener listener = new SlideDateTimeListener() {
        @Override
        public void onDateTimeSet(Date date) {
            mTimePicker.setText(format.format(date));
        }
    };


    public void newVote() {
        // Pulls in text typed since the last layout change, so options still being edited are
        // counted.
        onInputBoardHided();// 读取刚输入的选项
        String title = mTitle.getText().toString();
        String subTitle = mSubTitle.getText().toString();
        // Both title and description must be non-empty; after that, at least one non-empty option
        // is required.
        if(!TextUtils.isEmpty(title) && !TextUtils.isEmpty(subTitle)){
            if(voteItems.size() == 0){
                AtyUtils.showToast(getActivity(), "请添加投票选项");
            }else {
                FragmentV4Tool.showLoading(this, R.layout.loading_view);
                // Sends the user id, texts, option array and related video ids. getIds keeps the
                // order of mRelatedVideos.
                HttpParams params = UrlUtils.addVote(User.getUser().userid, title, subTitle, voteItems.toArray(), getIds());
                // Tagged with tag so onDestroy can cancel it if the fragment goes away
                // mid-request.
                HttpClient.getInstance().post(tag, params, new Http2UIObjectCallback<InteractionVotes>() {
                    @Override
                    public InteractionVotes onHttpSuccess(String data) {
                        Utils.log(tag, data);
                        try {
                            // The vote is read from the "voteVO" object of the response. Any parse
                            // error yields null instead of throwing.
                            return InteractionVotes.fromJson(new JSONObject(data).getJSONObject("voteVO"));
                        } catch (Exception e) {
                            return null;
                        }
                    }

                    @Override
                    public void onSuccess(InteractionVotes data) {
                        // Every outcome dismisses the loading view before reporting to the
                        // activity; the flag is true only on success.
                        FragmentV4Tool.dismiss(CreateVoteFragment.this);
                        ((AddInteractionActivity)getActivity()).showNewInteractoinResult(true, 1, data);
                    }

                    @Override
                    public void onEmpty() {
                        FragmentV4Tool.dismiss(CreateVoteFragment.this);
                        ((AddInteractionActivity)getActivity()).showNewInteractoinResult(false, 1, null);
                    }

                    @Override
                    public void onFailure(int errorCode, String errorInfo) {
                        FragmentV4Tool.dismiss(CreateVoteFragment.this);
                        ((AddInteractionActivity)getActivity()).showNewInteractoinResult(false, 1, null);

                    }
                });
            }
        }else{
            AtyUtils.showToast(getActivity(), "请输入主题和简介");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any pending request tagged by this fragment.
        HttpClient.getInstance().cancel(tag);
    }

    @Override
    public String toString() {
        return "投票";
    }

    /**
     * Returns ids in list order; with no related videos it returns an empty array.
     */
    public Object[] getIds(){
        Object[] objects = new Object[mRelatedVideos.size()];
        for(int i = 0;i < mRelatedVideos.size();++i){
            objects[i] = mRelatedVideos.get(i).getId();
        }
        return objects;
    }

    /**
     * Joins titles with the separator placed between entries only, so [X, Y, Z] gives X、Y、Z and a
     * single item has no separator.
     */
    private String getRelations(){
        StringBuilder sb = new StringBuilder();
        for(int i = 0;i < mRelatedVideos.size();++i){
            sb.append(mRelatedVideos.get(i).getTitle());
            if(i < mRelatedVideos.size() -1){
                sb.append("、");
            }
        }
        return sb.toString();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or unrelated results leave the current selection and labels untouched.
        if(requestCode == AddRelatedContent && resultCode == Activity.RESULT_OK){
            String json = data.getStringExtra("data");
            try {
                // The list is cleared before parsing. A JSONException partway through leaves only
                // the items parsed so far, and the labels are not updated.
                mRelatedVideos.clear();
                JSONArray arr = new JSONArray(json);
                for(int i = 0;i < arr.length();++i){
                    // Each array element is turned back into a string and parsed by the
                    // application's Gson into a VideoItem.
                    VideoItem item = DBApplication.getInstance().gson().fromJson(arr.get(i).toString(), VideoItem.class);
                    mRelatedVideos.add(item);
                }
                // With selections, the label lists their titles left-aligned and the detail view
                // shows the count. With none, the label returns to its centred default and the
                // detail view is hidden.
                if(mRelatedVideos.size() > 0) {
                    mRelation.setText(getRelations());
                    mRelation.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
                    mShowDetail.setText(getString(R.string._show_allrelated, mRelatedVideos.size()));
                    mShowDetail.setVisibility(View.VISIBLE);
                }else{
                    mRelation.setText("关联");
                    mRelation.setGravity(Gravity.CENTER);
                    mShowDetail.setVisibility(View.GONE);
                }

            } catch (JSONException e) {
            }
        }
    }
}
