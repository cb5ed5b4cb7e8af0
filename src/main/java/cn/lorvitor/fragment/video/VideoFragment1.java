/*
 * Lists a video's info header followed by its vote and talk-topic rows in a PullListView hosted by
 * VideoActivity. viewList holds the rows: setAdapter keeps VideoInfoView at index 0 and binds a
 * fresh ViewAdapter, and getInteractions appends rows fetched by an AsyncTask. onResume fetches
 * only while the list holds just the header, and update() starts over with a new list for the
 * activity's current video. giveUpTouchEvent tells the enclosing StickyLayout when the list is at
 * its top so it can take the touch.
 */
package cn.lorvitor.fragment.video;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.lorvitor.R;
import cn.lorvitor.activity.VideoActivity;
import cn.lorvitor.adapter.ViewAdapter;
import cn.lorvitor.app.Converter;
import cn.lorvitor.app.Util;
import cn.lorvitor.app.Utils;
import cn.lorvitor.entity.ItemView;
import cn.lorvitor.helper.RStringUtils;
import cn.lorvitor.https.UrlUtils;
import cn.lorvitor.interaction.InteractionTopicView;
import cn.lorvitor.interaction.InteractionVotesView;
import cn.lorvitor.interaction.entity.InteractionTopic;
import cn.lorvitor.interaction.entity.InteractionVotes;
import cn.lorvitor.view.MineLayout;
import cn.lorvitor.view.StickyLayout;

import com.talbetra.StreamUtils;

import java.util.ArrayList;
import java.util.List;

import org.pulllistview.PullListView;

public class VideoFragment1 extends Fragment implements StickyLayout.OnGiveUpTouchEventListener{	
	private VideoActivity mAc;
	private PullListView listView;
	private List<ItemView> viewList;
	private VideoInfoView videoInfoView;
	private ViewAdapter adapter;
	private Handler handler;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The host must be VideoActivity; mAc supplies the video id, the video data and the sticky
		// layout status.
		mAc = (VideoActivity) getActivity();
		if (viewList == null) {
			viewList = new ArrayList<ItemView>();					
		}
		
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1://数据装载完毕，更新ViewAdapter
					if(adapter != null){
						adapter.notifyDataSetChanged();
					}
					break;
				default:
					break;
				}
			}
		};
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.pulllistview, null);
		listView = (PullListView)v.findViewById(R.id.pullview);
		// No adapter until onResume calls setAdapter; pull-to-refresh and load-more stay off.
		listView.setAdapter(null);
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(false);
		return v;
	}
	
	public void onResume() {
		super.onResume();			
		
		setAdapter();
		
		//读取互动信息
		if (viewList != null && viewList.size() == 1) {
			getInteractions(mAc, mAc.getVideoId(), null);
		}
	}
	
	/**
	 * Public form with a different argument order that also creates the list if missing, so a
	 * caller can receive the result through its own handler.
	 */
	public void getInteractions(int id,Handler resultHandler,Context context) {
		if (viewList == null) {
			viewList = new ArrayList<ItemView>();
		}		
		getInteractions(context,id, resultHandler);
	}

	private void getInteractions(Context context,int id,Handler resultHandler) {
		// A non-positive id starts no request and sends no message.
		if (id > 0) {

			final String url1 = UrlUtils.getVotes(id, 1);
			final String url2 = UrlUtils.getTalkListByVideo(id);

			new AsyncTask<String, Void, Boolean>() {
				// Rows are made off the main thread and join the shown list on it, in onPostExecute:
				// the list of the video they were asked for, not a newer one that update() made.
				List<ItemView> found = new ArrayList<ItemView>(), shown = viewList;

				@Override
				protected Boolean doInBackground(String... params) {

					// found is new for each task, so size is 0 and the result is true when any row
					// was made, e.g. two votes and no topics give true.
					int size = found.size();

					String str1 = StreamUtils.stream2String(Util.getInputStream(url1), "utf-8");
					List<InteractionVotes> list1 = InteractionVotes.parse(str1);
					if (list1 != null && list1.size() > 0) {
						for (InteractionVotes vote : list1) {
							found.add(new InteractionVotesView(
									getActivity(), vote));
						}
					}
					
					String str2 = StreamUtils.stream2String(Util.getInputStream(url2), "utf-8");
					List<InteractionTopic> list2 = InteractionTopic.parse(str2);
					if (list2 != null && list2.size() > 0) {
						for (InteractionTopic topic : list2) {
							found.add(new InteractionTopicView(getActivity(), topic));
						}
					}

					return found.size() == size ? false : true;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					shown.addAll(found);
					// A caller's handler receives 1 when rows were found and 0 otherwise; without
					// one, the fragment's adapter is refreshed directly.
					if (resultHandler != null) {
						resultHandler.sendEmptyMessage(result ? 1 : 0);
					} else {
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}.execute(url1, url2);
		}
	}
	
	/**
	 * setAdapter runs before the fetch so the new list already holds the header when the task
	 * captures it as shown.
	 */
	public void update(){
		if(listView != null){
			listView.setAdapter(null);
		}
		viewList = new ArrayList<ItemView>();
		setAdapter();
		getInteractions(mAc, mAc.getVideoId(), null);
	}
	
	private void setAdapter(){
		// A new list never contains the current header, so each new list gets a fresh
		// VideoInfoView at index 0.
		if(!viewList.contains(videoInfoView)){
			videoInfoView = new VideoInfoView();
			viewList.add(0, videoInfoView);
		}
		adapter = new ViewAdapter(mAc, viewList);
		listView.setAdapter(adapter);
	}
	
	@Override
	public boolean giveUpTouchEvent(MotionEvent event,int orientation) {	
		if(mAc.getStatus() == MineLayout.STATUS_COLLAPSED){
			if(listView != null && listView.getFirstVisiblePosition() == 0 && listView.getFirstVisiblePosition() == 0){
				View c = listView.getChildAt(0);
				if(c != null){
					return  c.getTop() == 0 ? true : false;
				}else{
					return false;
				}
			}else{
				return false;
			}
		}else{
			return false;
		}
	}
	
	
	class VideoInfoView implements ItemView{
		private View mLayout;
		private TextView mTitle;
		private TextView mWatch;
		private TextView mCreatime;
		private TextView mIntroduction;
		private String mProgrameInfo = "";
		private final String tag = "VideoInfoView";
				
		@Override
		public View getView(Context context, View convertView) {
			// Inflates a new layout on every call and ignores convertView, so the fields always
			// point at the latest copy.
			mLayout = LayoutInflater.from(mAc).inflate(R.layout.playvideo_tab1, null);
			mTitle = (TextView)findViewById(R.id.play_title);
			mWatch = (TextView)findViewById(R.id.play_watch);
			mCreatime = (TextView)findViewById(R.id.play_createtime);
			mIntroduction = (TextView)findViewById(R.id.play_introduction);
			setPlayerInfo();
			return mLayout;
		}
		
		protected void setPlayerInfo()
		{
			mAc.setVideoTitle();
			if (mAc.getVideo() != null) {
				mTitle.setText(mAc.getVideo().getTitle());
				String watch = "" + mAc.getVideo().getTotal_vv();
				int vCount = Utils.string2Int(watch, 0);
				String watchCount = Converter.getViewCount(vCount);
				// Separates the last three characters of the formatted count from the rest, e.g.
				// "123456" becomes "123" and "456"; a string shorter than three characters would
				// throw.
				String s1 = watchCount.substring(0, watchCount.length()- 3);
				String s2 = watchCount.substring(watchCount.length()- 3);
				mWatch.setText(RStringUtils.getPlayFormText("", s1, s2));
				String intro = mAc.getVideo().getDeschead();
				// An empty description, one equal to the title or the literal "null" is replaced
				// by a fixed no-description message.
				if (intro.equals("")
						|| intro.equals(mAc.getVideo().getTitle())
						|| intro.equals("null")) {
					intro = "暂无视频简介!";
				}
				mCreatime.setText(mAc.getVideo().getCreatetime());
				mIntroduction.setText(intro);
			}
		}
		
		/**
		 * Looks up views in the most recently inflated layout, so it must follow the inflate in
		 * getView.
		 */
		private View findViewById(int id){
			return mLayout.findViewById(id);
		}
	}

}
