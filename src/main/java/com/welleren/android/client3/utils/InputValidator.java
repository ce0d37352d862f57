/*
 * Checks user input for forms. The is* methods return a boolean, and the require* methods throw
 * IllegalArgumentException with a message looked up from string resources through the app
 * instance. Length errors are built from the wrong_argument_length or wrong_length_equal formats,
 * filled with the bounds. Checks that combine rules test the format first and the length second,
 * so a value that is both malformed and too long reports the format message.
 */
package com.welleren.android.client3.utils;

import android.text.TextUtils;

import com.welleren.android.client3.R;
import com.welleren.android.client3.app.App;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class InputValidator {
    /**
     * Depends on App.getInstance() being available, so every require* failure path needs the
     * running application.
     */
    private static String resolveMessage(final int resourceId) {
        return App.getInstance().getString(resourceId);
    }

    /**
     * Zero fails as well as negative numbers.
     */
    public static void requirePositive(final long number, final int errorMessageResId) {
        if (number <= 0) {
            throw new IllegalArgumentException(resolveMessage(errorMessageResId));
        }
    }

    public static void requireCardNumber(final String cardNumber, final int errorMessageResId) {
        if (!isValidLuhn(cardNumber)) {
            throw new IllegalArgumentException(resolveMessage(errorMessageResId));
        }
    }

    /**
     * Throws with both bounds filled into wrong_argument_length, or with the single length filled
     * into wrong_length_equal when minLength equals maxLength. The bounds are inclusive, so a
     * length of 6 with bounds 6 to 20 passes.
     */
    private static void requireLength(
            final String input,
            final int minLength,
            final int maxLength
    ) {
        if (input.length() < minLength || input.length() > maxLength) {
            String errormsg = String.format(resolveMessage(R.string.wrong_argument_length), minLength, maxLength);
            if (minLength == maxLength) {
                errormsg = String.format(resolveMessage(R.string.wrong_length_equal), maxLength);
            }
            throw new IllegalArgumentException(errormsg);
        }
    }

    public static void requireEmailWithLength(
            final String input,
            final int errorMessageResId,
            final int minLength,
            final int maxLength
    ) {
        if (!isValidEmail(input)) {
            throw new IllegalArgumentException(resolveMessage(errorMessageResId));
        }
        requireLength(input, minLength, maxLength);
    }

    public static void requireCvv(final String cvv, final String cardNumber, final int errorMessageResId) {
        if (!isValidCvv(cvv, cardNumber)) {
            throw new IllegalArgumentException(resolveMessage(errorMessageResId));
        }
    }

    public static void requireEqual(final String input,
                                    final String confirm,
                                    final int emptyMessageResId,
                                    final int errorMessageResId
    ) {
        // An empty input reports the empty message even when the confirmation is also empty. A
        // null confirm fails equals and reports the mismatch message.
        if (TextUtils.isEmpty(input)) {
            throw new IllegalArgumentException(resolveMessage(emptyMessageResId));
        } else if (!input.equals(confirm)) {
            throw new IllegalArgumentException(resolveMessage(errorMessageResId));
        }
    }

    /**
     * Rejects a plus sign anywhere, even where the pattern alone would accept one in the local
     * part. The pattern is matched against the trimmed text. It accepts a local part made of
     * dot-separated runs without brackets, commas, spaces or quotes, or a quoted string, then @,
     * then either a bracketed dotted quad or labels ending in 2 to 9 letters.
     */
    public static boolean isValidEmail(final String emailAddress) {
        if (TextUtils.isEmpty(emailAddress)) {
            return false;
        }
        if (!Pattern.compile(
                "^(([^<>()\\[\\]\\.,;:\\s@\"]+(\\.[^<>()\\[\\]\\.,;:\\s@\"]+)*)|(\".+\"))@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,9}))$"
        )
                .matcher(emailAddress.trim()).matches()) {
            return false;
        }
        if (emailAddress.contains("+")) {
            return false;
        }
        return true;
    }

    /**
     * The expected CVV length comes from the card number: any 3 or 4 digits when the number is
     * empty, exactly 4 when it starts with 34 or 37, and exactly 3 otherwise. Any exception, such
     * as one from a null number, yields false instead of propagating.
     */
    public static boolean isValidCvv(final String cvv, final String number) {
        try {
            if (TextUtils.isEmpty(cvv)) return false;
            final Matcher m;
            if (number.isEmpty()) {
                m = Pattern.compile("^[0-9]{3,4}$").matcher(cvv);
            } else if (number.indexOf("34") == 0 ||
                    number.indexOf("37") == 0) {
                m = Pattern.compile("^[0-9]{4,4}$").matcher(cvv);
            } else {
                m = Pattern.compile("^[0-9]{3,3}$").matcher(cvv);
            }
            return m.matches();
        } catch (final Throwable th) {
            return false;
        }
    }

    public static void requirePhone(final String input, final int errorMessageResId) {
        if (!isValidPhone(input)) {
            throw new IllegalArgumentException(resolveMessage(errorMessageResId));
        }
    }

    public static void requireEmailOrPhone(final String input,
                                           final int errorMessageResId,
                                           final int minLength,
                                           final int maxLength
    ) {
        // Passes when the input is either a valid email or a valid phone number. The length bounds
        // are then applied to the untrimmed input.
        if (!isValidEmail(input) && !isValidPhone(input)) {
            throw new IllegalArgumentException(resolveMessage(errorMessageResId));
        }
        requireLength(input, minLength, maxLength);
    }

    /**
     * After trimming, accepts ten digits whose first digit is 2 to 9, with an optional dash, space
     * or dot after the third and sixth digits. So 555-123-4567 and 5551234567 pass, and
     * 155-123-4567 fails.
     */
    public static boolean isValidPhone(final String phone) {
        if (TextUtils.isEmpty(phone)) {
            return false;
        }
        if (!Pattern.compile("^[2-9]{1}[0-9]{2}[-\\s\\.]{0,1}[0-9]{3}[-\\s\\.]{0,1}[0-9]{4}$")
                .matcher(phone.trim()).matches()) {
            return false;
        } else {
            return true;
        }

    }

    public static void requireNonEmpty(final String input, final int errorMessageResId) {
        if (TextUtils.isEmpty(input)) {
            throw new IllegalArgumentException(resolveMessage(errorMessageResId));
        }
    }

    public static void requireNonEmptyWithLength(
            final String input,
            final int errorMessageResId,
            final int minLength,
            final int maxLength
    ) {
        if (TextUtils.isEmpty(input)) {
            throw new IllegalArgumentException(resolveMessage(errorMessageResId));
        }
        requireLength(input, minLength, maxLength);
    }

    /**
     * First checks the length required by the number's prefix: 15 for 34 or 37; 16 for 4, 51 to
     * 55, 35, 6011, 622, 64 or 65; 14 or 16 for 30, 36, 38 or 39; and any length for other
     * prefixes. Then it checks the Luhn sum. A non-digit character returns false through
     * NumberFormatException, but a null value is not caught.
     */
    public static boolean isValidLuhn(final String value) {
        try {
            final int n = value.length();
            if (value.indexOf("34") == 0 ||
                    value.indexOf("37") == 0) {
                if (n != 15) return false;
            } else if (value.indexOf("4") == 0 ||
                    value.indexOf("51") == 0 ||
                    value.indexOf("52") == 0 ||
                    value.indexOf("53") == 0 ||
                    value.indexOf("54") == 0 ||
                    value.indexOf("55") == 0) {
                if (n != 16) return false;
            } else if (value.indexOf("35") == 0 ||
                    value.indexOf("6011") == 0 ||
                    value.indexOf("622") == 0 ||
                    value.indexOf("64") == 0 ||
                    value.indexOf("65") == 0) {
                if (n != 16) return false;
            } else if (value.indexOf("30") == 0 ||
                    value.indexOf("36") == 0 ||
                    value.indexOf("38") == 0 ||
                    value.indexOf("39") == 0) {
                if (n != 16 && n != 14) return false;
            }
            // Doubling the digits whose index has the same parity as the length doubles every
            // second digit, counting leftward from the one before the last; doubled values over 9
            // have 9 subtracted. For 4111111111111111, the doubled digits give 8 plus seven 2s and
            // the rest give eight 1s, 30 in all, so the number is valid. An all-zero number sums
            // to 0 and is rejected.
            final int parity = n & 1;
            long sum = 0;
            for (int i = 0; i < n; i++) {
                int digit = Integer.parseInt("" + value.charAt(i));
                if ((i & 1 ^ parity) == 0) {
                    digit *= 2;
                    if (digit > 9) digit -= 9;
                }
                sum += digit;
            }
            return sum != 0 && (sum % 10) == 0;
        } catch (final NumberFormatException nfe) {
            return false;
        }
    }

    /**
     * Requires 6 to 20 characters, at least one digit and at least one uppercase letter. An empty
     * password, or one missing a digit or an uppercase letter, reports password_length_wrong. A
     * length outside 6 to 20 reports the generic length message.
     */
    public static void requirePasswordStrength(final String password) {
        requireNonEmptyWithLength(
                password,
                R.string.password_length_wrong,
                6,
                20
        );
        boolean hasDigit = false, hasUppercase = false;
        for (final char c : password.toCharArray()) {
            if (Character.isDigit(c)) {
                hasDigit = true;
            } else if (Character.isUpperCase(c)) {
                hasUppercase = true;
            }

        }
        if (!hasDigit) {
            throw new IllegalArgumentException(resolveMessage(R.string.password_length_wrong));
        }
        if (!hasUppercase) {
            throw new IllegalArgumentException(resolveMessage(R.string.password_length_wrong));
        }
    }

    /**
     * Allows only letters, digits, whitespace, dash, comma, period and apostrophe, and needs at
     * least one character, so an empty string fails.
     */
    public static void requireTextChars(final String input, final int errorMessageResId) {
        if (!Pattern.compile("^[a-zA-Z0-9\\s\\-,.']+$").matcher(input).matches()) {
            throw new IllegalArgumentException(resolveMessage(errorMessageResId));
        }
    }

    /**
     * Unlike requireNonEmptyWithLength, a length failure here puts the caller's message in front
     * of the length text.
     */
    public static void requireTextLength(
            final String input,
            final int errorMessageResId,
            final int minLength,
            final int maxLength
    ) {
        if (TextUtils.isEmpty(input)) {
            throw new IllegalArgumentException(resolveMessage(errorMessageResId));
        }
        requireLengthMessage(input, minLength, maxLength, errorMessageResId);
    }

    /**
     * Inserts dashes only into strings of exactly 10 characters, so 5551234567 becomes
     * 555-123-4567. Anything else, null included, comes back unchanged.
     */
    public static String formatPhone(String phone) {
        if (!TextUtils.isEmpty(phone) && 10 == phone.length())
            return phone.substring(0, 3) + '-' + phone.substring(3, 6) + '-' + phone.substring(6, phone.length());
        else
            return phone;
    }

    public static void requireTextCharsStrict(final String input, final int errorMessageResId) {
        // adding space, dash (-), comma, period.
        if (!Pattern.compile("^[a-zA-Z0-9\\s\\-,.']+$").matcher(input).matches()) {
            throw new IllegalArgumentException(resolveMessage(errorMessageResId));
        }
    }

    /**
     * Here the caller's own message is used as the format, filled with minLength and maxLength,
     * instead of the shared length messages.
     */
    public static void requireLengthRange(
            final String input,
            final int errorMessageResId,
            final int minLength,
            final int maxLength
    ) {
        if (TextUtils.isEmpty(input)) {
            throw new IllegalArgumentException(resolveMessage(errorMessageResId));
        } else if (input.length() < minLength || input.length() > maxLength) {
            final String errormsg =
                    String.format(resolveMessage(errorMessageResId), minLength, maxLength);

            throw new IllegalArgumentException(errormsg);
        }
    }

    /**
     * loosly validate text chars. It allows following special chars:
     * . (dot)
     * , (comma)
     * - (dash or hyphen)
     * \s (space)
     * ' (single Quote)
     */
    public static void requireTextCharsLoose(final String input, final int errorMessageResId) {
        // adding space, dash (-), comma, period.
        if (!Pattern.compile("^[a-zA-Z0-9\\s\\-,.']+$").matcher(input).matches()) {
            throw new IllegalArgumentException(resolveMessage(errorMessageResId));
        }
    }

    /**
     * Builds the caller's message, a space, then the filled length text. With bounds 2 and 30, the
     * result is that message followed by wrong_argument_length filled with 2 and 30.
     */
    private static void requireLengthMessage(
            final String input,
            final int minLength,
            final int maxLength,
            final int message
    ) {
        if (input.length() < minLength || input.length() > maxLength) {
            String errormsg,
                    msg = String.format(resolveMessage(R.string.wrong_argument_length), minLength, maxLength);
            errormsg = resolveMessage(message) + " " + msg;
            if (minLength == maxLength) {
                msg = String.format(resolveMessage(R.string.wrong_length_equal), maxLength);
                errormsg = resolveMessage(message) + " " + msg;
            }
            throw new IllegalArgumentException(errormsg);
        }
    }

    /**
     * Accepts a wider set than requireTextChars, adding ! @ # $ % &, parentheses, + ; :, the
     * double quote, ? / =, square brackets and angle brackets. An empty string fails.
     */
    public static void requireSafeText(final String input, final int errorMessageResId) {
        // allowing (,) coma, apostrophe, 	. period, / slash, ? question mark, ; semi-colon, : colon, ! exclamation, space and dash (-).
        if (!Pattern.compile("^[a-zA-Z0-9\\s\\-!@#$%&\\(\\)\\+;:'\",.\\?/=\\[\\]<>]+$").matcher(input).matches()) {
            throw new IllegalArgumentException(resolveMessage(errorMessageResId));
        }
    }

    /**
     * Uses the same character set as requireSafeText.
     */
    public static void requireSafeTextAlt(final String input, final int errorMessageResId) {
        if (!Pattern.compile("^[a-zA-Z0-9\\s\\-!@#$%&\\(\\)\\+;:'\",.\\?/=\\[\\]<>]+$").matcher(input).matches()) {
            throw new IllegalArgumentException(resolveMessage(errorMessageResId));
        }
    }

    /**
     * Uses the same character set as requireSafeText.
     */
    public static void requireSafeTextCheck(final String input, final int errorMessageResId) {
        if (!Pattern.compile("^[a-zA-Z0-9\\s\\-!@#$%&\\(\\)\\+;:'\",.\\?/=\\[\\]<>]+$").matcher(input).matches()) {
            throw new IllegalArgumentException(resolveMessage(errorMessageResId));
        }
    }

    /**
     * Requires exactly five ASCII digits, so 12345 passes and 12345-6789 fails.
     */
    public static void requireZipCode(final String input, final int errorMessageResId) {
        if (!Pattern.compile("^[0-9]{5,5}$").matcher(input).matches()) {
            throw new IllegalArgumentException(resolveMessage(errorMessageResId));
        }
    }

}
