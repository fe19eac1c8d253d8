package com.dalvonor.healthy.utils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * CompensateUtil: start range, the offset decaying with elapsed minutes, the end, restart (-1) and stop (-2).
 * Elapsed time is made by moving the running start back (firstTime holds the start while it runs).
 */
public class CompensateUtilTest {

    private static void startedSecondsAgo(CompensateUtil util, int seconds) {
        util.setFirstTime(System.currentTimeMillis() - seconds * 1000L);
    }

    @Test
    public void startsOnlyInRangeAndDecaysByElapsedMinutes() {
        CompensateUtil util = new CompensateUtil();
        assertEquals(31.9, util.getTemperature(31.9), 0);
        assertEquals(33.5, util.getTemperature(33.5), 0);
        assertEquals(33.4, util.getTemperature(32.5), 0);   // starts: 16 + 1 minutes, first minute +0.9
        startedSecondsAgo(util, 30);
        assertEquals(33.5, util.getTemperature(32.6), 0);   // still the first minute
        startedSecondsAgo(util, 90);
        assertEquals(34.8, util.getTemperature(34.0), 0);   // second minute +0.8, also above the start range
        startedSecondsAgo(util, 15 * 60 + 30);
        assertEquals(35.0, util.getTemperature(35.0), 0);   // 16th minute +0.0
        startedSecondsAgo(util, 16 * 60 + 30);
        assertEquals(35.1, util.getTemperature(35.1), 0);   // 17th minute: over
        assertEquals(32.5, util.getTemperature(32.5), 0);   // and stays over
    }

    @Test
    public void restartAndStop() {
        CompensateUtil util = new CompensateUtil();
        assertEquals(33.4, util.getTemperature(32.5), 0);
        util.setFirstTime(-2L);
        assertEquals(32.5, util.getTemperature(32.5), 0);
        util.setFirstTime(-1L);
        assertEquals(33.4, util.getTemperature(33.0), 0);   // new start: 7 + 1 minutes, +0.4
        startedSecondsAgo(util, 150);
        assertEquals(33.2, util.getTemperature(33.0), 0);   // 3rd minute: +0.2
        util.setFirstTime(-2L);
        assertEquals(33.0, util.getTemperature(33.0), 0);
    }

    @Test
    public void aStartBetweenTableStepsTakesTheNearestStep() {
        CompensateUtil util = new CompensateUtil();
        assertEquals(33.35, util.getTemperature(32.45), 0);   // as 32.5: 16 + 1 minutes, +0.9
        startedSecondsAgo(util, 90);
        assertEquals(33.3, util.getTemperature(32.5), 0);     // second minute +0.8
    }
}
