/*
 * Binds one list row that shows either a vote or a talk topic, with every sub-view looked up once
 * in the constructor. setVote and setTopic each fill the shared header with the avatar, name,
 * relative post time and title. Each then switches the talk section and the two vote sections
 * between visible and gone, so a row reused for the other kind shows only its own parts. Vote
 * options go into a LinearLayout whose child rows are reused across binds and trimmed to the
 * number shown. getFormatString colors part of a count label, and setEditFlag sizes an edit
 * overlay to the row's measured height.
 */
package cn.lorvitor.interaction.entity;

import android.content.Context;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorvitor.R;
import cn.lorvitor.app.Config;
import cn.lorvitor.app.Utils;
import cn.lorvitor.helper.CjDate;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Date;
import java.util.List;

public class InteractionView {

	/**
	 * mUser, mTalk, mVote and mVoteAppend are the containers whose visibility setVote, setTopic
	 * and hideUser switch.
	 */
	private View view, mUser, mTalk, mVote, mVoteAppend;
	private SimpleDraweeView mIcon;
	private TextView mUserName, mTitle, mPostdate, mSubTitle, mVoteMore,
			mTalksCount, mVoteNumbs, mVoteRsNumbs, mVoteTimeline;
	private LinearLayout mVoteItems;
	private Context context;
	private ImageView mEditBoard;

	/**
	 * All lookups happen here, so the given view must already contain the user, talk, vote and
	 * append sub-layouts; if a container is missing, the chained findViewById calls on it throw a
	 * NullPointerException.
	 */
	public InteractionView(Context context, View view) {
		this.context = context;
		this.view = view;
		mUser = view.findViewById(R.id.listitem_interaction_user);
		mIcon = (SimpleDraweeView) mUser.findViewById(R.id.chart_head);
		mUserName = (TextView) mUser.findViewById(R.id.textview_content);

		mTitle = (TextView) view.findViewById(R.id.title);
		mPostdate = (TextView) view.findViewById(R.id.postdate);

		mTalk = view.findViewById(R.id.listitem_interaction_talk);
		mSubTitle = (TextView) mTalk.findViewById(R.id.subtitle);
		mTalksCount = (TextView) mTalk.findViewById(R.id.talks_count);

		mVote = view.findViewById(R.id.listitem_interaction_vote);
		mVoteItems = (LinearLayout) mVote.findViewById(R.id.votes_items);
		mVoteNumbs = (TextView) mVote.findViewById(R.id.votes_num);
		mVoteRsNumbs = (TextView) mVote.findViewById(R.id.votes_num1);

		mVoteAppend = view.findViewById(R.id.votes_append);
		mVoteMore = (TextView) mVoteAppend.findViewById(R.id.voteitems_more);
		mVoteTimeline = (TextView) mVoteAppend
				.findViewById(R.id.votes_timeline);

		mEditBoard = (ImageView) view.findViewById(R.id.edit_board);
	}

	public void setVote(InteractionVotes votes) {

		mIcon.setImageURI(Uri.parse(votes.urIcon + ""));
		mUserName.setText(votes.urName + "");
		mTalk.setVisibility(View.GONE);
		mVote.setVisibility(View.VISIBLE);
		mVoteAppend.setVisibility(View.VISIBLE);

		// The "T" separator is replaced by a space before parsing with Config.DateFormat, and
		// CjDate.getTime then formats the parsed date for display.
		Date date = CjDate.dateFromString(votes.date.replace("T", " "),
				Config.DateFormat);
		mPostdate.setText(CjDate.getTime(date));
		mTitle.setText(votes.title + "");

		// The count is the total over all options from getVotesNum, not just the two rows shown.
		String voteNumber = context.getString(R.string.vote_count,
				votes.getVotesNum());
		// The span runs from index 5 to the end, leaving the first five characters plain; setSpan
		// throws if the formatted string is shorter than five characters.
		mVoteNumbs.setText(getFormatString(voteNumber, 0xff4573c8, 5,
				voteNumber.length()));

		setVoteItems(votes);
		String endtime = "2天后结束";
		// Colors all but the last two characters of the timeline label.
		mVoteTimeline.setText(getFormatString(endtime, 0xff4573c8, 0,
				endtime.length() - 2));
	}

	/**
	 * Renders at most the first two items. The "more" label shows when the list has more than
	 * two items. Rows left from a longer vote this row showed before are removed.
	 */
	private void setVoteItems(InteractionVotes votes) {
		List<VoteItem> list = votes.list;
		if (null == list || list.size() == 0) {
			mVoteItems.removeAllViews();
			mVoteMore.setVisibility(View.GONE);
			return;
		}
		// index counts the rows filled so far and is also the child position each option is
		// written to; the loop stops after two.
		int index = 0;
		for (VoteItem item : list) {
			addVoteItem(item, index, votes.getVotesNum());
			index++;
			if (index >= 2)
				break;
		}
		// Drops any children beyond the rows just filled. For example, a row that last showed two
		// options and now gets a one-option vote has index 1 and two children, so one view is
		// removed; when the counts are equal, zero views are removed.
		mVoteItems.removeViews(index, mVoteItems.getChildCount() - index);
		if (list.size() > 2) {
			mVoteMore.setVisibility(View.VISIBLE);
		} else {
			mVoteMore.setVisibility(View.GONE);
		}
	}

	/**
	 * Reuses the child at position index when there is one, otherwise inflates a new row and
	 * appends it. Because setVoteItems fills positions 0 and 1 in order, an appended view always
	 * lands at position index.
	 */
	private void addVoteItem(VoteItem item, int index, int total) {
		View view;
		if (index >= mVoteItems.getChildCount()) {
			// Inflating with a null parent drops the layout params of the XML root, so explicit
			// full-width, wrap-height params are supplied when adding.
			view = LayoutInflater.from(context).inflate(
					R.layout.listitem_interaction_voteitem, null);
			LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			mVoteItems.addView(view, lps);

			setupVoteItemView(item, view, total);
		} else {
			view = mVoteItems.getChildAt(index);
			setupVoteItemView(item, view, total);
		}
	}

	private void setupVoteItemView(VoteItem item, View view, int total) {
		TextView name = (TextView) view.findViewById(R.id.vote_item);
		TextView per = (TextView) view.findViewById(R.id.vote_percent);

		name.setText(item.name + "");
		// total is the sum over every item, so each percentage is of all votes, not just the rows
		// shown. A total of 0 counts as 1, as on the detail screen, so a new vote shows 0.00 %.
		per.setText(String.format("%.2f ", item.num * 100.0f / Math.max(total, 1)) + "%");
	}

	/**
	 * Shows the talk section and hides both vote sections, the reverse of setVote, so a holder can
	 * move between the two kinds.
	 */
	public void setTopic(InteractionTopic topic) {
		mIcon.setImageURI(Uri.parse(topic.urIcon + ""));
		mUserName.setText(topic.urName + "");
		mTalk.setVisibility(View.VISIBLE);
		mVote.setVisibility(View.GONE);
		mVoteAppend.setVisibility(View.GONE);

		Date date = CjDate.dateFromString(topic.date.replace("T", " "),
				Config.DateFormat);
		mPostdate.setText(CjDate.getTime(date));
		mTitle.setText(topic.title + "");
		mSubTitle.setText(topic.subtitle + "");
		// The talk_count label is formatted from topic.getId() and colored except for its last two
		// characters.
		String string = context.getString(R.string.talk_count, topic.getId());
		mTalksCount.setText(getFormatString(string, 0xff4573c8, 0,
				string.length() - 2));
	}

	/**
	 * Applies one foreground-color span over [start, end); both bounds must lie within the string,
	 * or setSpan throws.
	 */
	private SpannableString getFormatString(String string, int color, int start,
			int end) {

		SpannableString ss = new SpannableString(string);
		ForegroundColorSpan span = new ForegroundColorSpan(color);
		ss.setSpan(span, start, end, 32);
		return ss;
	}

	/**
	 * A false flag makes the board INVISIBLE, so it keeps its space in the layout. A true flag
	 * sets the board's height to the row's measured height minus 4 dp, so the row must already
	 * have been measured. For example, a 200 px row where 4 dp is 8 px gives a 192 px board.
	 */
	public void setEditFlag(boolean flag) {
		if (!flag) {
			mEditBoard.setVisibility(View.INVISIBLE);
		} else {
			ViewGroup.LayoutParams lps = mEditBoard.getLayoutParams();
			lps.height = view.getMeasuredHeight() - Utils.dip2px(4.0f);
			mEditBoard.setLayoutParams(lps);
			mEditBoard.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Neither setVote nor setTopic makes mUser visible again, so once hidden it stays hidden for
	 * this holder.
	 */
	public void hideUser() {
		mUser.setVisibility(View.GONE);
	}
}
