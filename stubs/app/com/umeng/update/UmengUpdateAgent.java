/*
 * Stand-in for Umeng's update-check service: it logs the check, which finds no update.
 */
package com.umeng.update;

import android.content.Context;
import android.util.Log;

public class UmengUpdateAgent {

    public static void update(Context context) {
        Log.i("UmengUpdateAgent", "update check: no update");
    }
}
