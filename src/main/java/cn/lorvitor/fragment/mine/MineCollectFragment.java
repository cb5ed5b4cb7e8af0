/*
 * Shows the user's collected items in a pull-to-refresh list, built from the locally stored
 * CollectEntity records. A pull-down resets a success counter, forces CollectedManager to fetch
 * again for the current user id, and counts each successful onGetCollect callback. On the second
 * success the list is rebuilt through initList, a new adapter is installed, the refresh indicator
 * stops and the listener is detached. Tapping a row opens a video or picture-text detail screen,
 * depending on the stored object's runtime type. The fragment registers with CollectEntity in
 * onCreate and unregisters in onDestroy.
 */
package cn.lorvitor.fragment.mine;

import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import cn.lorvitor.R;
import cn.lorvitor.activity.VideoActivity;
import cn.lorvitor.adapter.SuperAdapter;
import cn.lorvitor.app.User;
import cn.lorvitor.entity.CollectEntity;
import cn.lorvitor.entity.DBObject;
import cn.lorvitor.entity.PicText;
import cn.lorvitor.entity.VideoItem;
import cn.lorvitor.manager.CollectedManager;

import java.util.ArrayList;
import java.util.List;

import org.pulllistview.PullListView;

public class MineCollectFragment extends MineSuperFragment<DBObject> implements
        PullListView.IListViewListener, CollectedManager.OnGetCollectListener,
        CollectEntity.onCollectedChangedListener {
    protected final String tag = "MineCollectFragment";
    private CollectedManager collectManager;
    /**
     * Counts successful collect callbacks since the last pull-down; the list is reloaded only when
     * it reaches 2, and onRefresh resets it to 0.
     */
    private int flag = 0;
    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDTitle = "删除";
        mDMessage1 = "确定要删除所选的收藏内容?";
        mDMessage2 = "确定要清空所有的收藏内容?";
        mBtnText = "删除收藏";
        mEmptyText = R.string.store_empty;
        handler = new Handler();
        CollectEntity.addListener(this);
    }

    @Override
    protected void initView() {
        super.initView();
        listview.setPullRefreshEnable(true);
        listview.setPullLoadEnable(false);
        listview.setListViewListener(this);
        // No adapter is attached until the first refresh completes with two successful callbacks.
        listview.setAdapter(null);
    }

    public void onResume() {
        super.onResume();
        User ur = User.getUser();
        // A userid of 0 is treated as logged out, so the shown collections are cleared and the
        // empty view refreshed when the screen returns.
        if (ur.userid == 0 && list != null && !list.isEmpty()) {
            list.clear();
            updateEmptyView();
        }
    }

    @Override
    public List<DBObject> initList() {
        // Each entity's object() is cast to DBObject, and the result keeps queryAll's order, which
        // is the order the adapter shows.
        List<CollectEntity> tmp = CollectEntity.queryAll();
        List<DBObject> data = new ArrayList<DBObject>();

        for (CollectEntity entity : tmp) {
            DBObject temObject = (DBObject) entity.object();
            data.add(temObject);
        }
        return data;
    }

    @Override
    public void clear() {
        if (list != null && list.size() > 0) {
            DBObject[] dbs = new DBObject[list.size()];
            for (int i = 0; i < list.size(); i++)
                dbs[i] = list.get(i);

        }
    }

    @Override
    public void deleteT(DBObject t) {
    }

    @Override
    public void onTItemClick(final AdapterView<?> parent, View view,
                               final int position, long id) {
        // The click position is offset by one, so list position 1 maps to element 0 of list.
        DBObject obj = list.get(position - 1);
        if (obj instanceof VideoItem) {
            VideoItem item = (VideoItem) obj;
            VideoActivity.startWithJustId(getActivity(), item.getId(), 0);
        } else if (obj instanceof PicText) {
            PicText pt = (PicText) obj;
            PicText.startDetailActivity(getActivity(), pt, false);
        }
    }

    @Override
    public void initAdapter() {
        adapter = new SuperAdapter(list, 1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CollectEntity.removeListener(this);
    }

    @Override
    public void onRefresh() {
        flag = 0;
        CollectedManager.isSynced = false; // 刷新的时候强制从网络拉取数据
        if (collectManager == null) {
            collectManager = new CollectedManager();
        }
        collectManager.setOnGetCollectListener(this);
        // The manager reports each fetch through onGetCollect; the reload waits there for two
        // successes.
        collectManager.init(User.getUser().userid);
    }

    @Override
    public void onLoadMore() {
        // Loading more is disabled in initView, so any load-more request is ended at once.
        listview.stopLoadMore(true);
    }

    @Override
    public boolean giveUpTouchEvent(MotionEvent event, int dy) {
        return false;
    }

    @Override
    public void onGetCollect(boolean success, int type) {
        // A failed callback leaves flag unchanged, so a reload needs two successful callbacks; for
        // example, success, failure, success reaches 2 on the third call.
        if (success)
            flag++;
        if (flag == 2) {
            list = initList();
            initAdapter();
            listview.setAdapter(adapter);
            listview.stopRefresh();
            updateEmptyView();
        }
        // The listener is detached once both lists have arrived.
        if (collectManager != null && flag == 2) {
            collectManager.removeListener();
        }
    }

    @Override
    public void onCollectAdded(CollectEntity entity) {
    }

    @Override
    public void onCollectDeleted(CollectEntity entity) {
    }
}
