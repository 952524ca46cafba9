/*
 * Checks cash-count text against one fixed pattern and keeps the ten counts for the queries that
 * follow. Denominations must appear in order, with ';' only between 500 and 1000. A failed parse
 * resets every count to 0, so stale counts never survive bad input.
 */
package com.norvazo.csjposlib.device.cashchanger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads cash counts in the form "1:0,5:0,10:0,50:0,100:0,500:0;1000:0,2000:0,5000:0,10000:0";
 * anything else is refused.
 */
final class CashCountParser {
    private static final int[] DENOMINATIONS = {1, 5, 10, 50, 100, 500, 1000, 2000, 5000, 10000};
    /**
     * Each count has 1–9 digits, so parseInt cannot overflow.
     */
    private static final Pattern FORMAT = Pattern.compile(
        "1:(\\d{1,9}),5:(\\d{1,9}),10:(\\d{1,9}),50:(\\d{1,9}),100:(\\d{1,9}),500:(\\d{1,9});"
            + "1000:(\\d{1,9}),2000:(\\d{1,9}),5000:(\\d{1,9}),10000:(\\d{1,9})");
    private final int[] counts = new int[DENOMINATIONS.length];

    boolean parse(String text) {
        Matcher matcher = FORMAT.matcher(text == null ? "" : text);
        boolean valid = matcher.matches();
        for (int i = 0; i < counts.length; i++) {
            counts[i] = valid ? Integer.parseInt(matcher.group(i + 1)) : 0;
        }
        return valid;
    }

    long getTotal() {
        long total = 0;
        for (int i = 0; i < counts.length; i++) {
            // Sums in long, since 10000 times a nine-digit count would overflow an int. For counts
            // 1:2, 10:1 and 1000:3 the total is 2 + 10 + 3000 = 3012.
            total += (long) DENOMINATIONS[i] * counts[i];
        }
        return total;
    }

    int getMaxCount() {
        int max = 0;
        for (int count : counts) {
            max = Math.max(max, count);
        }
        // 0 when nothing has been parsed or the last parse failed.
        return max;
    }

    int getCount(int denomination) {
        for (int i = 0; i < DENOMINATIONS.length; i++) {
            if (DENOMINATIONS[i] == denomination) {
                return counts[i];
            }
        }
        // A value outside the ten denominations also gives 0.
        return 0;
    }
}
