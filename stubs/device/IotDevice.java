// Stand-in for the IoT device (not rebuilt): it takes what the phone sends by AirKiss (UDP port 10000)
// and by ESPtouch (UDP port 7001), prints it, and answers like a device that joined the network.
// Run: java -cp target/classes device.IotDevice [address, default 127.0.0.2] [bssid]
package device;

import com.espressif.iot.esptouch.util.ByteUtil;
import com.espressif.iot.esptouch.util.TouchNetUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class IotDevice {

    public static void main(String[] args) throws IOException {
        InetAddress address = InetAddress.getByName(args.length > 0 ? args[0] : "127.0.0.2");
        byte[] bssid = TouchNetUtil.parseBssid2bytes(args.length > 1 ? args[1] : "18:fe:34:12:34:56");
        DatagramSocket airkiss = bind(address, 10000);
        DatagramSocket esptouch = bind(address, 7001);
        new Thread(() -> {
            try {
                airkiss(airkiss, bssid);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }).start();
        new Thread(() -> {
            try {
                esptouch(esptouch, bssid);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }).start();
        System.out.println("device " + ByteUtil.parseBssid(bssid, 0, 6) + " listens on " + address.getHostAddress());
    }

    private static DatagramSocket bind(InetAddress address, int port) throws IOException {
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(address, port));
        return socket;
    }

    /** Decodes the packet lengths; once the whole data is in, answers with the random byte and the BSSID. */
    private static void airkiss(DatagramSocket socket, byte[] bssid) throws IOException {
        DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
        int[] last = new int[6];
        int dataLength = 0;
        int ssidCrc = 0;
        int pwdLength = -1;
        byte[][] blocks = null;
        while (true) {
            // Lengths come from datagrams delivered to a socket bound on this address. An AirKiss
            // device instead sniffs frame lengths from the air without joining any network.
            socket.receive(packet);
            System.arraycopy(last, 1, last, 0, 5);
            last[5] = packet.getLength();
            if (isField(last, 0x00)) {
                dataLength = nibbles(last, 2);
                ssidCrc = nibbles(last, 4);
                blocks = new byte[(dataLength + 3) / 4][];
            } else if (isField(last, 0x40) && crc8(new byte[]{(byte) nibbles(last, 2)}) == nibbles(last, 4)) {
                pwdLength = nibbles(last, 2);
            }
            int run = 0;
            while (run < 4 && last[5 - run] >= 0x100) {
                run++;
            }
            int index = last[5 - run] & 0x7F;
            if (blocks == null || run == 0 || last[4 - run] < 0x80 || last[5 - run] < 0x80
                    || index >= blocks.length || run != Math.min(4, dataLength - 4 * index)) {
                continue;
            }
            byte[] indexed = new byte[run + 1];
            indexed[0] = (byte) index;
            for (int i = 0; i < run; i++) {
                indexed[i + 1] = (byte) last[6 - run + i];
            }
            if ((crc8(indexed) & 0x7F) == (last[4 - run] & 0x7F)) {
                blocks[index] = Arrays.copyOfRange(indexed, 1, indexed.length);
            }
            if (pwdLength < 0 || pwdLength >= dataLength || Arrays.asList(blocks).contains(null)) {
                continue;
            }
            byte[] data = new byte[dataLength];
            for (int i = 0; i < blocks.length; i++) {
                System.arraycopy(blocks[i], 0, data, i * 4, blocks[i].length);
            }
            byte[] ssid = Arrays.copyOfRange(data, pwdLength + 1, dataLength);
            blocks = null;
            if (crc8(ssid) != ssidCrc) {
                continue;
            }
            System.out.println("AirKiss: SSID " + new String(ssid, StandardCharsets.UTF_8)
                    + ", password " + new String(data, 0, pwdLength, StandardCharsets.UTF_8));
            byte[] answer = new byte[7];
            answer[0] = data[pwdLength];
            System.arraycopy(bssid, 0, answer, 1, 6);
            for (int i = 0; i < 10; i++) {
                socket.send(new DatagramPacket(answer, answer.length, packet.getAddress(), 10000));
            }
        }
    }

    /** The last four lengths are base, base + 0x10, base + 0x20 and base + 0x30, each with a nibble. */
    private static boolean isField(int[] last, int base) {
        for (int i = 0; i < 4; i++) {
            if (last[2 + i] >> 4 != (base >> 4) + i) {
                return false;
            }
        }
        return true;
    }

    private static int nibbles(int[] last, int from) {
        return (last[from] & 0xF) << 4 | last[from + 1] & 0xF;
    }

    private static int crc8(byte[] bytes) {
        int crc = 0;
        for (byte b : bytes) {
            for (int bit = 0, v = b & 0xFF; bit < 8; bit++, v >>= 1) {
                boolean mix = ((crc ^ v) & 1) != 0;
                crc >>= 1;
                if (mix) {
                    crc ^= 0x8C;
                }
            }
        }
        return crc;
    }

    /** Prints what the phone sends and answers with the BSSID. */
    private static void esptouch(DatagramSocket socket, byte[] bssid) throws IOException {
        DatagramPacket packet = new DatagramPacket(new byte[512], 512);
        long first = 0;
        long last = 0;
        while (true) {
            // The phone's payload bytes are read directly here. An ESPtouch device sees only the
            // lengths of frames it sniffs before joining the network.
            socket.receive(packet);
            byte[] d = packet.getData();
            int ssidLength = d[1] & 0xFF;
            int pwdLength = d[2 + ssidLength] & 0xFF;
            long now = System.currentTimeMillis();
            if (now - last > 2000) {
                first = now;
                System.out.println("ESPtouch: SSID " + new String(d, 2, ssidLength, StandardCharsets.UTF_8)
                        + ", password " + new String(d, 3 + ssidLength, pwdLength, StandardCharsets.UTF_8)
                        + ", router " + ByteUtil.parseBssid(d, 3 + ssidLength + pwdLength, 6)
                        + ", broadcast " + (d[0] == 1 ? "on" : "off"));
            }
            last = now;
            // Like a device that sweeps its channels first, it answers each time it has heard the phone for 3 s.
            if (now - first >= 3000) {
                first = now;
                socket.send(new DatagramPacket(bssid, 6, packet.getAddress(), 18266));
            }
        }
    }
}
