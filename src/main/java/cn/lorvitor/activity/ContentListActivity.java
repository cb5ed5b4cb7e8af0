/*
 * Shows the user's content as a FeedListFragment that receives userid -1 as its argument. The
 * fragment is added only on first creation, and AtyUtils.release is called when the screen is
 * destroyed.
 */
package cn.lorvitor.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import cn.lorvitor.R;
import cn.lorvitor.activity.superactivity.SuperTitle2CenterToolbarActivity;
import cn.lorvitor.fragment.FeedListFragment;

import com.talbetra.AtyUtils;

public class ContentListActivity extends SuperTitle2CenterToolbarActivity {


	private FeedListFragment fmContent;
	private FragmentManager fm;
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.aty_content_fragment2 );
		
		fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		
		fmContent = new FeedListFragment();
		Bundle bd = new Bundle();
		bd.putInt( "userid", -1 );
		// Arguments are set before the add, so the fragment has them by the time it is attached.
		fmContent.setArguments(bd);
		// A recreated screen gets its fragment back from the fragment manager.
		if ( savedInstanceState == null )
			ft.add( R.id.fragment, fmContent );
		
		ft.commit();
		setTitle( R.string._mine_content);
		
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Called on every destroy of this screen, after the base class's onDestroy has run.
		AtyUtils.release();
	}
	
	
	
}
