/*
 * Static helpers that turn Android's Wi-Fi reports into the module's answers: whether a link is
 * up, the SSID without quotes, and whether a frequency lies in the 5 GHz band.
 */
package tech.talvatec.iot;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class NetUtils {

    /**
     * True when WifiManager reports a live Wi-Fi link, that is a connection with a network id.
     */
    public static boolean isWifiConnected(WifiManager wifiManager) {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo != null && wifiInfo.getNetworkId() != -1;
    }

    /**
     * The SSID without its quotes, or null where Android hides it (no location) as "<unknown ssid>".
     */
    public static String getSsidString(WifiInfo wifiInfo) {
        String ssid = getSsidString(wifiInfo.getSSID());
        return WifiManager.UNKNOWN_SSID.equals(ssid) ? null : ssid;
    }

    /**
     * A configured network's SSID without its quotes.
     */
    public static String getSsidString(String ssid) {
        // replace removes every double quote, not only the outer pair.
        return ssid == null ? null : ssid.replace("\"", "");
    }

    /**
     * True for a frequency in MHz in the 5 GHz band.
     */
    public static boolean is5G(int frequency) {
        // Both bounds are exclusive: 5180 gives true; 2437, 4900 and 5900 give false.
        return frequency > 4900 && frequency < 5900;
    }
}
