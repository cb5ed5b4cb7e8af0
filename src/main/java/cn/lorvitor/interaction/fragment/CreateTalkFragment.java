/*
 * Form for creating a talk topic from a title, a description and optional related videos. The
 * related videos are kept in mRelatedVideos, sent to RelatedContentActivity as JSON and read back
 * in onActivityResult, which also updates the relation labels. newTalk checks the form, shows a
 * loading view and posts to the server under tag. Each callback dismisses the loading view and
 * reports to the host, which must be an AddInteractionActivity because of the casts. onDestroy
 * cancels any request still pending under the same tag.
 */
package cn.lorvitor.interaction.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.lorvitor.R;
import cn.lorvitor.activity.AddInteractionActivity;
import cn.lorvitor.activity.RelatedContentActivity;
import cn.lorvitor.app.DBApplication;
import cn.lorvitor.app.User;
import cn.lorvitor.entity.VideoItem;
import cn.lorvitor.https.UrlUtils;
import cn.lorvitor.interaction.entity.InteractionTopic;

import com.talbetra.AtyUtils;
import com.talbetra.callback.Http2UIObjectCallback;
import com.talbetra.easyloading.ActivityTool;
import com.talbetra.easyloading.LoadingSupportFragment;
import com.talbetra.request.HttpClient;
import com.talbetra.request.HttpParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateTalkFragment extends LoadingSupportFragment implements
		OnClickListener {

	/**
	 * The same tag is used for the post in newTalk and the cancel in onDestroy.
	 */
	final String tag = "CreateTalkFragment";
	private EditText mTitle;
	private EditText mSubTitle;
	private Button mSend;
	private TextView mRelation;
	private TextView mShowDetail;
	/**
	 * Created in onCreate, so it exists before any click or result arrives and is never null
	 * afterwards.
	 */
	private List<VideoItem> mRelatedVideos;
	/**
	 * Request code that onActivityResult matches to recognize the related-content result.
	 */
	private final int AddRelatedContent = 10;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mRelatedVideos = new ArrayList<VideoItem>();
	}

	@Override
	protected int contentViewLayoutId() {
		return R.layout.fragment_new_talk;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		mTitle = (EditText) view.findViewById(R.id.title);
		mSubTitle = (EditText) view.findViewById(R.id.description);
		mSend = (Button) view.findViewById(R.id.send);
		mSend.setOnClickListener(this);
		mRelation = (TextView) view.findViewById(R.id.addRelatedContent);
		mRelation.setOnClickListener(this);
		mShowDetail = (TextView) view.findViewById(R.id.showDetail);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.send:
			newTalk();
			break;
		case R.id.addRelatedContent:
		case R.id.showDetail:
			// The current selection is passed as a JSON array so the picker starts from it; the
			// returned result replaces the whole list.
			startActivityForResult(
					new Intent(getActivity(), RelatedContentActivity.class)
							.putExtra("data",
									DBApplication.getInstance().gson()
											.toJson(mRelatedVideos)),
					AddRelatedContent);
			break;

		default:
			break;
		}
	}

	public void newTalk() {
		String title, subTitle;
		title = mTitle.getText().toString();
		subTitle = mSubTitle.getText().toString();

		// Both fields are required; if either is empty, only a toast is shown and no request is
		// sent.
		if (TextUtils.isEmpty(title) || TextUtils.isEmpty(subTitle)) {
			AtyUtils.showToast(getActivity(), "请输入主题和简介");
			return;
		}

		// Shown before the request and dismissed in onSuccess, onEmpty and onFailure.
		ActivityTool.showLoading(getActivity(), R.layout.loading_view);

		// getIds supplies the related video ids, an empty array when none are chosen.
		HttpParams params = UrlUtils.addTalk(User.getUser().userid, title,
				subTitle, getIds());
		HttpClient.getInstance().post(tag, params,
				new Http2UIObjectCallback<InteractionTopic>() {

					@Override
					public InteractionTopic onHttpSuccess(String data) {
						InteractionTopic topic = null;
						try {
							JSONObject cjson = new JSONObject(data);
							JSONObject topicJson = cjson
									.getJSONObject("talkVO");
							topic = InteractionTopic.fromJson(topicJson);
							User ur = User.getUser();
							topic.urId = ur.userid;
							topic.urIcon = ur.headPic;
							topic.urName = ur.getUsername();
						} catch (Exception e) {
							topic = null;
						}
						return topic;
					}

					@Override
					public void onSuccess(InteractionTopic data) {
						// showNewInteractoinResult gets true and the new topic here, and false
						// with null in onEmpty and onFailure.
						ActivityTool.dismiss(getActivity());
						((AddInteractionActivity) getActivity())
								.showNewInteractoinResult(true, 0, data);
					}

					@Override
					public void onEmpty() {
						ActivityTool.dismiss(getActivity());
						((AddInteractionActivity) getActivity())
								.showNewInteractoinResult(false, 0, null);
					}

					@Override
					public void onFailure(int errorCode, String errorInfo) {
						ActivityTool.dismiss(getActivity());
						((AddInteractionActivity) getActivity())
								.showNewInteractoinResult(false, 0, null);
					}
				});
	}

	@Override
	public String toString() {
		return "话题";
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		HttpClient.getInstance().cancel(tag);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == AddRelatedContent && resultCode == Activity.RESULT_OK) {
			String json = data.getStringExtra("data");
			try {
				// The list is cleared before parsing, so a JSONException partway through leaves
				// only the items read before it, and the labels keep their previous text.
				mRelatedVideos.clear();
				JSONArray array = new JSONArray(json);
				for (int i = 0; i < array.length(); i++) {
					// Each element is turned back into text and decoded by gson into a VideoItem.
					VideoItem relatedVideo = DBApplication.getInstance()
							.gson().fromJson(array.get(i).toString(),
									VideoItem.class);
					mRelatedVideos.add(relatedVideo);
				}
				// With videos, the relation label lists their titles left-aligned and showDetail
				// shows the count. With none, the label returns to its centered default and
				// showDetail is hidden.
				if (mRelatedVideos.size() > 0) {
					mRelation.setText(getRelations());
					mRelation.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
					mShowDetail.setText(getString(R.string._show_allrelated,
							mRelatedVideos.size()));
					mShowDetail.setVisibility(View.VISIBLE);
				} else {
					mRelation.setText("关联");
					mRelation.setGravity(Gravity.CENTER);
					mShowDetail.setVisibility(View.GONE);
				}
			} catch (JSONException e) {
			}
		}
	}

	/**
	 * Joins the titles with "、", with no separator after the last; for example, titles A, B and C
	 * give "A、B、C".
	 */
	private String getRelations() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < mRelatedVideos.size(); i++) {
			sb.append(mRelatedVideos.get(i).getTitle());
			if (i < mRelatedVideos.size() - 1) {
				sb.append("、");
			}
		}
		return sb.toString();
	}

	/**
	 * The ids follow the order of mRelatedVideos, and an empty list gives an empty array.
	 */
	public Object[] getIds() {
		Object[] ids = new Object[mRelatedVideos.size()];
		for (int i = 0; i < mRelatedVideos.size(); i++) {
			ids[i] = mRelatedVideos.get(i).getId();
		}
		return ids;
	}
}
