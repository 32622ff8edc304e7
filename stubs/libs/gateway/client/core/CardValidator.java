// Stand-in for the eGHL payment SDK's card-number check (the SDK is not served on Maven Central; the
// tree calls it CardValidator): 13 to 19 digits passing the Luhn checksum.
package gateway.client.core;

public final class CardValidator {
    private CardValidator() {
    }

    public static boolean isValidCardNumber(String number) {
        if (number == null || !number.matches("[0-9]{13,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) digit -= 9;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }
}
