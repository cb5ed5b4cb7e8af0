/*
 * Shows a user's interactions, votes first and then talk topics, in a pull-to-refresh list, with
 * item detail screens, adding new entries and deleting in batches. onResume picks the user and
 * starts getInteractions, which fetches on a background task and hands the results to the main
 * thread through handler; setAdapter then wraps the shared list. In edit mode the button deletes
 * the selected items: each request reports to deleteProgress, which updates the list once every
 * reply has come back. Setting handler to null in onDestroy stops late results from reaching the
 * views.
 */
package cn.lorvitor.interaction.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import cn.lorvitor.R;
import cn.lorvitor.activity.AddInteractionActivity;
import cn.lorvitor.activity.InteractionDetailActivity;
import cn.lorvitor.activity.InteractionListActivity;
import cn.lorvitor.activity.ProfileActivity;
import cn.lorvitor.app.Config;
import cn.lorvitor.app.DBApplication;
import cn.lorvitor.app.User;
import cn.lorvitor.fragment.mine.MineFragment;
import cn.lorvitor.helper.http.HttpAsyncCallback;
import cn.lorvitor.helper.http.InteractionTopicAsync;
import cn.lorvitor.https.UrlUtils;
import cn.lorvitor.interaction.adapter.InteractionListAdapter;
import cn.lorvitor.interaction.entity.Interaction;
import cn.lorvitor.interaction.entity.InteractionTopic;
import cn.lorvitor.interaction.entity.InteractionVotes;
import cn.lorvitor.view.StickyLayout;

import com.talbetra.HttpUtils;
import com.talbetra.StreamUtils;
import com.talbetra.callback.Http2UIStringCallback;
import com.talbetra.easyloading.FragmentV4Tool;
import com.talbetra.easyloading.LoadingSupportFragment;
import com.talbetra.request.HttpClient;
import com.talbetra.request.HttpParams;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.pulllistview.PullListView;

public class InteractionListFragment extends LoadingSupportFragment implements AdapterView.OnItemClickListener,
		PullListView.IListViewListener, StickyLayout.OnGiveUpTouchEventListener, View.OnClickListener {
	/**
	 * Tag for the delete requests, so onDestroy can cancel any still pending.
	 */
	final String tag = "InteractionListFragment";
	private PullListView listview;
	private TextView mEmpty;
	private List<Interaction> list = new ArrayList<Interaction>();
	private InteractionListAdapter adapter;
	private boolean isMine;
	/**
	 * Zero while isMine is set, until onResume reads the signed-in user's id.
	 */
	private int userId;
	private String userName;
	private Handler handler;
	private final int ADD_NEW_INTERACTION = 12;
	private final int SHOW_VOTE_DETAIL = 13;
	private Button mNewInteraction;
	/**
	 * Number of delete requests sent in the current batch; deledCount counts their replies,
	 * whatever the outcome.
	 */
	private int delCount = 0;
	private int deledCount = 0;
	/**
	 * Starts as the selected items; each confirmed delete removes its item, so after all replies
	 * it holds only the failures.
	 */
	private List<Interaction> delList;
	private User ur;

	public InteractionListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.userId = Config.Default_UrId;
		if (null != getArguments()) {
			userId = getArguments().getInt("userid");
			// A userid of -1 means the signed-in user's own list; any other value is another user,
			// whose name the empty text uses.
			if (-1 == userId) {
				isMine = true;
				userId = 0;
			} else {
				userName = getArguments().getString("username");
			}
		}
		// The result of this request is ignored, because the callback is empty.
		InteractionTopicAsync async = new InteractionTopicAsync(16, new HttpAsyncCallback<InteractionTopic>() {

					@Override
					public void finish(boolean success, InteractionTopic object) {
					}
				});
		async.async();
		handler = new Handler();
	}

	@Override
	protected int contentViewLayoutId() {
		return R.layout.fragment_interactionlist;
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		v.setBackgroundColor(0xffe5e5e5);
		listview = (PullListView) v.findViewById(R.id.pullview);
		listview.setOnItemClickListener(this);
		listview.setPullLoadEnable(true);
		listview.setPullRefreshEnable(true);
		listview.setListViewListener(this);
		listview.setAdapter(null);
		mEmpty = (TextView) v.findViewById(R.id.empty_view);
		mNewInteraction = (Button) v.findViewById(R.id.addInteraction);
		if (isMine) {
			mNewInteraction.setOnClickListener(this);
		} else {
			mNewInteraction.setVisibility(View.GONE);
		}
		mNewInteraction.setVisibility(View.GONE);
	}

	/**
	 * Gets the signed-in user each time the fragment comes back, so a sign-in or sign-out made on
	 * another screen is seen here.
	 */
	@Override
	public void onResume() {
		super.onResume();
		ur = User.getUser();
		if (isMine) {
			// Signed out in own-list mode: drops any loaded data, turns off refresh and shows the
			// sign-in prompt without fetching anything.
			if (0 == ur.userid) { // user whether signin.
				listview.setPullRefreshEnable(false);
				if (list.size() > 0) {
					listview.setAdapter(null);
					adapter = null;
					list.clear();
				}

				showEmptyView(true, true);

				return;
			} else {
				userId = ur.userid;
			}
		}
		listview.setPullRefreshEnable(true);
		showEmptyView(false, false);

		// Fetches only when nothing is loaded; if there is data but the list view is empty, it
		// rebuilds the adapter instead of fetching again.
		if (list.size() == 0) {
			listview.setAdapter(null);

			getInteractions();
		} else {
			if (listview.isDataEmpty()) {
				setAdapter();
			}
		}
	}

	private void showEmptyView(boolean show, boolean noLogin) {
		// No handler means the fragment has been destroyed, so the views are not touched.
		if (handler == null)
			return;
		if (show) {
			if (isMine) {
				if (noLogin)
					mEmpty.setText(R.string.interaction_no_login);
				else
					mEmpty.setText(R.string.interaction_empty);
			} else {
				if (userName == null && getActivity() instanceof ProfileActivity) {
					userName = ((ProfileActivity) getActivity()).getUserName();
				}
				mEmpty.setText(getString(R.string.interaction_empty_ur, userName));
			}
			mEmpty.setVisibility(View.VISIBLE);
		} else {
			mEmpty.setVisibility(View.GONE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is not a data row, so position 1 maps to list index 0; any position outside
		// the list is ignored.
		int i = position - 1;
		if (i >= 0 && i < list.size()) {
			// In edit mode a click toggles the selection and the button shows the new count,
			// instead of opening the item.
			if (null != adapter && adapter.isEdit()) {
				adapter.onItemClicked(i);
				int count = adapter.getSelectedCount();
				mNewInteraction.setText(getString(R.string._del_interactions, count));
			} else {
				Interaction obj = list.get(i);
				Intent i1;
				// Type 1 items only open the detail screen. Other items are treated as votes and
				// opened for a result, so an updated vote can replace the old one.
				if (obj.getType() == 1) {
					i1 = new Intent(getActivity(), InteractionDetailActivity.class);
					i1.putExtra("DATA", (Serializable) obj);
					startActivity(i1);
				} else {
					InteractionVotes vote = (InteractionVotes) list.get(i);
					i1 = new Intent(getActivity(), InteractionDetailActivity.class);
					i1.putExtra("DATA", vote);
					startActivityForResult(i1, SHOW_VOTE_DETAIL);
				}

			}
		}
	}

	private void getInteractions() {
		Runnable runa = new Runnable() {
			public void run() {
				// The two requests run one after the other on the same background task; the talk
				// list asks for page 1 with 10 entries.
				String url = UrlUtils.getVoteListByUser(userId); // get all vote
				InputStream ins = HttpUtils.httpGet(url);
				String rs = StreamUtils.stream2String(ins);
				final List<InteractionVotes> tmp = InteractionVotes.parse(rs);
				url = UrlUtils.getTalkListByUser(userId, 1, 10);
				ins = HttpUtils.httpGet(url);
				rs = StreamUtils.stream2String(ins);
				final List<InteractionTopic> tmp1 = InteractionTopic.parse(rs);
				// A null handler means the fragment was destroyed, and the fetched data is never
				// shown. The list is filled on the main thread, where the adapter and clicks read it.
				if (null != handler) {
					handler.post(new Runnable() {
						public void run() {
							if (null != tmp && tmp.size() > 0) {
								for (InteractionVotes votes : tmp) {
									// Votes with no entries in their list are left out.
									if (null != votes.list && votes.list.size() > 0)
										list.add(votes);
								}
							}
							if (null != tmp1 && tmp1.size() > 0) {
								for (InteractionTopic topic : tmp1) {
									list.add(topic);
								}
							}
							setAdapter();
						}
					});
				}
			}
		};
		DBApplication.getInstance().submit(runa);
	}

	private void setAdapter() {
		adapter = new InteractionListAdapter(getActivity(), list);
		adapter.setFlag();
		listview.setAdapter(adapter);
		// The count is taken from the adapter, not from list, because it decides both the edit
		// button and the load-more state.
		int count = adapter.getCount();
		listview.stopRefresh();
		// Only InteractionListActivity has the edit button; a profile screen host has none.
		if (getActivity() instanceof InteractionListActivity) {
			InteractionListActivity aty = (InteractionListActivity) getActivity();
			aty.setEditButtonVisible(count == 0 ? false : true);
		}
		// A count that is not a multiple of 10 means the last page was not full, so load-more is
		// stopped: 23 items stops it, 20 leaves it on.
		if (count == 0 || count % 10 != 0) {
			listview.stopLoadMore(true);
			if (count == 0) {
				showEmptyView(true, false);
			}
		}
	}

	@Override
	public void onRefresh() {
		listview.setAdapter(null);
		adapter = null;

		list.clear();
		getInteractions();
	}

	@Override
	public void onLoadMore() {

		// Fetches no more data; it only ends the load-more animation after one second.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				listview.stopLoadMore(true);
			}
		}, 1000);
	}

	@Override
	public boolean giveUpTouchEvent(MotionEvent evt, int currLayoutY) {
		Fragment frag = getParentFragment();
		if (null != frag && frag instanceof MineFragment) {
		}
		// Always returns false, whatever the parent fragment is.
		return false;
	}

	@Override
	public void onClick(View v) {
		if (adapter.isEdit()) {
			delList = adapter.getSelectedItems();
			delCount = delList.size();
			deledCount = 0;
			// Shows the loading view once and sends every delete at the same time; deleteProgress
			// dismisses it after the last reply.
			if (delCount > 0) {
				FragmentV4Tool.showLoading(this, R.layout.loading_view);
				for (final Interaction ic : delList) {

					deleteInteraction(ic);
				}
			}
		} else {
			startActivityForResult(new Intent(getActivity(), AddInteractionActivity.class), ADD_NEW_INTERACTION);
		}
	}

	private void deleteInteraction(final Interaction ic) {
		HttpParams params;
		// Type 1 items are deleted as talks; any other type is deleted as a vote.
		if (ic.getType() == 1) {
			params = UrlUtils.deleteTalk(ic.getId());
		} else {
			params = UrlUtils.delVote(ic.getId());
		}
		HttpClient.getInstance().post(tag, params, new Http2UIStringCallback() {
			@Override
			public void onSuccess(String data) {
				// Only the reply "true" counts as success; an empty reply, a failure or any other
				// text keeps the item in delList.
				if ("true".equals("" + data)) {
					delList.remove(ic);
				}
				deledCount++;
				deleteProgress();
			}

			@Override
			public void onEmpty() {
				deledCount++;
				deleteProgress();
			}

			@Override
			public void onFailure(int errorCode, String errorInfo) {
				deledCount++;
				deleteProgress();
			}
		});
	}

	private void deleteProgress() {
		// Acts only on the last reply. With 3 items selected and 1 failing, deledCount reaches 3,
		// two items are removed and the button shows 1.
		if (deledCount == delCount) {
			List<Interaction> tmp = adapter.getSelectedItems();
			// An empty delList means every delete succeeded, so all selected items leave the list.
			if (delList.size() == 0) {
				for (Interaction ic : tmp)
					list.remove(ic);
				adapter.resetSelectedItems();
				adapter.notifyDataSetChanged();
				mNewInteraction.setText(getString(R.string._del_interactions, 0));
			} else {
				// Removes only the selected items missing from delList, which are the ones deleted
				// on the server.
				Iterator<Interaction> iter = tmp.iterator();
				while (iter.hasNext()) {
					Interaction ic = iter.next();
					if (-1 == delList.indexOf(ic)) {
						list.remove(ic);
					}
				}

				adapter.resetSelectedItems();
				// After the selection is reset, setUnSelect is called with the list index of each
				// item that failed to delete.
				iter = delList.iterator();
				while (iter.hasNext()) {
					Interaction ic = iter.next();
					adapter.setUnSelect(list.indexOf(ic));
				}

				adapter.notifyDataSetChanged();

				mNewInteraction.setText(getString(R.string._del_interactions, delList.size()));
				delList.clear();
				delList = null;
			}
			FragmentV4Tool.dismiss(this);
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == ADD_NEW_INTERACTION && resultCode == Activity.RESULT_OK) {
			Interaction interaction = null;

			Serializable obj = data.getSerializableExtra("data");
			if (obj instanceof InteractionTopic) {
				interaction = (InteractionTopic) obj;
			} else if (obj instanceof InteractionVotes) {
				interaction = (InteractionVotes) obj;
			}
			if (interaction != null) {
				// A new interaction is placed at the top without a refetch.
				list.add(0, interaction);
				adapter.notifyDataSetChanged();
			}
		} else if (requestCode == SHOW_VOTE_DETAIL && resultCode == Activity.RESULT_OK) {
			Serializable obj = data.getSerializableExtra("data");
			if (obj != null && (obj instanceof InteractionVotes)) {
				InteractionVotes vote = (InteractionVotes) obj;
				// Finds the old vote by equality and puts the returned vote in its place, keeping
				// its position.
				int index = list.indexOf(vote);
				if (-1 != index) {
					list.remove(index);
					list.add(index, vote);
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pending background tasks check handler, so from now on their results are dropped.
		handler = null;
		HttpClient.getInstance().cancel(tag);
		DBApplication.watch(this);
	}

	/**
	 * Restores the button to its add label and white text, and takes the adapter out of edit mode.
	 */
	public void endEdit() {
		mNewInteraction.setTextColor(Color.WHITE);
		mNewInteraction.setText(R.string._addinteraction);
		if (null != adapter)
			adapter.endEdit();
		mNewInteraction.setVisibility(View.GONE);
	}

	public void beginEdit() {
		mNewInteraction.setTextColor(Color.RED);
		// Starts the delete counter at 0, because no item is selected when edit mode begins.
		mNewInteraction.setText(getString(R.string._del_interactions, 0));
		if (null != adapter)
			adapter.beginEdit();
		mNewInteraction.setVisibility(View.GONE);
	}
}
