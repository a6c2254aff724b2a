/*
 * Tests Param's static running RSSI average. calcAvgRssi writes each valid sample into the ring
 * buffer rssiBuf at rssiBufIndex. It returns the integer mean of the samples stored so far, at
 * most the last recordNum of them. Out-of-range input returns UNKNOWN.
 */
package jp.co.renviza.handover;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class ParamTest
{
	@Before
	public void setUp()
	{
		// The buffer and index are static, so they are reset before each test.
		Param.initAvgRssi();
	}

	@Test
	public void averagesTheSamplesSoFarThenTheLastRecordNum()
	{
		assertEquals(-50, Param.calcAvgRssi(-50, 3));
		// (-50 + -60) / 2 = -55; then (-50 - 60 - 70) / 3 = -60.
		assertEquals(-55, Param.calcAvgRssi(-60, 3));
		assertEquals(-60, Param.calcAvgRssi(-70, 3));
		// the fourth sample overwrites the oldest slot: (-80 - 60 - 70) / 3
		assertEquals(-70, Param.calcAvgRssi(-80, 3));
		assertEquals(-80, Param.rssiBuf[0]);
	}

	@Test
	public void outOfRangeInputReturnsUnknownAndLeavesTheBuffer()
	{
		Param.calcAvgRssi(-50, 3);
		// A recordNum of 0 or 11 lies outside 1 to 10, and -101 is too low. None of them moves
		// rssiBufIndex off 1, so the next average is (-50 - 60) / 2.
		assertEquals(Param.UNKNOWN, Param.calcAvgRssi(-60, 0));
		assertEquals(Param.UNKNOWN, Param.calcAvgRssi(-60, 11));
		assertEquals(Param.UNKNOWN, Param.calcAvgRssi(-101, 3));
		assertEquals(1, Param.rssiBufIndex);
		assertEquals(-55, Param.calcAvgRssi(-60, 3));
	}

	@Test
	public void initAvgRssiStartsOver()
	{
		Param.calcAvgRssi(-50, 1);
		Param.calcAvgRssi(-50, 1);
		// After the reset only new samples count: (-70 - 80) / 2 = -75, and the earlier -50s play
		// no part.
		Param.initAvgRssi();
		assertEquals(-70, Param.calcAvgRssi(-70, 2));
		assertEquals(-75, Param.calcAvgRssi(-80, 2));
	}
}
