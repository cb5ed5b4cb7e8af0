/*
 * Formats text and durations for display: an HTML fragment with one part coloured red, and
 * clock-style strings built from seconds or milliseconds. The duration helpers show hours only
 * when there are some and pad each field to two digits.
 */
package cn.lorvitor.helper;

import android.text.Html;
import android.text.Spanned;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class RStringUtils {

    /**
     * target 部分以红色显示
     */
    public static Spanned getPlayFormText(String before, String target, String after){
        // before, target and after are joined as raw HTML, so any markup inside them is
        // interpreted too.
        String target_ = before +"<font color='#c52a26'>"+ target +"</font>"+ after;
        return  Html.fromHtml(target_);
    }

    /**
     * Example: 3725 seconds is 1 hour, 2 minutes and 5 seconds, which shows as "01:02:05"; 125
     * seconds shows as "02:05". Hours are not capped, so 360000 seconds prints "100:00:00".
     */
    public static void setVideoTimeLength(TextView view,int second){

        //小时
        int hh = second /3600;
        //分钟
        int mm = second % 3600 / 60;
        //秒
        int ss = second % 60;

        String strTemp = "";

        if (0 != hh) {
            strTemp = String.format("%02d:%02d:%02d", hh,mm,ss);
        }else{
            strTemp = String.format("%02d:%02d",mm,ss);
        }

        view.setText(strTemp);

    }
    public static String getVideoTimeLength(int second){

        //小时
        int hh = second /3600;
        //分钟
        int mm = second % 3600 / 60;
        //秒
        int ss = second % 60;

        String strTemp = "";
        if (0 != hh) {
            strTemp = String.format("%02d:%02d:%02d", hh,mm,ss);
        }else{
            strTemp = String.format("%02d:%02d",mm,ss);
        }

        return strTemp;
    }

    /**
     * Takes milliseconds, drops the part below a second and works on the absolute value. Example:
     * 3725000 ms gives "01:02:05", and 65000 ms gives "01:05". The Locale.US formatter keeps the
     * digits ASCII whatever the device locale.
     */
    public static String getVideoTime(long duration){
        boolean neg = duration < 0;
        duration = Math.abs(duration);

        duration = duration/1000;
        int sec = (int)(duration % 60);
        duration = (duration-sec)/60;
        int min = (int)(duration % 60);
        duration = (duration - min)/60;
        int hours = (int)duration;
        String time = "";
        DecimalFormat format = (DecimalFormat)NumberFormat.getInstance(Locale.US);

        format.applyPattern("00");
        if(duration>=0){
            if(!format.format(hours).equals("00"))
                time += format.format(hours)+":";
            time += format.format(min)+":"+format.format(sec);
        }else{
            time =  (neg ? "-":"")+min+":"+format.format(sec);
        }
        return time;
    }
}
