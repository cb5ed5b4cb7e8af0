/*
 * Shows MyMessageItem rows with the sender's avatar, name, text and time, and opens
 * ProfileActivity for the sender when the avatar is tapped. Each bind hands the current item to
 * the reused Holder through setMessage, so an avatar click uses the message now shown in that row.
 * Empty content on a concern-users push type is replaced by a generated line. Timestamps longer
 * than 16 characters are reformatted through CjDate.
 */
package cn.lorvitor.adapter;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.lorvitor.R;
import cn.lorvitor.activity.ProfileActivity;
import cn.lorvitor.app.Config;
import cn.lorvitor.app.GtReceiver;
import cn.lorvitor.entity.MyMessageItem;
import cn.lorvitor.helper.CjDate;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * 信息列表的Adapter
 * 
 */
public class MessageListAdapter extends BaseAdapter {
	/**
	 * 所有的消息列表
	 */
	private List<MyMessageItem> list;

	public MessageListAdapter(List<MyMessageItem> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return (list == null) ? null : list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		View v = convertView;
		if (v == null || v.getTag() == null) {
			holder = new Holder();
			v = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.listitem_message, null);
			holder.head = (SimpleDraweeView) v
					.findViewById(R.id.imageview);
			holder.name = (TextView) v.findViewById(R.id.textview_name);
			holder.content = (TextView) v
					.findViewById(R.id.textview_content);
			holder.date = (TextView) v.findViewById(R.id.textview_date);
			holder.head.setOnClickListener(holder);
			v.setTag(holder);
		} else {
			holder = (Holder) v.getTag();
		}
		MyMessageItem obj = list.get(position);
		// Like the name, the headPic gets a "" guard, so a sender with no head picture gives
		// Uri.parse the text "null" and not null.
		holder.head.setImageURI(Uri.parse(obj.from.headPic + ""));
		holder.name.setText(obj.from.getUsername()+"");
		String content = obj.content;
		// Only an empty string is replaced, so null content is passed through unchanged. The type
		// must be non-null for the equals call.
		if("".equals(content) && obj.type.equals(GtReceiver.PushMessageType.concernUsers.getName())){
			content = obj.from.getUsername() + " 关注了你";
		}
		holder.content.setText(content);
		
		// The "" guard turns a null addTime into "null", which is shown as is. Values of 16
		// characters or fewer are shown unchanged. Longer values have their T replaced by a space,
		// are parsed with Config.DateFormat and are reformatted by CjDate.getTime.
		String time = obj.addTime + "";
		if(time.length() >16 ){
			time = CjDate.getTime(CjDate.dateFromString(time.replace("T", " ")
					, Config.DateFormat));
		}
		holder.setMessage(obj);
		holder.date.setText(time);
		return v;
	}

	/**
	 * As a static class, Holder keeps no reference to the adapter and reaches the sender only
	 * through the message set on it.
	 */
	private static class Holder implements View.OnClickListener {
		SimpleDraweeView head;
		TextView name;
		TextView content;
		TextView date;
		private MyMessageItem message;

		@Override
		public void onClick(View v) {
			// The extra "DbUser" carries message.from. setMessage has already run during the bind
			// that made the row visible.
			Intent i = new Intent(v.getContext(), ProfileActivity.class)
			.putExtra("DbUser", message.from);
			v.getContext().startActivity(i);
		}

		public void setMessage(MyMessageItem message) {
			this.message = message;
		}

	}
}
