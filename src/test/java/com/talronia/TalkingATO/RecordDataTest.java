/*
 * Checks that RecordData keeps its own copy of the first samples up to its size, and that it
 * returns its mode, its time and the next value it was given.
 */
package com.talronia.TalkingATO;

import static org.junit.Assert.*;

import org.junit.Test;

//===================================================================================================
// Job 11: a kept clip copies its samples
//===================================================================================================
public class RecordDataTest
{
	@Test
	public void keepsACopyOfTheFirstSamplesAndItsTimes()
	{
		short[] samples = { 1, 2, 3, 4 };
		RecordData rd = new RecordData(1, 250, 3, 3, samples);
		// The source array is changed after construction, so the buffer must be a copy made then.
		samples[0] = 9;
		assertArrayEquals(new short[] { 1, 2, 3 }, rd.GetBuffer());
		assertEquals(3, rd.GetBufSize());
		assertEquals(1, rd.GetMode());
		assertEquals(250, rd.GetTime());
		rd.SetNext(7);
		assertEquals(7, rd.GetNext());

		// A size of zero gives a null buffer, not an empty array.
		RecordData empty = new RecordData(0, 0, 0, 0, samples);
		assertNull(empty.GetBuffer());
		assertEquals(0, empty.GetBufSize());
	}
}
