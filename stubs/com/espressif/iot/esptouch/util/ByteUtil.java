// Stand-in for the ESPtouch library: a small working replacement with only what GlWifiModule calls.
package com.espressif.iot.esptouch.util;

import java.nio.charset.StandardCharsets;

public class ByteUtil {

    public static byte[] getBytesByString(String string) {
        return string.getBytes(StandardCharsets.UTF_8);
    }

    /** count bytes from offset as lower-case hex pairs joined by ':', as Android writes a BSSID. */
    public static String parseBssid(byte[] bytes, int offset, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = offset; i < offset + count; i++) {
            sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02x", bytes[i] & 0xff));
        }
        return sb.toString();
    }
}
