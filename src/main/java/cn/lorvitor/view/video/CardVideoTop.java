/*
 * Fills the header of a feed list item with the poster's avatar, name, date and title, plus a
 * second user row for shared items. The constructor binds views by id and gives one click listener
 * to both avatars and both names, so that listener has to tell them apart by view. getTop builds
 * the styled name text used on both rows.
 */
package cn.lorvitor.view.video;

import android.net.Uri;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import cn.lorvitor.R;
import cn.lorvitor.app.Config;
import cn.lorvitor.app.Utils;
import cn.lorvitor.entity.FeedListItem;
import cn.lorvitor.helper.CjDate;

import com.facebook.drawee.view.SimpleDraweeView;

public class CardVideoTop {
    private SimpleDraweeView mUserIcon, mUserIcon2;
    private TextView mUserName, mUserName2, mDate;
    private TextView mTitle;

    private View mUser2;

    public CardVideoTop(View view, View.OnClickListener onClickListener) {
        mUserIcon = (SimpleDraweeView) view.findViewById(R.id.imageview_main);
        mUserIcon2 = (SimpleDraweeView) view.findViewById(R.id.imageview_sub);
        mUserName = (TextView) view.findViewById(R.id.textview_content);
        mUserName2 = (TextView) view.findViewById(R.id.textview_content_sub);
        mDate = (TextView) view.findViewById(R.id.textview_date);
        mTitle = (TextView) view.findViewById(R.id.textview_content_title);
        mUser2 = view.findViewById(R.id.listitem_top1);

        mUserIcon.setOnClickListener(onClickListener);
        mUserIcon2.setOnClickListener(onClickListener);
        mUserName.setOnClickListener(onClickListener);
        mUserName2.setOnClickListener(onClickListener);
    }

    public void setVideo(FeedListItem item) {
        SpannableString contentTop;
        // For a share, the first row reads the name plus the share phrase, and the second row
        // shows the other user's name with a suffix chosen by whether the item is a video.
        if (item.getType() == FeedListItem.type_share) {
            mUser2.setVisibility(View.VISIBLE);
            mUserIcon2.setImageURI(Uri.parse(item.getIcon2()));
            contentTop = getTop(1, item.getUserName(), "分享了");
            String s = item.isVideo() ? "的视频" : "的图文";
            mUserName2.setText(getTop(0, item.getUserName2(), s));
        } else {
            mUser2.setVisibility(View.GONE);
            contentTop = getTop(1, item.getUserName());
        }
        mUserName.setText(contentTop);
        mTitle.setText(item.getTitle());
        // The raw time string is parsed with Config.DateFormat and then reformatted by CjDate for
        // display.
        String date = CjDate.getTime(CjDate.dateFromString(item.getTime(), Config.DateFormat));//date
        mDate.setText(date);
        mUserIcon.setImageURI(Uri.parse(item.getIcon()));
    }

    public void hideTitle(boolean hide) {
        mTitle.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    /**
     * flag 1 sizes the text at 15dp and any other value at 14dp. With exactly two params the
     * result is "first second", with the second part coloured from index first.length()+1; e.g.
     * "abc" and "xy" give "abc xy", coloured from 4 to 6. Any other count styles only params[0].
     */
    private SpannableString getTop(int flag, String... params) {
        float f;
        if (flag == 1)
            f = 15.0f;
        else
            f = 14.0f;

        SpannableString ss;
        if (params.length == 2) {
            String source = params[0] + " " + params[1];
            ss = new SpannableString(source);
            ss.setSpan(new ForegroundColorSpan(0xffa2a2a2), params[0].length() + 1, source.length(),
                    32);

            ss.setSpan(new AbsoluteSizeSpan(Utils.dip2px(f)), 0, ss.length(),
                    32);
        } else {
            ss = new SpannableString(params[0]);
            ss.setSpan(new AbsoluteSizeSpan(Utils.dip2px(f)), 0, ss.length(),
                    32);
        }

        return ss;
    }
}
