/*
 * Builds lift command byte arrays by joining fixed hex prefixes with hex fields that are supplied
 * by the caller or derived from arguments, then turning the string into bytes with the private
 * hexToBytes. The public builders are static and keep no state, so they can be called in any
 * order; the only shared member is the TAG used for debug logs. Numeric ids become lowercase hex
 * padded to six digits, and floor strings are mapped to fixed fields through switch tables. String
 * arguments such as userId are spliced in unchanged, so they must already be hex of even length.
 */
package com.ixririx.pruksa.BLE_lift;

import android.util.Log;

import java.util.Random;

public class BLELiftUtils {

    private static final String TAG = BLELiftUtils.class.getSimpleName();

    /**
     * Always returns the three bytes A3 04 FF. The log line only records that the array was built;
     * nothing is sent here.
     */
    public static byte[] deleteAllIds(){
        String command = "A304FF";

        byte[] commandBytes = hexToBytes(command);
        Log.d(TAG, "deleted all id");

        return commandBytes;
    }

    /**
     * Example: id 255 gives "ff", which is padded to "0000ff", so the result is A3 04 01 00 00 FF,
     * six bytes.
     */
    public static byte[] buildIdCommand(int id) {
        //convert id to hex
        String hexId = Integer.toHexString(id);

        //check hexId's length, if < 6 add 0 till length is 6
        int hexIdLength = hexId.length();
        // The loop bound uses the length taken before padding, so it adds exactly 6 minus that
        // length zeros. An id above 0xFFFFFF, or a negative id, which toHexString renders as eight
        // digits, is kept whole and makes the command longer.
        if (hexIdLength < 6) {
            for (int i = 0; i < 6 - hexIdLength; i++) {
                hexId = "0" + hexId;
            }
        }

        String command = "A30401" + hexId;

        byte[] commandBytes = hexToBytes(command);

        return commandBytes;
    }

    /**
     * The id is inserted as given and followed by a zero byte in the floor position. For example,
     * "1A2B3C" gives D1 02 1A 2B 3C 00.
     */
    public static byte[] buildD102Command(String id) {
        String command = "D102" + id + "00";

        byte[] commandBytes = hexToBytes(command);

        return commandBytes;
    }

    public static byte[] buildFloorCommand(String userId, String floor) {
        // assign the floor code
        String floorCode = "01";
        // Floors "1" to "16" map to one byte, 01 to 10. Any other string, such as "0" or "17",
        // reaches default and keeps "01". A null floor throws NullPointerException in a string
        // switch.
        switch (floor) {
            case "1":
                floorCode = "01";
                break;
            case "2":
                floorCode = "02";
                break;
            case "3":
                floorCode = "03";
                break;
            case "4":
                floorCode = "04";
                break;
            case "5":
                floorCode = "05";
                break;
            case "6":
                floorCode = "06";
                break;
            case "7":
                floorCode = "07";
                break;
            case "8":
                floorCode = "08";
                break;
            case "9":
                floorCode = "09";
                break;
            case "10":
                floorCode = "0A";
                break;
            case "11":
                floorCode = "0B";
                break;
            case "12":
                floorCode = "0C";
                break;
            case "13":
                floorCode = "0D";
                break;
            case "14":
                floorCode = "0E";
                break;
            case "15":
                floorCode = "0F";
                break;
            case "16":
                floorCode = "10";
                break;
            default:
                break;
        }


        // Same layout as buildD102Command, with the floor byte in place of 00. For example, userId
        // "1A2B3C" with floor "12" gives D1 02 1A 2B 3C 0C.
        String command = "D102" + userId + floorCode;

        byte[] commandBytes = hexToBytes(command);

        return commandBytes;

    }

    public static byte[] buildRandomIdCommand(String userId, String idStart, String idEnd) {
        // convert id_start and id_end Strings into integers
        int idStartInt = Integer.parseInt(idStart);
        int idEndInt = Integer.parseInt(idEnd);

        // generate a random id between id_start and id_end
        Random random = new Random();
        // nextInt returns 0 up to, but not including, the difference, so the id falls in [idStart,
        // idEnd). For example, "100" and "200" give 100 to 199. nextInt throws
        // IllegalArgumentException unless idEnd is greater than idStart.
        int randomId = random.nextInt(idEndInt - idStartInt) + idStartInt;

        // format the random id as a hex string padded with zeros to 6 digits
        String randomIdString = Integer.toHexString(randomId);
        int randomIdLength = randomIdString.length();
        if (randomIdLength < 6) {
            for (int i = 0; i < 6 - randomIdLength; i++) {
                randomIdString = "0" + randomIdString;
            }
        }

        Log.d(TAG, "start in string: " + idStart);
        Log.d(TAG, "end in string: " + idEnd);
        Log.d(TAG, "start in int: " + String.valueOf(idStartInt));
        Log.d(TAG, "end in int: " + String.valueOf(idEndInt));
        Log.d(TAG, "random id: " + String.valueOf(randomId));
        Log.d(TAG, "random id hex: " + randomIdString);

        // prepare the D4 command with the generated random id string
        String command = "D406" + userId + "000000" + randomIdString;

        // The command string is D406, then userId, then three zero bytes, then the three-byte
        // random id. For example, id 150 becomes "000096" in the last field.
        byte[] commandBytes = hexToBytes(command);

        return commandBytes;
    }

    /**
     * Floors "2" to "16" select a four-byte code from the table. "1", and every string not listed,
     * keeps the initial value.
     */
    public static byte[] buildCodeCommand(String floor) {
        // assign the floor code
        String code = "30656365";
        switch (floor) {
            case "2":
                code = "31353832";
                break;
            case "3":
                code = "31396661";
                break;
            case "4":
                code = "32306165";
                break;
            case "5":
                code = "32363434";
                break;
            case "6":
                code = "33303532";
                break;
            case "7":
                code = "33383234";
                break;
            case "8":
                code = "33393432";
                break;
            case "9":
                code = "33666636";
                break;
            case "10":
                code = "34366161";
                break;
            case "11":
                code = "34643565";
                break;
            case "12":
                code = "35326634";
                break;
            case "13":
                code = "35383861";
                break;
            case "14":
                code = "36303563";
                break;
            case "15":
                code = "36383265";
                break;
            case "16":
                code = "36646334";
                break;
            default:
                break;
        }


        // The result is A1 06 01, then the four code bytes, then 01, eight bytes in all.
        String command = "A10601" + code + "01";

        byte[] commandBytes = hexToBytes(command);

        return commandBytes;
    }

    /**
     * Each pair of characters becomes one byte. The first digit fills the high nibble and the
     * second is added, so "A3" gives (10 << 4) + 3 = 163, stored as byte -93. Upper and lower case
     * both parse. The length must be even, or charAt(i + 1) runs past the end.
     */
    private static byte[] hexToBytes(String hex) {
        int len = hex.length();
        byte[] bytes = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            bytes[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i + 1), 16));
        }
        return bytes;
    }

}
