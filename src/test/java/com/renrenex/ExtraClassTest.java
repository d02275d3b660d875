/*
 * Checks that ExtraClass.timeAgo, given epoch seconds as a string, picks the right wording in each
 * range.
 */
package com.renrenex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExtraClassTest {

    @Test
    public void timeAgoNamesEachRange() {
        long now = System.currentTimeMillis() / 1000;
        // Pairs of seconds-before-now and the expected label. Counts round down, e.g. 80000 s is
        // 22.2 hours and reads "22 hours ago".
        String[] cases = {"0", "just now", "50", "just now", "90", "1 minute ago", "3000", "50 minutes ago",
                "3700", "1 hour ago", "80000", "22 hours ago", "90000", "1 day ago", "260000", "3 days ago"};
        for (int i = 0; i < cases.length; i += 2)
            assertEquals(cases[i + 1], ExtraClass.timeAgo(String.valueOf(now - Long.parseLong(cases[i]))));
    }
}
