/*
 * Builds the whole sequence of UDP packet lengths for one AirKiss broadcast in the constructor. A
 * sender reads it through getEncodedData and sends one datagram per length; the device's answer is
 * checked against getRandomChar. field writes each header as four lengths, and crc8 guards the
 * SSID, the password length and each indexed block.
 */
package tech.talvatec.iot;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;
import java.util.stream.IntStream;

/**
 * AirKiss: the password's bytes, one random byte and the SSID's bytes, carried only by the lengths
 * of UDP packets. The leading field goes once, then the magic, prefix and sequence fields repeat.
 */
public class AirKissEncoder {

    /** About 3 s of leading field at 4 ms a length, so that a device can find the channel. */
    private static final int LEADING_TIMES = 200;

    private static final int ROUNDS = 15;

    /**
     * nextInt(127) gives 0 to 126, so the byte is 1 to 127 and never 0.
     */
    private final char randomChar = (char) (new Random().nextInt(127) + 1);

    private final IntStream.Builder lengths = IntStream.builder();

    private final int[] encodedData;

    public AirKissEncoder(String ssid, String pwd) {
        byte[] ssidBytes = ssid.getBytes(StandardCharsets.UTF_8);
        byte[] pwdBytes = pwd.getBytes(StandardCharsets.UTF_8);
        // Example: pwd "secret" (6 bytes) and ssid "Home" (4 bytes) give 11 bytes, with the random
        // byte at index 6.
        byte[] data = new byte[pwdBytes.length + 1 + ssidBytes.length];
        System.arraycopy(pwdBytes, 0, data, 0, pwdBytes.length);
        data[pwdBytes.length] = (byte) randomChar;
        System.arraycopy(ssidBytes, 0, data, pwdBytes.length + 1, ssidBytes.length);
        for (int i = 0; i < LEADING_TIMES; i++) {
            add(1, 2, 3, 4);
        }
        for (int round = 0; round < ROUNDS; round++) {
            field(0x00, data.length, crc8(ssidBytes));
            field(0x40, pwdBytes.length, crc8(new byte[]{(byte) pwdBytes.length}));
            // Blocks of 4 bytes, the last one possibly shorter: 11 bytes give blocks 0, 1 and 2 of
            // 4, 4 and 3 bytes.
            for (int i = 0; i * 4 < data.length; i++) {
                byte[] block = Arrays.copyOfRange(data, i * 4, Math.min(data.length, i * 4 + 4));
                byte[] indexed = new byte[block.length + 1];
                indexed[0] = (byte) i;
                System.arraycopy(block, 0, indexed, 1, block.length);
                // Sequence header: the low 7 bits of the CRC over the index and block, then the
                // index. Both carry 0x80, which sets them apart from the field lengths below 0x80
                // and from data lengths, which carry 0x100.
                add(0x80 | crc8(indexed) & 0x7F, 0x80 | i);
                for (byte b : block) {
                    // Each data byte becomes a length from 0x100 to 0x1FF.
                    add(0x100 | b & 0xFF);
                }
            }
        }
        encodedData = lengths.build().toArray();
    }

    /** Four lengths from base up: the nibbles of value, then those of crc. */
    private void field(int base, int value, int crc) {
        // Example: base 0x00 and value 11 give 0x00 and 0x1B, then 0x20 and 0x30 each ORed with
        // one nibble of the CRC.
        add(base | value >> 4 & 0xF, base + 0x10 | value & 0xF, base + 0x20 | crc >> 4 & 0xF, base + 0x30 | crc & 0xF);
    }

    private void add(int... values) {
        for (int value : values) {
            lengths.add(value);
        }
    }

    /** Dallas/Maxim CRC-8: reflected polynomial 0x8C, initial value 0. */
    private static int crc8(byte[] bytes) {
        int crc = 0;
        for (byte b : bytes) {
            crc ^= b & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8C : crc >>> 1;
            }
        }
        return crc;
    }

    public int[] getEncodedData() {
        return encodedData;
    }

    public char getRandomChar() {
        return randomChar;
    }
}
