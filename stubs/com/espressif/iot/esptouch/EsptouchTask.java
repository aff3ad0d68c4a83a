// Stand-in for the ESPtouch library: a small working replacement with only what GlWifiModule calls.
// It sends, in a format of its own, [broadcast flag, SSID length, SSID, password length, password,
// router BSSID] in UDP datagrams to port 7001 of the broadcast target (system property
// glwifi.broadcast), and takes each device's 6-byte BSSID answer on UDP port 18266.
package com.espressif.iot.esptouch;

import android.content.Context;

import com.espressif.iot.esptouch.util.ByteUtil;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EsptouchTask implements IEsptouchTask {
    private static final int DEVICE_PORT = 7001;
    private static final int LISTEN_PORT = 18266;
    private static final long TIMEOUT = 60000;

    private final byte[] apSsid;
    private final byte[] apBssid;
    private final byte[] apPassword;
    private boolean broadcast;
    private IEsptouchListener listener;
    private volatile boolean interrupted;
    private volatile DatagramSocket socket;

    public EsptouchTask(byte[] apSsid, byte[] apBssid, byte[] apPassword, Context context) {
        this.apSsid = apSsid;
        this.apBssid = apBssid;
        this.apPassword = apPassword;
    }

    @Override
    public void setPackageBroadcast(boolean broadcast) {
        // The flag only becomes the payload's first byte, and the target stays the
        // glwifi.broadcast address either way. ESPtouch instead chooses between broadcast and
        // multicast sending by it.
        this.broadcast = broadcast;
    }

    @Override
    public void setEsptouchListener(IEsptouchListener listener) {
        this.listener = listener;
    }

    /** Ends after expectTaskResultCount devices, after 60 s with a failed result, or on interrupt with a cancelled one. */
    @Override
    public List<IEsptouchResult> executeForResults(int expectTaskResultCount) {
        List<IEsptouchResult> results = new ArrayList<>();
        Set<String> devices = new HashSet<>();
        long end = System.currentTimeMillis() + TIMEOUT;
        try (DatagramSocket s = new DatagramSocket(null)) {
            socket = s;
            s.setReuseAddress(true);
            s.setBroadcast(true);
            s.setSoTimeout(100);
            s.bind(new InetSocketAddress(LISTEN_PORT));
            InetAddress target = InetAddress.getByName(System.getProperty("glwifi.broadcast", "255.255.255.255"));
            byte[] data = encode();
            DatagramPacket answer = new DatagramPacket(new byte[64], 64);
            while (!interrupted && devices.size() != expectTaskResultCount && System.currentTimeMillis() < end) {
                s.send(new DatagramPacket(data, data.length, target, DEVICE_PORT));
                try {
                    s.receive(answer);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                String bssid = ByteUtil.parseBssid(answer.getData(), 0, 6);
                if (answer.getLength() == 6 && devices.add(bssid)) {
                    add(results, new Result(true, false, bssid, answer.getAddress()));
                }
            }
        } catch (Exception e) {
            // a closed or unusable socket ends the run
        }
        if (devices.size() != expectTaskResultCount) {
            add(results, new Result(false, interrupted, null, null));
        }
        return results;
    }

    private void add(List<IEsptouchResult> results, IEsptouchResult result) {
        results.add(result);
        if (listener != null) listener.onEsptouchResultAdded(result);
    }

    private byte[] encode() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(broadcast ? 1 : 0);
        out.write(apSsid.length);
        out.writeBytes(apSsid);
        out.write(apPassword.length);
        out.writeBytes(apPassword);
        out.writeBytes(apBssid);
        return out.toByteArray();
    }

    @Override
    public void interrupt() {
        interrupted = true;
        DatagramSocket s = socket;
        if (s != null) s.close();
    }

    private static class Result implements IEsptouchResult {
        private final boolean suc;
        private final boolean cancelled;
        private final String bssid;
        private final InetAddress address;

        Result(boolean suc, boolean cancelled, String bssid, InetAddress address) {
            this.suc = suc;
            this.cancelled = cancelled;
            this.bssid = bssid;
            this.address = address;
        }

        @Override
        public boolean isSuc() {
            return suc;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public String getBssid() {
            return bssid;
        }

        @Override
        public InetAddress getInetAddress() {
            return address;
        }
    }
}
