/*
 * Hosts two message pages in a ViewPager, using a RadioGroup as tabs. Index 0 holds private
 * messages, and index 1 holds the signed-in user's own leave-message list, opened with userid -1.
 * Checking a tab moves the pager, and swiping to a page checks the matching radio button. A
 * PushMessageType passed in the arguments chooses the starting page once, in onResume.
 */
package cn.lorvitor.fragment.message;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.lorvitor.R;
import cn.lorvitor.adapter.ViewPagerFragmentAdapter;
import cn.lorvitor.app.GtReceiver;
import cn.lorvitor.app.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MessageFragment extends Fragment implements RadioGroup.OnCheckedChangeListener{
	String tag="MessageFragment";
	private RadioGroup  radioGroup;
	private ViewPager viewPager;
	private ViewPagerFragmentAdapter adapter;
	private List<Fragment> list;

	//两个子页面
	private PersonalMsgFragment fmPersonalMsg;  //私信
	private MineMsgListFragment  fmMineMsg;  //留言列表
	/**
	 * Used once and then cleared: personalMessage opens page 0, and any other type opens page 1.
	 */
	private GtReceiver.PushMessageType type;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Utils.log(tag, "onCreate");
		if(getArguments() != null){
			Serializable tmp = getArguments().getSerializable("type");
			if(tmp != null)
			type = (GtReceiver.PushMessageType) tmp;
		}
		
		// The page fragments are created once per instance and reused when the view is recreated.
		if(list == null)
		{
			list = new ArrayList<Fragment>();
			fmPersonalMsg = new PersonalMsgFragment();
			list.add(fmPersonalMsg);
			Bundle bd = new Bundle();
			// -1 tells the list fragment to show the signed-in user's own messages.
			bd.putInt("userid",-1);
			fmMineMsg = new MineMsgListFragment();
			fmMineMsg.setArguments(bd);
			list.add(fmMineMsg);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(type!=null)
		{
			switch (type) {
			case personalMessage:
				viewPager.setCurrentItem(0);
				break;

			default:
				viewPager.setCurrentItem(1);
				break;
			}
			type = null;
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fm_tab_message, null);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		radioGroup = (RadioGroup) view.findViewById(R.id.radiogroup);
		radioGroup.setOnCheckedChangeListener(this);
		viewPager = (ViewPager) view.findViewById(R.id.pager);
		
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				((RadioButton)radioGroup.getChildAt(position)).setChecked(true);
			}
		});
		adapter = new ViewPagerFragmentAdapter(getChildFragmentManager(), list);
		viewPager.setAdapter(adapter);
		
	}
	


	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		int newPage = 0;
		switch (checkedId) {
		case R.id.radioButton2:
			newPage = 1;
			break;
		case R.id.radioButton3:
			newPage = 2;
			break;
		default:
			break;
		}
		// This guard ends the loop: setCurrentItem fires onPageSelected, which checks the button
		// and calls back here.
		if (viewPager.getCurrentItem() != newPage)
			viewPager.setCurrentItem(newPage);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Utils.log(tag, "onDestroyView");
	}

}
