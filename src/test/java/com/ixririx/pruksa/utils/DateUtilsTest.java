package com.ixririx.pruksa.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DateUtilsTest {
    @Test
    public void convertDateReformatsAndKeepsUnparsableInput() {
        assertEquals("05 Mar 2024, 02:30 PM",
                DateUtils.convertDate("yyyy-MM-dd HH:mm:ss", "dd MMM yyyy, hh:mm a", "2024-03-05 14:30:00"));
        assertEquals("not a date", DateUtils.convertDate("yyyy-MM-dd", "dd MMM yyyy", "not a date"));
    }
}
