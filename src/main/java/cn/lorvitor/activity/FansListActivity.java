/*
 * Lists the users that a person follows (flag 0) or that follow them (flag 1). This is the
 * signed-in user when no DbUser extra is given, and that user otherwise. The signed-in user's
 * lists come from MyRssManager or MyFansManager, and other users' lists from RssListAsync or
 * FanListAsync, all paged by 20. Each callback merges its users into the list through the Handler,
 * then rebuilds or refreshes the adapter, the empty panel and the pull state. Tapping a row opens
 * that user's profile, unless the row is the signed-in user.
 */
package cn.lorvitor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.lorvitor.R;
import cn.lorvitor.activity.superactivity.SuperTitle2CenterToolbarActivity;
import cn.lorvitor.adapter.FansListAdapter;
import cn.lorvitor.app.User;
import cn.lorvitor.app.Utils;
import cn.lorvitor.entity.DbUser;
import cn.lorvitor.helper.http.FanListAsync;
import cn.lorvitor.helper.http.HttpAsyncCallback;
import cn.lorvitor.helper.http.RssListAsync;
import cn.lorvitor.manager.MyFansManager;
import cn.lorvitor.manager.MyRssManager;

import com.talbetra.AtyUtils;
import com.talbetra.easyloading.ActivityTool;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.pulllistview.PullListView;

/**
 * 粉丝/关注列表
 */
public class FansListActivity extends SuperTitle2CenterToolbarActivity
        implements PullListView.IListViewListener, AdapterView.OnItemClickListener {

    /**
     * Backing list of the adapter. After onCreate it is changed only inside runnables posted to
     * handler.
     */
    private List<DbUser> list;
    private FansListAdapter adapter;
    private PullListView listview;
    private Handler handler;
    /**
     * Owner of the list: the DbUser extra, or the signed-in user converted when no extra is given.
     */
    private DbUser ur;
    protected final String tag = "FansListActivity";
    /**
     * True when no DbUser extra was given. It selects the managers used for loading and the
     * wording of the empty panel.
     */
    private boolean isMine = false;
    private int flag = 0;//0 关注 1 粉丝

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_subscribe);
        handler = new Handler();
        flag = getIntent().getIntExtra("flag", 0);
        Serializable tmp = getIntent().getSerializableExtra("DbUser");
        if (tmp != null && tmp instanceof DbUser) {
            ur = (DbUser) tmp;
        }

        if (ur == null) {
            isMine = true;
            ur = User.getUser().convert();
        }
        list = new ArrayList<DbUser>();
        initView();
        // The first load is page 1 of 20 users.
        getUserList(1, 20);

    }

    private void initView() {

        listview = (PullListView) findViewById(R.id.pullview);
        listview.setPullLoadEnable(true);
        listview.setPullRefreshEnable(true);
        listview.setListViewListener(this);
        listview.setOnItemClickListener(this);
        int d = listview.getDividerHeight();
        listview.setDividerHeight(d / 2);
        listview.setAdapter(null);
        setTitle(getString(flag == 0 ? R.string.follow : R.string.fans));
    }


    @Override
    protected void onResume() {


        super.onResume();

    }

    private void setAdapter() {
        adapter = new FansListAdapter(list, this);
        listview.setAdapter(adapter);
    }

    /**
     * Returns whether the list was empty. For another user's list, the empty text includes that
     * user's name.
     */
    private boolean showEmptyView() {
        boolean isEmpty = false;
        if (list.size() == 0) {
            TextView mEmptyText = (TextView) ActivityTool.showEmpty(this, R.layout.panel_emptyview);
            if (isMine) {
                mEmptyText.setText(flag == 0 ? R.string.concern_empty : R.string.fans_empty);
            } else {
                mEmptyText.setText(getString(flag == 0 ? R.string.concern_empty_others : R.string.fans_empty_others, ur.getUsername()));
            }
            isEmpty = true;

        } else {
            ActivityTool.dismiss(this);
        }
        return isEmpty;
    }


    private void updateListViewState() {
        listview.stopRefresh();
        // More pages are assumed only when the size is a nonzero multiple of 20, for example 40
        // but not 0 or 37. onLoadMore uses the same test.
        if (list.size() != 0 && list.size() % 20 == 0) {
            listview.stopLoadMore(false);
        } else {
            listview.stopLoadMore(true);
        }
    }


    @Override
    public void onRefresh() {

        // Detaches the adapter before the reload. Page 1 then clears the list, and
        // getUserListResult installs a new adapter.
        listview.setAdapter(null);
        getUserList(1, 20);

    }

    @Override
    public void onLoadMore() {

        // Does nothing until the first result has created an adapter. For example, 40 users
        // request page 40 / 20 + 1 = 3.
        if (adapter != null) {
            if (list.size() != 0 && list.size() % 20 == 0) {
                getUserList(list.size() / 20 + 1, 20);
            } else {
                listview.stopLoadMore(true);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

        // Positions include the pull list's header row, so row n maps to list index n - 1.
        DbUser user = list.get(arg2 - 1);
        User ur = User.getUser();
        // Tapping the signed-in user's own row opens nothing.
        if (ur.convert().userid != user.userid) {
            startActivity(new Intent(this, ProfileActivity.class)
                    .putExtra("DbUser", user));
        }
    }

    @Override
    public void onClick(View arg0) {
        finish_();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler = null;
    }

    private void finish_() {

        //如果未启动mainactivity,则跳回到首页,否则直接返回
        if (!Utils.isCreated) {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back also runs finish_, which may open MainActivity first, and the key event is still
        // passed to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish_();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void getUserList(final int pageNum, final int pageSize) {
        HttpAsyncCallback<List<DbUser>> c = new HttpAsyncCallback<List<DbUser>>() {

            @Override
            public void finish(boolean success, final List<DbUser> result) {

                // After onDestroy the handler is null, and the result is dropped.
                if (handler == null) {
                    return;
                }
                // The adapter's list changes on the main thread, before the posted result.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Page 1 replaces the list, and later pages append the users not listed
                        // yet.
                        if (pageNum == 1) {
                            list.clear();
                        }
                        for (DbUser urtmp : result) {
                            if (urtmp.userid != ur.userid && !list.contains(urtmp)) {// 屏蔽掉自己用户
                                list.add(urtmp);
                            }
                        }
                    }
                });
                // This is called right after the merge is posted, and it posts its own runnable,
                // so the merge runs first on the same Handler.
                getUserListResult(success, pageNum == 1 ? true
                                                        : false,
                    result.size());
            }
        };
        // Every page reloads the list from its start, one row more than the pages so far hold, as
        // the list owner is in it and left out. For the user's own lists, the manager is cleared
        // and page 1 reloaded with the previous size plus two: 18 cached users requests 20.
        if (isMine) {
            if (flag == 0) {
                // The size is read before clear(this), so the page-1 request can be based on the
                // number of users cached before the clear.
                int size = MyRssManager.getInstance().size();
                MyRssManager.getInstance().clear(this);
                MyRssManager.getInstance().async(pageNum == 1 ? size + 2 : pageNum * pageSize + 1, c);
            } else {
                int size = MyFansManager.getInstance().size();
                MyFansManager.getInstance().clear(this);
                MyFansManager.getInstance().async(pageNum == 1 ? size + 2 : pageNum * pageSize + 1, c);
            }
        } else {
            // other user
            if (flag == 1) {
                // Another user's list always asks for page 1 with pageNum * 20 + 1 rows, so page 2
                // requests 41.
                new FanListAsync(ur.userid, 1, pageNum * pageSize + 1, c).async();
            } else {
                new RssListAsync(ur.userid, 1, pageNum * pageSize + 1, c).async();
            }
        }
        // The loading overlay is shown right after the request starts and is dismissed in
        // getUserListResult.
        ActivityTool.showLoading(this, R.layout.loading_view);
    }

    /**
     * When refresh is true, a new adapter is built over the refilled list; when false, only the
     * existing adapter is notified. On failure a toast is shown, and the empty panel and pull
     * state are updated either way.
     */
    private void getUserListResult(final boolean success, final boolean refresh, final int newCount) {
        Runnable runa = new Runnable() {
            @Override
            public void run() {
                ActivityTool.dismiss(FansListActivity.this);
                if (success) {
                    if (!refresh) {
                        adapter.notifyDataSetChanged();
                    } else {
                        listview.setAdapter(null);
                        setAdapter();
                    }
                } else {
                    AtyUtils.showToast(FansListActivity.this, R.string.netrowk_error);
                }
                showEmptyView();
                updateListViewState();

            }
        };
        handler.post(runa);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Utils.log(tag, "onTrimMemory");
    }

}
