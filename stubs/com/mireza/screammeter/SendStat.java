// Stand-in for the statistics and own-ad service: shows no ad and only logs the request.
package com.mireza.screammeter;

import android.util.Log;

public class SendStat {

    public void showAD(int chance) {
        Log.d("SendStat", "showAD " + chance);
    }
}
