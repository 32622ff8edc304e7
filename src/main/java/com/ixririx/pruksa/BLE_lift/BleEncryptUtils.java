/*
 * Produces encrypted lift commands by passing two 32-bit halves of a plain hex command through
 * native methods, whose library the static block loads. initWithMac runs the native initialize,
 * stores the MAC address and seeds the native code from its six octets. buildEncryptedCommand
 * splits its command into two halves. convertToHexCommand sends them to encryptData and reformats
 * the decimal pair that comes back as A1 followed by two eight-digit hex fields, and hexToBytes
 * then turns that string into the returned bytes.
 */
package com.ixririx.pruksa.BLE_lift;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import java.util.Arrays;

public class BleEncryptUtils {

    /**
     * The field must be set before generateSeedFromMac runs, because that method reads macAddress.
     */
    public void initWithMac(String macAddr) {
        this.initialize();
        this.macAddress = macAddr;

        this.generateSeedFromMac();
    }

    private String macAddress = "";
    private BluetoothGattCharacteristic characteristic = null;

    static {
        // Runs once, when the class is initialized, so the library is loaded before any native
        // method can be called.
        BleEncryptNative.loadLibrary();
    }

    public native void initialize();
    public native void generateSeed(long macAddr1, long macAddr2, long macAddr3,
                                    long macAddr4, long macAddr5, long macAddr6);
    public native String encryptData(long getInt1, long getInt2);

    /**
     * The native result must be "a,b" in decimal. Each value is cut to 32 bits, so -1 becomes
     * FFFFFFFF. Each hex value is padded with leading zeros to eight digits.
     */
    private String convertToHexCommand(long biz1, long biz2) {
        String result = encryptData(biz1, biz2);
        Log.d("BLEEncryptUtils", "onReturnChar: " + result);

        String[] hexArray = result.split(",");

        String str1 = hexArray[0];
        String str2 = hexArray[1];

        long _x_l = Long.parseLong(str1);
        long _x_t_u_l = Long.parseLong(str2);
        // The int cast and toBinaryString give the two's-complement bits of the low 32 bits.
        // parseLong with radix 2 reads those bits back as a non-negative value, which is then
        // printed in hex.
        String binaryX = Integer.toBinaryString((int) _x_l);
        String binaryXtU = Integer.toBinaryString((int) _x_t_u_l);
        Log.d("BLEEncryptUtils", "binary part1: " + binaryX);
        Log.d("BLEEncryptUtils", "binary part2: " + binaryXtU);
        long decX = Long.parseLong(binaryX, 2);
        long decXtU = Long.parseLong(binaryXtU, 2);
        String onReturnData = Long.toHexString(decX).toUpperCase();
        String onReturnData1 = Long.toHexString(decXtU).toUpperCase();

        if (onReturnData.length() < 8) {
            while (onReturnData.length() < 8) {
                onReturnData = "0" + onReturnData;
            }
        }
        if (onReturnData1.length() < 8) {
            while (onReturnData1.length() < 8) {
                onReturnData1 = "0" + onReturnData1;
            }
        }
        Log.d("BLEEncryptUtils", "returnHex: " + onReturnData);
        Log.d("BLEEncryptUtils", "returnHex: " + onReturnData1);

        // Always 18 hex digits, so hexToBytes yields nine bytes starting with A1.
        String onConvertBiz = "A1" + onReturnData + onReturnData1;

        Log.d("BLEEncryptUtils", "onConvertBiz: " + onConvertBiz);

        return onConvertBiz;
    }

    /**
     * Parses two characters at a time in base 16. Values from 128 to 255 wrap to negative bytes in
     * the cast. A trailing odd character is ignored, because the loop runs len/2 times.
     */
    private byte[] hexToBytes(String hex) {
        int len = hex.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    /**
     * Splits on colons and parses each part as hex, so "0A" gives 10. Fewer than six parts throws
     * ArrayIndexOutOfBoundsException at the generateSeed call, and any part beyond six is ignored.
     */
    public void generateSeedFromMac() {
        String mac_address = this.macAddress.toUpperCase();
        Log.d("BLEEncryptUtils", "returnMacAd: " + mac_address);

        // Split the MAC address into an array of substrings
        String[] parts = mac_address.split(":");

        long[] array1 = new long[parts.length];
        for (int i=0; i<array1.length; i++) {
            Log.d("BLEEncryptUtils", "returnArray12: " + parts[i]);
            long tempLong = Long.parseLong(parts[i], 16);
            array1[i] = tempLong;
        }

        Log.d("BLEEncryptUtils", "returnArray1: " + Arrays.toString(array1));

        this.generateSeed(array1[0], array1[1], array1[2], array1[3], array1[4], array1[5]);

    }


    /**
     * Only "2" and "3" change the code. "1" and every other string keep the initial value.
     */
    public byte[] buildEncryptedCommand(String floor) {
        String code = "30656365";
        switch (floor) {
            case "1":
                break;
            case "2":
                code = "31353832";
                break;
            case "3":
                code = "31396661";
                break;
            default:
                break;
        }


        // Removing "A1" from "A16010" leaves "6010", so the command is 6010, then the code, then
        // 011E, which is 16 hex digits.
        String command = "A16010".replace("A1","").trim() + code + "011E";

        String hex_string = command;
        // Two halves of eight digits each. They are parsed as long so that values above 7FFFFFFF
        // stay positive.
        String str1 = hex_string.substring(0, hex_string.length() / 2);
        String str2 = hex_string.substring(hex_string.length() / 2);

        String[] parts = new String[2];
        parts[0] = str1;
        parts[1] = str2;

        long biz1 = Long.parseLong(parts[0], 16);
        long biz2 = Long.parseLong(parts[1], 16);

        String hexCommand = convertToHexCommand(biz1, biz2);

        byte[] commandBytes = hexToBytes(hexCommand);

        return commandBytes;
    }

}
