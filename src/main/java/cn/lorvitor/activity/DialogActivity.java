/*
 * Shows a title, a message and two buttons as a dialog screen. start stores the click listener in
 * the application with DBApplication.putExtra, because an Intent can't carry it, and puts the four
 * strings in the intent. onCreate reads the strings back and fetches the listener under the same
 * key. Either button finishes the screen and then forwards its click to that listener, if one is
 * set.
 */
package cn.lorvitor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import cn.lorvitor.R;
import cn.lorvitor.app.DBApplication;

public class DialogActivity extends Activity implements android.view.View.OnClickListener{

    private static final String LISTENER = "listener";
    private TextView mTitle,mContent;
    private Button mOk,mCancle;
    
    /**
     * Stays null when no listener was stored or it could not be read; the buttons then only close
     * the dialog.
     */
    private View.OnClickListener l;//点击事件，若不设置，默认不响应

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        this.requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView( R.layout.dialog );
        
        mTitle = (TextView) findViewById( R.id.title );
        mContent = (TextView) findViewById( R.id.message );
        mOk = (Button) findViewById( R.id.ok );
        mCancle = (Button) findViewById( R.id.cancle );
        
        // The array must hold title, message, OK label and cancel label, in that order. Prefixing
        // "" turns a null entry into the text "null" instead of an exception.
        String[] strs = getIntent().getStringArrayExtra( Intent.EXTRA_TEXT );
        
        mTitle.setText( "" + strs[0] );
        mContent.setText( "" + strs[1] );
        mOk.setText( "" + strs[2] );
        mCancle.setText("" + strs[3]);
        
        mOk.setOnClickListener( this );
        mCancle.setOnClickListener( this );
        
        try{
            // getExtra is called with the key and true. Any exception, including a failed cast, is
            // swallowed and leaves l null.
            l = (View.OnClickListener) DBApplication.getExtra( LISTENER, true );
        }catch (Exception e){}
    }

    /**
     * @param Listener 点击事件，若不设置，默认不响应
     * @param args 参数依次为，title,content,ocname,cname
     */
    public static boolean start(Context context,  View.OnClickListener Listener,String... args  ){
        // Fewer than four strings returns false and starts nothing.
        if(args.length < 4){
            return false;
        }
        DBApplication.putExtra( LISTENER, Listener );
        context.startActivity(new Intent( context, DialogActivity.class )
                        .putExtra( Intent.EXTRA_TEXT, args ));
        return true;
    }
    
    
    /**
     * Same as the other start, but adds FLAG_ACTIVITY_NEW_TASK, which Android requires when the
     * context is not an Activity.
     */
    public static boolean start(Context context,int flag, View.OnClickListener Listener,String... args  ){
        if(args.length < 4){
            return false;
        }
        DBApplication.putExtra( LISTENER, Listener );
        context.startActivity(new Intent( context, DialogActivity.class )
                        .addFlags( Intent.FLAG_ACTIVITY_NEW_TASK )
                        .putExtra( Intent.EXTRA_TEXT, args ));
        return true;
    }

    @Override
    public void onClick( View v ) {
        // finish() only schedules closing, so the listener still runs afterwards and receives the
        // clicked button, which tells OK from cancel.
        finish();
        if(l != null){
            l.onClick( v );
        }
    }
}
