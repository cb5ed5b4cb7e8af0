/*
 * Shows search results for one term across five tabs (videos, picture-text posts, topics, votes
 * and users) in a single pull-to-load list, and keeps a history of submitted terms. The term
 * arrives as the intent extra "words" or from the search box, and tabFlag chooses which search
 * method beginSearch and the tab switch call. Each tab has its own map from term to results: page
 * 1 is served from that map when an entry exists, otherwise fetched through HttpClient, and the
 * callback fills the map and calls setAdapter to build a fresh adapter. onLoadMore derives the
 * next page from the adapter's row count, with 20 rows per page throughout. History is read from
 * SharedPreferences in onCreate, grows on each submit and is written back in onDestroy.
 */
package cn.lorvitor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.lorvitor.R;
import cn.lorvitor.adapter.FansListAdapter;
import cn.lorvitor.adapter.PicTextListAdapter;
import cn.lorvitor.adapter.SuperAdapter;
import cn.lorvitor.app.DBApplication;
import cn.lorvitor.app.Utils;
import cn.lorvitor.entity.DBObject;
import cn.lorvitor.entity.DbUser;
import cn.lorvitor.entity.PicText;
import cn.lorvitor.entity.PicTextList;
import cn.lorvitor.entity.VideoItem;
import cn.lorvitor.https.UrlUtils;
import cn.lorvitor.interaction.adapter.InteractionListAdapter;
import cn.lorvitor.interaction.entity.InteractionTopic;
import cn.lorvitor.interaction.entity.InteractionVotes;
import cn.lorvitor.view.SearchView;

import com.talbetra.AtyUtils;
import com.talbetra.callback.Http2UIObjectCallback;
import com.talbetra.easyloading.ActivityTool;
import com.talbetra.request.HttpClient;
import com.talbetra.request.HttpParams;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.pulllistview.PullListView;

public class SearchResultActivity extends FragmentActivity implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener, AdapterView.OnItemClickListener, PullListView.IListViewListener,
        TextView.OnEditorActionListener {
    /**
     * Serves both as the log tag and as the HttpClient request tag, so onDestroy can cancel every
     * request this screen started.
     */
    protected final String tag = SearchResultActivity.class.getSimpleName();
    private PullListView listview;
    private SearchView mSearchView;
    private RadioGroup rg;
    /**
     * Selected tab: 0 video, 1 picture-text, 2 topic, 3 votes, 4 user; it starts on video and is
     * changed only in onCheckedChanged.
     */
    private int tabFlag = 0;
    /**
     * Current search term; it is the key into every result map and is replaced on each submit.
     */
    private String mWords;
    private SuperAdapter adapterVideo;
    /**
     * Per-tab result caches keyed by search term; later pages are appended to the entry for the
     * term, and the shown code adds entries but never removes them.
     */
    private Map<String, List<DBObject>> mVideoMap = new HashMap<String, List<DBObject>>();
    private Map<String, List<DbUser>> mUserMap = new HashMap<String, List<DbUser>>();
    private Map<String, PicTextList> mPicTextMap = new HashMap<String, PicTextList>();
    private Map<String, List<InteractionTopic>> mTalksMap = new HashMap<String, List<InteractionTopic>>();
    private Map<String, List<InteractionVotes>> mVotesMap = new HashMap<String, List<InteractionVotes>>();

    private PicTextListAdapter adapterPicText;
    private FansListAdapter adapterUser;
    private InteractionListAdapter adapterTalk, adapterVotes;
    private TextView mEmpty;
    private Handler handler;
    /**
     * Submitted terms in first-seen order with no duplicates; it is loaded in onCreate and saved
     * in onDestroy.
     */
    private List<String> listHistory;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_searchresult);
        handler = new Handler();
        initView();

        // Read after initView, so the views exist before onResume copies the term into the search
        // box.
        mWords = getIntent().getStringExtra("words");
        SharedPreferences sp = getSharedPreferences("SearchHistory", Context.MODE_PRIVATE);
        String str = sp.getString("history", "");
        listHistory = new ArrayList<String>();
        // A stored string of one character or less is ignored; "a;b" splits into two entries, a
        // and b.
        if (str.length() > 1) {// set history
            String[] strs = str.split(";");
            if (strs != null && strs.length > 0) {
                for (String s : strs) {
                    // Keeps only the first occurrence of a repeated term, so a saved "a;b;a" loads
                    // as a, b.
                    if (!listHistory.contains(s)) {
                        listHistory.add(s);
                    }

                }
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getSimpleName());
        mSearchView.setText("" + mWords);
        mSearchView.setSelectionEnd();
        // A search runs when no adapter is set, which holds on first start because initView clears
        // it and after searchEmpty, or when the list reports exactly 2 items; any other count
        // keeps the rows already shown.
        if (listview.getAdapter() == null || listview.getAdapter().getCount() == 2) {
            beginSearch();
        }

    }

    @Override
    public void onPause() {
        MobclickAgent.onPageEnd(getClass().getSimpleName());
        super.onPause();
    }

    /**
     * true shows the "no results" text in the empty view; false hides it.
     */
    private void showEmptyView(boolean b) {
        if (b) {
            mEmpty.setVisibility(View.VISIBLE);
            mEmpty.setText(R.string.search_empty);
        } else {
            mEmpty.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the adapter for the given tab from the cache for the current term.
     */
    private void setAdapter(int type) {
        // Ends any pull-to-refresh first, because setAdapter is also reached from the page-1 cache
        // branches without a network callback.
        listview.stopRefresh();
        int size = 0;
        switch (type) {
            case 0://视频
                List<DBObject> listVideo = mVideoMap.get(mWords);
                adapterVideo = new SuperAdapter(listVideo, 0);
                listview.setAdapter(adapterVideo);
                size = adapterVideo.getCount();
                listview.setOnScrollListener(adapterVideo);
                break;
            case 1://图游
                PicTextList list = mPicTextMap.get(mWords);
                adapterPicText = new PicTextListAdapter(list, this);
                listview.setAdapter(adapterPicText);
                size = adapterPicText.getCount();
                break;
            case 2://话题
                adapterTalk = new InteractionListAdapter(this, mTalksMap.get(mWords));
                listview.setAdapter(adapterTalk);
                size = adapterTalk.getCount();
                break;
            case 3://投票
                List<InteractionVotes> list3 = mVotesMap.get(mWords);
                adapterVotes = new InteractionListAdapter(this, list3);
                listview.setAdapter(adapterVotes);
                size = adapterVotes.getCount();
                break;
            case 4://用户
                List<DbUser> listUser = mUserMap.get(mWords);
                adapterUser = new FansListAdapter(listUser, this);
                listview.setAdapter(adapterUser);
                size = adapterUser.getCount();
                break;
            default:
                break;
        }

        // A count that is not a multiple of 20 means the last page was short, so loading more is
        // switched off. For example, 37 rows turns it off, and 40 rows or 0 rows leaves it on.
        if (size % 20 != 0) {
            listview.stopLoadMore(true);
        } else {
            listview.stopLoadMore(false);
        }
        // The list is made visible and the empty text hidden even when the cached list has no
        // rows.
        listview.setVisibility(View.VISIBLE);
        mEmpty.setVisibility(View.GONE);

    }

    private void initView() {
        findViewById(R.id.titlebar_return).setOnClickListener(this);
        findViewById(R.id.search_submit).setOnClickListener(this);
        mSearchView = (SearchView) findViewById(R.id.search_view);
        mSearchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mSearchView.setOnEditorActionListener(this);
        rg = (RadioGroup) findViewById(R.id.search_page2_group);
        mEmpty = (TextView) findViewById(R.id.empty_view);
        rg.setOnCheckedChangeListener(this);
        listview = (PullListView) findViewById(R.id.pullview);
        // Both pull directions are enabled, but onRefresh only stops the indicator; new pages come
        // through onLoadMore.
        listview.setPullLoadEnable(true);
        listview.setPullRefreshEnable(true);
        listview.setListViewListener(this);
        listview.setOnItemClickListener(this);
        // A null adapter at start makes onResume's check run the first search.
        listview.setAdapter(null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlebar_return:
                finish();
                break;
            case R.id.search_submit:
                // The box text becomes the new term and cache key; a term already searched on this
                // tab is then served from the cache.
                mWords = mSearchView.getText();
                if (!listHistory.contains(mWords)) {
                    listHistory.add(mWords);
                }
                // beginSearch相关操作
                beginSearch();
                break;
            default:
                break;
        }
    }

    private void beginSearch() {
        hideInputIfOpen();
        // An empty term starts no request and leaves the list as it is; every tab starts at page 1
        // with 20 rows.
        if (!"".equals(mWords)) {
            switch (tabFlag) {
                case 0:
                    // 搜索视频
                    searchVideo(mWords, 1, 20);
                    break;
                case 1:
                    // 搜索图游
                    searchPicText(mWords, 1, 20);
                    break;
                case 2:
                    // 搜索互动
                    searchTalks(mWords, 1, 20);
                    break;
                case 3:
                    // 搜索投票
                    searchVotes(mWords, 1, 20);
                    break;
                case 4:
                    // 搜索用户
                    searchUser(mWords, 1, 20);
                    break;

                default:
                    break;
            }
        }
    }

    private void searchTalks(final String words, final int pageNum, int pageCount) {
        // size() >= 0 holds for any list, so any cached entry, even an empty one, counts as a hit,
        // but only for page 1.
        if (mTalksMap.get(words) != null && mTalksMap.get(words).size() >= 0 && pageNum == 1) {
            setAdapter(2);
        } else {
            HttpParams params = UrlUtils.searchTalk(words, pageNum, pageCount);
            // Unlike the other tabs, the topic request shows no loading view, and it replaces the
            // cached list on success instead of appending to it.
            HttpClient.getInstance().get(tag, params, new Http2UIObjectCallback<List<InteractionTopic>>() {

                @Override
                public List<InteractionTopic> onHttpSuccess(String json) {
                    Utils.log(tag, "" + json);
                    return InteractionTopic.parse(json);
                }

                @Override
                public void onSuccess(List<InteractionTopic> t) {
                    mTalksMap.put(words, t);
                    setAdapter(2);
                }

                @Override
                public void onEmpty() {
                    searchEmpty();
                }

                @Override
                public void onFailure(int errorNo, String strMsg) {
                    // A failed topic search is only logged: the list and the empty view are left
                    // unchanged.
                    Utils.log(tag, errorNo + strMsg + "error:");
                }
            });
        }
    }

    private void searchVotes(final String words, final int pageNum, final int pageCount) {
        // Any cached vote list, even an empty one, is reused for page 1; later pages always go to
        // the network.
        if (mVotesMap.get(words) != null && mVotesMap.get(words).size() >= 0 && pageNum == 1) {
            setAdapter(3);
        } else {
            HttpParams params = UrlUtils.searchVote(words, pageNum, pageCount);
            HttpClient.getInstance().get(tag, params, new Http2UIObjectCallback<List<InteractionVotes>>() {

                @Override
                public List<InteractionVotes> onHttpSuccess(String json) {
                    return InteractionVotes.parse(json);
                }

                @Override
                public void onSuccess(List<InteractionVotes> data) {
                    // hideLoading calls stopLoadMore(false), so the stopLoadMore call below must
                    // come after it to have the final say.
                    hideLoading();
                    // Page 1 only reaches the network when no entry exists, so the put runs on
                    // page 1 and addAll runs on later pages for the same term.
                    if (mVotesMap.get(words) == null) {
                        mVotesMap.put(words, data);
                    } else {
                        mVotesMap.get(words).addAll(data);
                    }
                    listview.stopRefresh();
                    int size = mVotesMap.get(words).size();
                    if (pageNum == 1) {
                        setAdapter(3);
                    } else {
                        if (adapterVotes != null) {
                            adapterVotes.notifyDataSetChanged();
                        }
                        // For example, 20 cached votes plus a page of 15 gives 35, which turns
                        // loading more off.
                        listview.stopLoadMore(size % 20 != 0);
                    }
                }

                @Override
                public void onEmpty() {
                    hideLoading();
                    // An empty or failed later page keeps the votes already shown; only page 1
                    // switches to the empty view.
                    if (pageNum == 1) {
                        searchEmpty();
                    }
                }

                @Override
                public void onFailure(int errorCode, String strMsg) {
                    hideLoading();
                    if (pageNum == 1) {
                        searchEmpty();
                    }

                }
            });
        }
    }

    private void searchUser(final String words, final int pageNum, final int pageCount) {
        if (mUserMap.get(words) != null && mUserMap.get(words).size() >= 0 && pageNum == 1) {
            setAdapter(4);
        } else {
            // Shows the loading layout; every user callback path calls hideLoading to dismiss it.
            showLoading();
            HttpParams params = UrlUtils.searchUser(words, pageNum, pageCount);
            HttpClient.getInstance().get(tag, params, new Http2UIObjectCallback<List<DbUser>>() {

                @Override
                public List<DbUser> onHttpSuccess(String json) {
                    return DbUser.parseSearchResult(json);
                }

                @Override
                public void onSuccess(List<DbUser> data) {
                    hideLoading();
                    if (mUserMap.get(words) == null) {
                        mUserMap.put(words, data);
                    } else {
                        mUserMap.get(words).addAll(data);
                    }
                    listview.stopRefresh();
                    // The size is read after the append, so it counts every user loaded for this
                    // term, not just this page.
                    int size = mUserMap.get(words).size();
                    if (pageNum == 1) {
                        setAdapter(4);
                    } else {
                        if (adapterUser != null) {
                            adapterUser.notifyDataSetChanged();
                        }
                        listview.stopLoadMore(size % 20 != 0);
                    }
                }

                @Override
                public void onEmpty() {
                    hideLoading();
                    if (pageNum == 1) {
                        searchEmpty();
                    }
                }

                @Override
                public void onFailure(int errorCode, String strMsg) {
                    hideLoading();
                    if (pageNum == 1) {
                        searchEmpty();
                    }

                }
            });
        }
    }

    private void searchEmpty() {
        // Clearing the adapter also makes onResume search again the next time the screen resumes.
        listview.setAdapter(null);
        listview.stopRefresh();
        // true switches off loading more, so a swipe up on the empty list asks for no page.
        listview.stopLoadMore(true);
        showEmptyView(true);
    }

    private void searchPicText(final String words, final int pageNum, int pageCount) {
        // The cache is looked up by mWords rather than by the words argument; every caller here
        // passes mWords, so the two match.
        if (mPicTextMap.get(mWords) != null && mPicTextMap.get(mWords).getTvoList().size() >= 0
                && pageNum == 1) {
            setAdapter(1);
        } else {
            showLoading();
            HttpParams params = UrlUtils.searchPicText2(words, pageNum, pageCount);
            HttpClient.getInstance().get(tag, params, new Http2UIObjectCallback<PicTextList>() {

                @Override
                public PicTextList onHttpSuccess(String json) {
                    PicTextList list = null;
                    // A parse error is swallowed and null is returned, so what follows depends on
                    // how the callback treats a null result.
                    try {
                        list = DBApplication.getInstance().gson().fromJson(json, PicTextList.class);
                    } catch (Exception e) {
                    }
                    return list;
                }

                @Override
                public void onSuccess(PicTextList data) {
                    hideLoading();
                    PicTextList list = mPicTextMap.get(words);
                    listview.stopRefresh();
                    // A later page is merged into the cached PicTextList; page 1, or a later page
                    // with no cache entry, goes to the else branch.
                    if (list != null && pageNum != 1) {
                        mPicTextMap.get(words).add(data);
                        if (adapterPicText != null) {
                            adapterPicText.notifyDataSetChanged();
                        }
                        // The count is read after the merge, from the same cached object that list
                        // points to.
                        listview.stopLoadMore(list.getTvoList().size() % 20 != 0);
                    } else {
                        // An empty first page clears the list and shows the empty view instead of
                        // an empty adapter.
                        if (!data.isEmpty()) {
                            mPicTextMap.put(words, data);
                            setAdapter(1);
                        } else {
                            searchEmpty();
                        }
                    }
                }

                @Override
                public void onEmpty() {
                    hideLoading();
                    // An empty later page leaves the rows already shown.
                    if (pageNum == 1) {
                        searchEmpty();
                    }
                }

                @Override
                public void onFailure(int errorCode, String strMsg) {
                    hideLoading();
                    // Unlike votes and users, any failure, even on a later page, clears the list
                    // and shows the empty view.
                    searchEmpty();
                }
            });
        }
    }

    private void searchVideo(final String words, final int pageNum, int pageCount) {
        // Any cached video list, even an empty one, serves page 1 without a request.
        if (mVideoMap.get(mWords) != null && mVideoMap.get(mWords).size() >= 0 && pageNum == 1) {
            setAdapter(0);
        } else {
            showLoading();
            HttpParams params = UrlUtils.searchVideos(words, pageNum, pageCount);
            HttpClient.getInstance().get(tag, params, new Http2UIObjectCallback<List<VideoItem>>() {

                @Override
                public List<VideoItem> onHttpSuccess(String json) {
                    return VideoItem.parseSearchResult(json);
                }

                @Override
                public void onSuccess(List<VideoItem> data) {
                    hideLoading();
                    // Video rows are cached as DBObject so SuperAdapter can take them. New rows
                    // are always appended, so on page 1 the cache must still be absent (the early
                    // branch above guarantees this). They are keyed by the words the request was
                    // made for.
                    List<DBObject> list = mVideoMap.get(words);
                    if (list == null) {
                        list = new ArrayList<DBObject>();
                        mVideoMap.put(words, list);
                    }
                    list.addAll(data);
                    if (pageNum == 1) {
                        setAdapter(0);
                    } else {
                        if (adapterVideo != null) {
                            adapterVideo.notifyDataSetChanged();
                        }
                        // The count comes from the adapter after notifyDataSetChanged, so it
                        // includes the page just appended.
                        listview.stopLoadMore(!(adapterVideo.getCount() % 20 == 0));
                    }
                }

                @Override
                public void onEmpty() {
                    hideLoading();
                    if (pageNum == 1) {
                        searchEmpty();
                    }
                }

                @Override
                public void onFailure(int errorCode, String strMsg) {
                    hideLoading();
                    // Any video failure, including on a later page, replaces the list with the
                    // empty view.
                    searchEmpty();
                }
            });
        }
    }

    protected void hideInputIfOpen() {
        // The decor view can be null before the window is set up; the keyboard is only hidden when
        // it exists.
        View v = getWindow().peekDecorView();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        hideInputIfOpen();
        // The old tab's rows are cleared before the new search, so they never appear under the new
        // tab while its request runs.
        listview.setAdapter(null);
        mEmpty.setVisibility(View.GONE);
        switch (checkedId) {
            case R.id.search_video:
                // tabFlag is set before the search because onItemClick and onLoadMore read it to
                // pick the adapter; switching tabs reuses the current term and adds nothing to
                // history.
                tabFlag = 0;
                searchVideo(mWords, 1, 20);// 开始搜索
                break;
            case R.id.search_pictext:
                tabFlag = 1;
                searchPicText(mWords, 1, 20);
                break;
            case R.id.search_topic:
                tabFlag = 2;
                searchTalks(mWords, 1, 20);
                break;
            case R.id.search_votes:
                tabFlag = 3;
                searchVotes(mWords, 1, 20);
                break;
            case R.id.search_user:
                tabFlag = 4;
                searchUser(mWords, 1, 20);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list's first position is taken by a row that is not a result, so position 1 maps to
        // result index 0.
        position -= 1;
        switch (tabFlag) {
            case 0:
                // Video results are cached as DBObject, so each item is cast back to VideoItem
                // here.
                VideoItem video = (VideoItem) adapterVideo.getItem(position);

                VideoActivity.startWithVideoItem(this, video);
                break;
            case 1:
                PicText item = (PicText) adapterPicText.getItem(position);

                PicText.startDetailActivity(this, item);
                break;
            case 2:
                // Topic and vote items both open the same detail screen with the item in the
                // "DATA" extra, which needs the item to be Serializable.
                Intent intent = new Intent(this, InteractionDetailActivity.class).putExtra(
                        "DATA",
                        (Serializable) adapterTalk.getItem(position));
                startActivity(intent);
                break;
            case 3:
                Intent intent1 = new Intent(this, InteractionDetailActivity.class).putExtra(
                        "DATA",
                        (Serializable) adapterVotes.getItem(position));
                startActivity(intent1);
                break;
            case 4:
                DbUser u = adapterUser.getItem(position);
                // The selected user is passed in the "DbUser" extra.
                startActivity(new Intent(this, ProfileActivity.class).putExtra("DbUser", u));
                break;

            default:
                break;
        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh issues no request; cached results stay as they are.
        listview.stopRefresh();
    }

    /**
     * Next page number = rows loaded / 20 + 1. For example, 40 rows asks for page 3. A short last
     * page (e.g. 37 rows) stops loading instead. The topic tab requests no further pages here.
     */
    @Override
    public void onLoadMore() {
        int size = 0;
        switch (tabFlag) {
            case 0:
                // With no adapter yet the size stays 0, and since 0 % 20 is 0, page 1 is
                // requested, which reads the cache when an entry exists.
                if (adapterVideo != null) {
                    size = adapterVideo.getCount();
                }
                if (size % 20 != 0) {
                    listview.stopLoadMore(true);
                } else {
                    searchVideo(mWords, size / 20 + 1, 20);
                }
                break;
            case 1:
                if (adapterPicText != null) {
                    size = adapterPicText.getCount();
                }
                if (size % 20 != 0) {
                    listview.stopLoadMore(true);
                } else {
                    searchPicText(mWords, size / 20 + 1, 20);
                }
                break;
            case 3:
                if (adapterVotes != null) {
                    size = adapterVotes.getCount();
                }
                if (size % 20 != 0) {
                    listview.stopLoadMore(true);
                } else {
                    searchVotes(mWords, size / 20 + 1, 20);
                }
                break;
            case 4:
                if (adapterUser != null) {
                    size = adapterUser.getCount();
                }
                if (size % 20 != 0) {
                    listview.stopLoadMore(true);
                } else {
                    searchUser(mWords, size / 20 + 1, 20);
                }
                break;

            default:
                break;
        }
    }

    private void showLoading() {
        ActivityTool.showLoading(this, R.layout.loading_view);
    }

    private void hideLoading() {
        // Resets both pull indicators, leaving loading more on, before the loading layout is
        // removed; callers that need it off call stopLoadMore again afterwards.
        this.listview.stopRefresh();
        this.listview.stopLoadMore(false);
        ActivityTool.dismiss(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // History is written when the screen is destroyed, so terms added since onCreate are kept
        // for the next visit.
        saveSearchHistory();
        AtyUtils.release();
        // Cancels every request tagged for this screen, so their callbacks do not update views
        // after destroy.
        HttpClient.getInstance().cancel(tag);
        handler = null;
    }

    private void saveSearchHistory() {
        // An empty history skips the write and leaves any stored value unchanged.
        if (listHistory != null && listHistory.size() > 0) {
            SharedPreferences sp = getSharedPreferences("SearchHistory", Context.MODE_PRIVATE);
            StringBuilder sb = new StringBuilder();
            // Joins entries with ";" and no trailing separator, so a, b becomes "a;b", which is
            // the form onCreate splits.
            for (int i = 0; i < listHistory.size(); i++) {
                sb.append(listHistory.get(i));
                if (i != listHistory.size() - 1) {
                    sb.append(";");
                }
            }
            // commit() writes synchronously before onDestroy returns.
            sp.edit().putString("history", sb.toString()).commit();
        }

    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Accepts the keyboard's search action or an Enter key event; the event can be null for
        // IME actions, hence the check.
        if (actionId == EditorInfo.IME_ACTION_SEARCH
                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

            // Same steps as the submit button: take the box text as the term, record it once in
            // history, then search.
            mWords = mSearchView.getText();
            if (!listHistory.contains(mWords)) {
                listHistory.add(mWords);
            }
            // beginSearch相关操作
            beginSearch();
            // Returning true consumes the action; any other action returns false and is left to
            // the default handling.
            return true;
        }
        return false;
    }
}
