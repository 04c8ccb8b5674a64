/*
 * Tests the listen-and-repeat path with a scripted microphone: reads of quiet, tone or noise are
 * queued for ListenRepeat, and Hear waits until the listen thread has taken each of them before it
 * runs the main looper. PlayedTrack replaces AudioTrack's native write, so every sample sent to
 * the speaker is collected in s_lPlayed. The tests check when capture starts, that playback keeps
 * two of every three samples, what Pause does to a capture, and that FFT puts a tone in its bin.
 */
package com.talronia.TalkingATO;

import static org.junit.Assert.*;

import android.media.AudioRecord;
import android.media.AudioTrack;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

//===================================================================================================
// Job 5: the awake character hears speech, and repeats it faster
//===================================================================================================
@Config(shadows = ListenRepeatTest.PlayedTrack.class)
public class ListenRepeatTest extends AtoTestBase
{
	// What ListenRepeat writes to the speaker
	@Implements(AudioTrack.class)
	public static class PlayedTrack extends ShadowAudioTrack
	{
		/**
		 * Shared by every shadow instance and filled on the writing thread, so adds are
		 * synchronized on the list itself.
		 */
		static final List<Short> s_lPlayed = new ArrayList<Short>();
		static volatile AudioTrack s_atLast;
		@RealObject AudioTrack m_atReal;

		@Implementation
		protected int native_write_short(short[] data, int off, int size, int format, boolean blocking)
		{
			s_atLast = m_atReal;
			synchronized(s_lPlayed) {
				for(int i = 0; i < size; i++) s_lPlayed.add(data[off + i]);
			}
			// Returning size reports every sample as written, so the writer never sees a short
			// write.
			return size;
		}
	}

	private static final int	READ	= 4000;		// AudioRecord's buffer under the host
	private int					m_iHeard	= 0;	// Reads fed so far

	private static short[] Tone(int len)
	{
		short[] s = new short[len];
		// A 250 Hz sine at amplitude 8000, sampled at 8000 Hz, has a period of 32 samples, so a
		// 512-point window holds exactly 16 cycles.
		for(int i = 0; i < len; i++) s[i] = (short)(8000 * Math.sin(2 * Math.PI * 250 * i / 8000.0));
		return s;
	}

	// Feeds the reads to the microphone and waits until the listen thread has handled them all
	private void Hear(short[]... reads) throws InterruptedException
	{
		m_iHeard += reads.length;
		for(short[] r : reads) m_qReads.offer(r);
		long end = System.currentTimeMillis() + 10000;
		// The count includes the read now blocked in take, so it must exceed m_iHeard. For
		// example, after 3 reads are queued, the count reaches 4 only when a fourth read is
		// waiting, which means all three were returned.
		while(m_aiEntered.get() <= m_iHeard) {
			assertTrue("listen thread stalled", System.currentTimeMillis() < end);
			Thread.sleep(1);
		}
		Idle(0);
	}

	private static List<Short> Kept(short[]... reads)
	{
		List<Short> l = new ArrayList<Short>();
		// Predicts playback by dropping each sample whose index within its own read is divisible
		// by 3; a 4000-sample read keeps 2666 of them (indices 1, 2, 4, 5, …).
		for(short[] r : reads) for(int i = 0; i < r.length; i++) if(i % 3 != 0) l.add(r[i]);
		return l;
	}

	@Before
	public void WakeWithScriptedMicrophone() throws InterruptedException
	{
		PlayedTrack.s_lPlayed.clear();
		m_bScripted = true;
		Wake();
		// With no reads queued, this only waits until the first read has begun, so the counting
		// above starts aligned.
		Hear();
	}

	@Test
	public void speechIsHeardThenRepeatedWithEveryThirdSampleDropped() throws InterruptedException
	{
		short[] q1 = Quiet(READ), q2 = Quiet(READ), t1 = Tone(READ), t2 = Tone(READ);
		// Two quiet reads followed by one tone read start a capture, which shows the ato_speak
		// animation.
		Hear(q1, q2, t1);
		AssertMode("MODE_LISTEN");
		assertEquals(R.drawable.ato_speak, ShownAni());

		short[] q3 = Quiet(READ), q4 = Quiet(READ), q5 = Quiet(READ), q6 = Quiet(READ);
		// Four quiet reads after the speech are not yet enough to end the capture, so nothing has
		// been played.
		Hear(t2, q3, q4, q5, q6);
		AssertMode("MODE_LISTEN");
		assertTrue(PlayedTrack.s_lPlayed.isEmpty());

		// The fifth quiet read ends the capture, and the playback covers every read since setup,
		// including the two quiet reads before the tone.
		Hear(Quiet(READ));
		AssertMode("MODE_SPEAK");
		assertEquals(R.drawable.ato_lipsync, ShownAni());
		assertEquals(Kept(q1, q2, t1, t2, q3, q4, q5, q6), PlayedTrack.s_lPlayed);

		Hear(Quiet(READ));
		AssertMode("MODE_IDLE");
		assertEquals(R.drawable.ato_basic, ShownAni());
		// After Idle(750) m_bPause is false again, so a Pause while idle does not outlast that
		// span.
		Listener().Pause();
		Idle(750);
		assertFalse(ReflectionHelpers.<Boolean>getField(Listener(), "m_bPause"));

		// Leaving the screen frees the microphone and the speaker
		m_bScripted = false;
		// Queued before the pause, so a listen thread blocked in take can return and stop.
		m_qReads.offer(new short[0]);
		m_acMain.pause();
		// A released microphone and a released speaker both report STATE_UNINITIALIZED.
		assertEquals(AudioRecord.STATE_UNINITIALIZED, m_arMic.getState());
		assertEquals(AudioTrack.STATE_UNINITIALIZED, PlayedTrack.s_atLast.getState());
	}

	@Test
	public void noiseAndShortReadsStartNoCapture() throws InterruptedException
	{
		Random rn = new Random(1);
		// Gaussian noise with a standard deviation of 300, seeded so every run is the same, must
		// never be taken as voice.
		for(int r = 0; r < 20; r++) {
			short[] s = new short[READ];
			for(int i = 0; i < READ; i++) s[i] = (short)(rn.nextGaussian() * 300);
			Hear(s);
		}
		// A tone read shorter than the 512-point window is unvoiced
		Hear(Tone(500), Tone(500));
		AssertMode("MODE_IDLE");
		// The listener's own mode 0 confirms that no capture started.
		assertEquals(0, (int)ReflectionHelpers.getField(Listener(), "m_iMode"));
	}

	@Test
	public void pauseDiscardsTheCaptureInProgress() throws InterruptedException
	{
		Hear(Quiet(READ), Tone(READ));
		AssertMode("MODE_LISTEN");
		Listener().Pause();
		Hear(Quiet(READ), Quiet(READ), Quiet(READ), Quiet(READ), Quiet(READ), Quiet(READ));
		Listener().Resume();
		// Six quiet reads after Resume, more than the five that end a capture above, still play
		// nothing, so the capture begun before Pause was dropped, while the activity's mode still
		// reads as listening.
		Hear(Quiet(READ), Quiet(READ), Quiet(READ), Quiet(READ), Quiet(READ), Quiet(READ));
		AssertMode("MODE_LISTEN");
		assertTrue(PlayedTrack.s_lPlayed.isEmpty());
	}

	@Test
	public void fftPutsAToneInItsBin()
	{
		Complex[] x = new Complex[512];
		// A cosine of 16 cycles over 512 points transforms to N/2 = 256 in bins 16 and 512 − 16 =
		// 496, and to 0 everywhere else within 1e-9.
		for(int i = 0; i < x.length; i++) x[i] = new Complex(Math.cos(2 * Math.PI * 16 * i / 512), 0);
		Complex[] y = FFT.fft(x);
		assertNotSame(x, y);
		for(int k = 0; k < y.length; k++) {
			assertEquals("bin " + k, (k == 16 || k == 496) ? 256 : 0, y[k].abs(), 1e-9);
		}
		// x[0] is still cos 0 = 1, so fft left its input unchanged.
		assertEquals(1, x[0].abs(), 0);
	}
}
