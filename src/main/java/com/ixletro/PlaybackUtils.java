/*
 * Offers static helpers for registering ad test devices and an event hook. It also offers instance
 * helpers that convert between a playback position, a percentage and a clock string.
 * SongListAdapter uses the instance helpers on each progress tick.
 */
package com.ixletro;

import java.util.ArrayList;
import java.util.List;

public class PlaybackUtils {


    /**
     * Registers the listed device ids with the Facebook Audience Network SDK as test devices.
     */
    public static void setTestDeviceIds()
    {
        List<String> deviceIDs = new ArrayList<String>();
        deviceIDs.add("bba11179163862214427c926d9dd8403");
        deviceIDs.add("a22d6860bb5ea80cdf864f0eb08bfbf8");
        deviceIDs.add("1e1b09e9133788868c660f36ea195c55");
        deviceIDs.add("111d288dd72e0fb7cf97a70560a272f2");

        com.facebook.ads.AdSettings.addTestDevices(deviceIDs);
    }
    public static void trackEvent(String eventName, String eventValue)
    {
    }
    /**
     * Integer division drops sub-second precision before scaling, and the product is truncated
     * before multiplying back. For example, percent 50 with max 185500 gives 185 × 0.5 = 92.5,
     * then 92, then 92000.
     */
    public int percentToPosition(int percent,int max)
    {


        double prog= (double)percent/100;

        return (int)((max/1000)*prog)*1000;
    }


    /**
     * Both values are cut to whole seconds first, so 30500 of 61000 gives 30/61 and returns 49. A
     * duration under 1000 makes dur 0, and the double division then casts to 0 or to
     * Integer.MAX_VALUE.
     */
    public int positionToPercent(long position,long duration)
    {
        int pos=(int)(position/1000);

        int dur=(int)(duration/1000);


        double percentage=((double)pos/dur)*100;


        return (int)percentage;
    }

    /**
     * Hours appear only when non-zero, minutes are never padded and seconds always have two
     * digits. For example, 3725000 gives "1:2:05" and 5000 gives "0:05".
     */
    public String formatTime(long milliSecondsLong)
    {

        int hours=(int)(milliSecondsLong/(1000*60*60));
        int minutes=(int) ((milliSecondsLong%(1000*60*60))/(1000*60));

        int seconds=(int)((milliSecondsLong%(1000*60*60)%(1000*60))/1000);

        String hourText="";
        if(hours>0)
        {
            hourText=hours+":";

        }
        String minuteText="";
        if(minutes>0) {
            minuteText = minutes +  ":";
        }
        else
        {
            minuteText=minutes+":";
        }
        String secondsText="";

        if(seconds<10)
        {
            secondsText="0"+seconds;
        }
        else
        {
            secondsText=""+seconds;
        }
        return hourText+minuteText+secondsText;
    }

}
