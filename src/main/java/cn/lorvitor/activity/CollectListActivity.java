/*
 * Shows the user's collected items by adding a MineCollectFragment to the shared container layout,
 * under a title taken from a string resource.
 */
package cn.lorvitor.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import cn.lorvitor.R;
import cn.lorvitor.activity.superactivity.SuperTitle2CenterToolbarActivity;
import cn.lorvitor.fragment.mine.MineCollectFragment;

public class CollectListActivity extends SuperTitle2CenterToolbarActivity {


	private MineCollectFragment fmCollect;
	private FragmentManager fm;
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.aty_content_fragment2 );
		
		fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		
		// A new instance is built on every create but added only on first creation.
		fmCollect = new MineCollectFragment();
		// A recreated screen gets its fragment back from the fragment manager.
		if ( savedInstanceState == null )
			ft.add( R.id.fragment, fmCollect );
		
		// The commit runs even when nothing was added, and is then an empty transaction.
		ft.commit();
		setTitle( getString( R.string._mine_collect) );
		
	}
	
	
	@Override
	public void onTrimMemory( int level ) {
		super.onTrimMemory( level );
		
	}
	
	
	
	
}
