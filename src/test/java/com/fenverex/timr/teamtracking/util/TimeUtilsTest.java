/*
 * Checks the time helpers: offset text taken at a given instant, hour and minute formatting,
 * minute differences, and elapsed time with breaks and a running pause taken off.
 */
package com.fenverex.timr.teamtracking.util;

import static org.junit.Assert.assertEquals;

import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

public class TimeUtilsTest {

	private static final long MINUTE = 60000;

	@Test
	public void timeZoneTextFollowsTheOffsetAtThatTime() {
		Date winter = new Date(1704067200000L), summer = new Date(1719792000000L); // 2024-01-01, 2024-07-01
		// One zone gives two offsets at the two instants, so the text must use the offset in force
		// at the given date.
		assertEquals("+01:00", TimeUtils.getTimezone(winter, TimeZone.getTimeZone("Europe/Vienna")));
		assertEquals("+02:00", TimeUtils.getTimezone(summer, TimeZone.getTimeZone("Europe/Vienna")));
		assertEquals("+05:30", TimeUtils.getTimezone(winter, TimeZone.getTimeZone("Asia/Kolkata")));
		assertEquals("-03:30", TimeUtils.getTimezone(winter, TimeZone.getTimeZone("America/St_Johns")));
		assertEquals("+00:00", TimeUtils.getTimezone(winter, TimeZone.getTimeZone("UTC")));
	}

	@Test
	public void hoursAndMinutes() {
		// Input is in seconds: 90000 s is 25 h, shown past 24, and 3719 s is 1 h 1 min 59 s, with
		// the seconds dropped.
		assertEquals("25:00", TimeUtils.formatIntoHHMM(90000));
		assertEquals("01:01", TimeUtils.formatIntoHHMM(3719));
		assertEquals("09:05", TimeUtils.formatIntoHHMM(9, 5));
		// Differences truncate to whole minutes (90 min 59.999 s gives 90) and ignore order, so
		// swapped arguments also give 90.
		assertEquals(90, TimeUtils.getDifferenceInMinutes(0, 90 * MINUTE + 59999));
		assertEquals(90, TimeUtils.getDifferenceInMinutes(90 * MINUTE, 0));
	}

	@Test
	public void elapsedTimeLeavesOutBreaksAndThePause() {
		long now = System.currentTimeMillis();
		// 90 minutes elapsed minus a 20 minute break is 70, shown as 01:10h; with the pause below,
		// 90 - 20 - 30 = 40.
		assertEquals("01:10h", TimeUtils.calculateTimeDifferenceToNowWithoutBreakTime(new Date(now - 90 * MINUTE), null, 20));
		// paused 30 minutes ago: the time since then is a break too
		assertEquals("00:40h", TimeUtils.calculateTimeDifferenceToNowWithoutBreakTime(new Date(now - 90 * MINUTE), new Date(now - 30 * MINUTE), 20));
		// A break longer than the elapsed time goes negative: 5 - 15 = -10 minutes.
		assertEquals("-00:10h", TimeUtils.calculateTimeDifferenceToNowWithoutBreakTime(new Date(now - 5 * MINUTE), null, 15));
	}
}
