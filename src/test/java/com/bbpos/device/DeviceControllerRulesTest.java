/*
 * Checks DeviceController end to end. Each test builds a reader frame with Command, feeds its
 * bytes to onPacket, and compares the ordered list of listener callbacks with the expected
 * strings. The listener turns each callback into one short string in calls, so a missing, extra or
 * reordered report fails the comparison.
 */
package com.bbpos.device;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the jobs rest on, at the engine: each packet the jack delivers goes through
 * DeviceController.onPacket to ResponseHandler and out to the listener.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceControllerRulesTest {

    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private final DeviceController controller = new DeviceController(new AudioDeviceListener() {
        @Override
        public void onError(AudioEnumMapper.ErrorCode errorCode, String message) {
            calls.add("error " + errorCode);
        }

        @Override
        public void onReturnPowerOffIccResult(boolean isSuccess) {
            calls.add("power off " + isSuccess);
        }

        @Override
        public void onReturnCAPKLocation(String location) {
            calls.add("location " + location);
        }

        @Override
        public void onReturnCAPKList(List<CapkInfo> capks) {
            calls.add("capks " + capks.size() + " " + capks.get(0).rid + " " + capks.get(0).index);
        }

        @Override
        public void onCardData(DeviceTypes.CardReadStatus status, java.util.Hashtable<String, String> cardData) {
            calls.add("card " + status);
        }
    });

    private void deliver(int code, String hexData, int status) {
        // Command.toBytes builds the whole frame, checksum included, so the frame is valid unless
        // a test changes its bytes afterwards.
        controller.onPacket(new Command((byte) code, HexUtils.hexToBytes(hexData), status).toBytes());
    }

    @Test
    public void aRepeatedPacketIsNotReportedTwice() {
        deliver(0x29, "00", 0);
        // Same code and data as the first delivery. The expected list holds only one result for
        // data 00, so this one must be dropped.
        deliver(0x29, "00", 1);   // the reader repeats it: it missed the acknowledgement
        deliver(0x29, "01", 0);
        assertEquals(List.of("power off true", "power off false"), calls);
    }

    @Test
    public void aDamagedPacketIsACrcError() {
        byte[] frame = new Command((byte) 0x29, new byte[]{0}).toBytes();
        // Flips the lowest bit of byte 4 after the frame was built, so the checksum no longer
        // matches. The listener gets CRC_ERROR and no power-off result.
        frame[4] ^= 0x01;
        controller.onPacket(frame);
        assertEquals(List.of("error CRC_ERROR"), calls);
    }

    @Test
    public void multiPacketMessagesJoinOnlyInOrder() {
        String list = TlvParser.encode("FF8241", TlvParser.encode("FF8242",
                TlvParser.encode("DF824A", "01") + TlvParser.encode("DF824B", "a000000004") + TlvParser.encode("9F22", "00f1")));
        // The hex is cut after 10 characters, which is 5 bytes. The second part arriving alone
        // gives error UNKNOWN. The later part 1 and part 2 then join into one list, whose 9F22
        // value 00f1 is reported as index f1.
        deliver(0x61, "0202" + list.substring(10), 0);   // packet 2 before packet 1
        deliver(0x61, "0201" + list.substring(0, 10), 0);
        deliver(0x61, "0202" + list.substring(10), 0);
        assertEquals(List.of("error UNKNOWN", "capks 1 a000000004 f1"), calls);
    }

    @Test
    public void capkLocationIsFoundInNestedLongTlvOrIsEmpty() {
        // 300 hex characters make a 150-byte value, too long for a one-byte TLV length. DF824A
        // must therefore be found after a long-form length inside FF8242.
        String modulus = new String(new char[300]).replace('\0', 'a');
        deliver(0x67, TlvParser.encode("FF8242", TlvParser.encode("DF824E", modulus) + TlvParser.encode("DF824A", "07")), 0);
        deliver(0x67, TlvParser.encode("9F06", "a000000004"), 0);
        assertEquals(List.of("location 07", "location "), calls);
    }

    @Test
    public void encryptedTrackDataIsCheckedAfterDecryption() throws Exception {
        byte[] plain = new byte[16];
        plain[0] = 0x10;
        plain[15] = 0x10;   // the XOR of the bytes before it
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(new byte[24], "DESede"));
        deliver(123, "04" + "6010" + "000000" + "0000" + HexUtils.toHexString(cipher.doFinal(plain)) + "00", 0);
        // 0x11 no longer equals 0x10, the XOR of the bytes before it. After decryption the check
        // fails, and CRC_ERROR is reported instead of card data.
        plain[15] = 0x11;
        deliver(123, "04" + "6010" + "000000" + "0000" + HexUtils.toHexString(cipher.doFinal(plain)) + "00", 0);
        assertEquals(List.of("card MCR", "error CRC_ERROR"), calls);
    }
}
