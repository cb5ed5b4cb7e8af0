/*
 * Test screen with a PullListView of 20 placeholder rows inside a MineLayout. When the list
 * reports a keyboard state change, it scrolls to the last row; MineLayout asks giveUpTouchEvent
 * whether the list is scrolled to its very top before taking over the drag.
 */
package cn.lorvitor.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;

import cn.lorvitor.R;
import cn.lorvitor.view.MineLayout;
import cn.lorvitor.view.StickyLayout;

import java.util.ArrayList;
import java.util.List;

import org.pulllistview.PullListView;

public class TestActivity extends Activity implements PullListView.KeyboardStateListener,StickyLayout.OnGiveUpTouchEventListener {
	private PullListView pullview;
	private List<String> list;
	ArrayAdapter<String> adapter;
	private Handler handler;
	private MineLayout layout;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aty_test);
		pullview=(PullListView)findViewById(R.id.pullview);
		list=new ArrayList<String>();
		for(int i=0;i<20;i++){
			list.add("listitem"+i);
		}
		adapter=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item, list);
		pullview.setAdapter(adapter);
		handler=new Handler();
		pullview.setBelowIsEditText(true,this);
		
		layout=(MineLayout)findViewById(R.id.minelayout);
		layout.setOnGiveUpTouchEventListener(this);
	}
	@Override
	public void onKeyboardStateChanged() {
		handler.post(new Runnable(){
			@Override
			public void run() {
				// Posted to the main queue rather than run inside the callback; count minus 1 is
				// the last row, 19 here.
				pullview.setSelection(adapter.getCount()-1);
			}});
	}

	@Override
	public boolean giveUpTouchEvent(MotionEvent event,int dy) {
		boolean on=false;
		if(pullview.getFirstVisiblePosition()==0){
			View view=pullview.getChildAt(0);
			if(view!=null&&view.getTop()==0)on= true;
		}
		return on;
	}
}
