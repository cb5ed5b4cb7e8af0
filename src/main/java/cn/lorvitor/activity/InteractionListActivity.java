/*
 * Shows the like records of the current user or of another user in a single
 * InteractionListFragment. The userid extra decides the mode: without it the screen shows the
 * user's own list, adds an edit button to the toolbar and uses the "mine" title; with it the
 * screen passes the username on and puts it in the title.
 */
package cn.lorvitor.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import cn.lorvitor.R;
import cn.lorvitor.activity.superactivity.SuperTitle2CenterToolbarActivity;
import cn.lorvitor.interaction.fragment.InteractionListFragment;
import cn.lorvitor.view.toolbar.Toolbar3;

/**
 *
 *  用户或者我的
 *  点赞记录界面
 *
 */
public class InteractionListActivity extends SuperTitle2CenterToolbarActivity {

    private Button edit;
    private InteractionListFragment fragment;
    private int userid;
    private String username;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_content_fragment2);

        Bundle bd  = new Bundle();
        // A missing extra yields -1, and -1 stands for the user's own records throughout this
        // class.
        userid = getIntent().getIntExtra("userid", -1);
        bd.putInt("userid", userid);

        //不是查看自己时要穿入昵称
        if(-1 != userid) {
            username = getIntent().getStringExtra("username");
            bd.putString("username", username);
        } else {
            //编辑按钮
            edit = Toolbar3.setRightClickListener(mToolbar, getString(R.string._edit), this);
            edit.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
            edit.setVisibility(View.INVISIBLE);
        }

        //获取这个用户的点赞记录
        fragment = new InteractionListFragment();
        // The arguments are set before the transaction is committed, so the fragment can read
        // userid (and username) when it is created.
        fragment.setArguments(bd);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment,fragment).commit();

        //判断是自己还是他人
        if(TextUtils.isEmpty(username)) {
            setTitle(getString(R.string._mine_interaction));
        } else {
            setTitle(getString(R.string._ones_interaction, username));
        }
    }

    @Override
    public void onClick(View v) {

        super.onClick(v);
        switch (v.getId()) {
            case R.id.toolBar_menu:
                //打开编辑面板
                if(edit.getText().toString().equals("完成")) {
                    edit.setText(R.string._edit);
                    fragment.endEdit();
                } else {
                    edit.setText(R.string._finish);
                    fragment.beginEdit();
                }
                break;
            default:
                break;
        }
    }

    public void setEditButtonVisible(boolean visible) {
        if(-1 == userid) {
            edit.setVisibility(visible?View.VISIBLE:View.GONE);
        }
        if (edit != null) edit.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
