/*
 * Hosts RelateContentFragment below a support toolbar. The toolbar's menu view is the only view
 * given the click listener, and a click on it closes the screen.
 */
package cn.lorvitor.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import cn.lorvitor.R;
import cn.lorvitor.interaction.fragment.RelateContentFragment;

public class SearchMyContentActivity extends AppCompatActivity implements View.OnClickListener {

    private Toolbar toolbar;
    private RelateContentFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_search_myconent);

        toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        toolbar.findViewById(R.id.toolBar_menu).setOnClickListener(this);
        // A new instance is created on every onCreate, but it is attached only on the first one.
        fragment = new RelateContentFragment();
        // The fragment is added on the first onCreate only; a recreated screen gets it back from
        // the fragment manager.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.fragment,fragment).commit();
    }

    @Override
    public void onClick(View v) {
        // Every click, whatever the view id, finishes the activity. The toolbar menu view is the
        // only view registered here.
        switch (v.getId()){
            default:
                finish();
                break;

        }
    }
}
