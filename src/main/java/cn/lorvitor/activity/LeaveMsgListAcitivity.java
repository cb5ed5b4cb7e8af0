/*
 * Shows the leave-message list of the current user or of a named user in a LeaveMsgListFragment
 * tagged "leaveMsg". The userid and username extras are passed to the fragment and set the title.
 * Both leaving paths run through finish_, which reopens MainActivity when it no longer exists.
 */
package cn.lorvitor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;

import cn.lorvitor.R;
import cn.lorvitor.activity.superactivity.SuperTitle2CenterToolbarActivity;
import cn.lorvitor.app.User;
import cn.lorvitor.app.Utils;
import cn.lorvitor.fragment.message.LeaveMsgListFragment;

/**
 * 留言 界面
 */
public class LeaveMsgListAcitivity extends SuperTitle2CenterToolbarActivity {

    private FragmentManager fm;
    private LeaveMsgListFragment fmMsg;
    private int userid;
    private String username;
    private User ur;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_content_fragment2);
        userid = getIntent().getIntExtra("userid", -1);
        username = getIntent().getStringExtra("username");
        ur = User.getUser();

        //必须登录状态才能查看自己的留言
        if(ur.userid == 0 && userid == -1) {
            finish_();
        } else
            initView();
    }

    private void initView() {
        fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        fmMsg = new LeaveMsgListFragment();
        Bundle bd = new Bundle();
        bd.putInt("userid", userid);

        // Only another user's list carries the username, which also fills the format argument of
        // the title; the own list uses a fixed title.
        if (userid != -1) {
            bd.putString("username", username);
            setTitle(getString(R.string._ones_leavemsg, username));
        } else {
            setTitle(R.string.my_leave_msg);
        }

        fmMsg.setArguments(bd);
        // The tag "leaveMsg" lets code look this fragment up in the fragment manager later.
        ft.replace(R.id.fragment, fmMsg, "leaveMsg");
        ft.commit();


    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.toolBar_return:
                //返回
                finish_();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key also goes through finish_, and the event is still passed on to the
        // superclass afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish_();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Utils.isCreated is set to true in MainActivity.onCreate and to false in its onDestroy, so
     * MainActivity is started here only when none exists, and the user does not leave to an empty
     * task.
     */
    private void finish_() {

        if (!Utils.isCreated)
            startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
