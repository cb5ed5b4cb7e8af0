/*
 * Builds the list-row view for a poll and sends the user's vote. getView inflates and caches one
 * view, fills the option radio group from votes.list and shows the vote total. Checking an option
 * posts it through Volley's request queue. On a "true" reply the local count goes up and the group
 * is locked. OnVotedListener applies a vote to the same shared fields without a request, and
 * getView re-applies checkedIndex later if the view did not exist yet.
 */
package cn.lorvitor.interaction;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.lorvitor.R;
import cn.lorvitor.app.DBApplication;
import cn.lorvitor.entity.ItemView;
import cn.lorvitor.https.UrlUtils;
import cn.lorvitor.interaction.entity.InteractionVotes;
import cn.lorvitor.interaction.entity.VoteItem;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.talbetra.AtyUtils;

import java.util.ArrayList;
import java.util.List;

import org.talbetra.MultiLineRadioGroup;

public class InteractionVotesView implements ItemView,MultiLineRadioGroup.OnCheckedChangedListener{
	
	private TextView mTitle;
	private TextView mCount;
	private UserView userView;
	private View view;
	
	private MultiLineRadioGroup mVoteRg;
	/**
	 * -1 means no option is recorded as voted; otherwise this is an index into votes.list.
	 */
	private int checkedIndex=-1;
	
	public OnVotedListener listener;
	private Activity aty;
	private InteractionVotes votes;
	public InteractionVotesView(Activity aty, InteractionVotes votes) {
		this.votes=votes;
		this.aty=aty;
		listener=new OnVotedListener(this);
	}
	
	@Override
	public View getView(Context context, View convertView) {
		// The view is built once and then returned on every later call, so radios are added only
		// once.
		if (view==null) {
			view = LayoutInflater.from(context).inflate(R.layout.interaction_layout_vote, null);

			mTitle=(TextView)view.findViewById(R.id.detail_title);
			mTitle.setText(""+votes.title);
			mCount=(TextView)view.findViewById(R.id.detail_count);
			
			mVoteRg=(MultiLineRadioGroup)view.findViewById(R.id.rg);
			mVoteRg.setChoiceMode(true);
			mVoteRg.setOnCheckChangedListener(this);
			
			userView=new UserView(view);
			userView.setupView(votes.urIcon, votes.urName, votes.date);
			addRadios();
		}
		// Restores the voted option, for example one set by OnVotedListener before the view
		// existed.
		if (checkedIndex!=-1) {
			mVoteRg.setItemChecked(checkedIndex);
		}
		// The total is re-read on each call, so counts changed by a vote show up when the row is
		// redrawn.
		mCount.setText(context.getString(R.string.vote_count, votes.getVotesNum()));
		return view;
	}
	private void addRadios() {
		
		if (votes==null || votes.list==null ||votes.list.isEmpty()) {
			return;
		}
		List<String> arrs=new ArrayList<String>();
		for (VoteItem item : votes.list) {
			arrs.add(item.name);
		}
		// Labels are added in list order, so a radio's position equals its index in votes.list.
		mVoteRg.addAll(arrs);
	}
	
	public int getCheckIndex(){
		return checkedIndex;
	}
	
	public static class OnVotedListener{
		
		private InteractionVotesView view;
		
		public OnVotedListener(InteractionVotesView view) {
			this.view=view;
		}
		
		/**
		 * Only votePois[0] is used and it must exist. The votes argument is only null-checked; the
		 * counter that changes is the view's own votes.
		 */
		public void onVoted(InteractionVotes votes,int...votePois){
			
			if (view!=null && votes!=null) {
				view.votes.list.get(votePois[0]).num+=1;
				view.checkedIndex=votePois[0];
				// mVoteRg is null until getView has run. In that case only the data and
				// checkedIndex change, and getView applies them later.
				if (view.mVoteRg!=null) {
					view.mVoteRg.setEnabled(false);
					view.mVoteRg.setItemChecked(view.checkedIndex);
					view.mCount.setText(view.aty.getString(R.string.vote_count, view.votes.getVotesNum()));
				}
			}
		}
	}
	
	@Override
	public void onItemChecked(MultiLineRadioGroup group,final int position,boolean checked) {
		if (checked) {// 选中一个，就提交投票统计
			
			if (votes.list==null || votes.list.size()<=0) {
				return;
			}
			// The URL is built from the checked option's id, looked up by the radio position.
			String  url=UrlUtils.voteTopic(votes.list.get(position).id);
			StringRequest sr=new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					// Only the exact body "true" counts as success; any other body shows the
					// failure toast.
					if ("true".equals(response)) {
						checkedIndex=position;
						votes.list.get(position).num+=1;
						// Disabling the group stops a second vote. The radio is already checked by
						// the user, so it is not set here.
						mVoteRg.setEnabled(false);
						mCount.setText(aty.getString(R.string.vote_count, votes.getVotesNum()));
						AtyUtils.showToast(aty, R.string.vote_success);
					}else {
						AtyUtils.showToast(aty, R.string.vote_fail);
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					AtyUtils.showToast(aty, R.string.vote_fail);
				}
			});
			DBApplication.getInstance().getRequestQueue().add(sr);
		}
	}
	
}
