/*
 * Checks that JsonUtil.deserializeToObject accepts a timestamp with seven fraction digits and
 * keeps only milliseconds: .1234567 becomes .123, compared as epoch milliseconds.
 */
package com.jalletec.directlineclient;

import static org.junit.Assert.assertEquals;

import com.jalletec.directlineclient.model.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;

/** Reading the Direct Line service's activities. */
@RunWith(RobolectricTestRunner.class)
public class JsonUtilTest {

    @Test
    public void readsTimestampsWithSevenFractionDigits() {
        Activity activity = JsonUtil.deserializeToObject(
                "{\"type\":\"message\",\"timestamp\":\"2026-12-13T05:31:35.1234567Z\"}", Activity.class);
        assertEquals(Instant.parse("2026-12-13T05:31:35.123Z").toEpochMilli(), activity.getTimestamp().getTime());
    }
}
