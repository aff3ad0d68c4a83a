// Stand-in for the uni-app runtime (not rebuilt): only what GlWifiModule names.
package com.taobao.weex;

import android.content.Intent;

public class WXSDKEngine {

    /** A module that the host creates, hands its instance, forwards Activity results to, and drops. */
    public abstract static class DestroyableModule {
        public WXSDKInstance mWXSDKInstance;
        public WXSDKInstance mUniSDKInstance;

        public void onActivityResult(int requestCode, int resultCode, Intent data) {
        }

        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        }

        public abstract void destroy();
    }
}
