// Stand-in for the ESPtouch library: a small working replacement with only what GlWifiModule calls.
package com.espressif.iot.esptouch;

public interface IEsptouchListener {
    void onEsptouchResultAdded(IEsptouchResult result);
}
