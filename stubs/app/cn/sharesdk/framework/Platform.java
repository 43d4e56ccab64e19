/*
 * Stand-in for a ShareSDK platform (see ShareSDK.java): no sign-in, and share only logs.
 */
package cn.sharesdk.framework;

import android.util.Log;

public class Platform {
    private final String name;

    Platform(String name) {
        this.name = name;
    }

    public void SSOSetting(boolean disabled) {
    }

    public void share(ShareParams params) {
        Log.i("ShareSDK", name + " share type " + params.shareType + ": not signed in, nothing sent");
    }

    public static class ShareParams {
        private int shareType;

        public void setShareType(int shareType) {
            this.shareType = shareType;
        }
    }
}
