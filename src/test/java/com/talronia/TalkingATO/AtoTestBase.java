/*
 * Shared Robolectric setup for the TalkingATO tests: Launch installs a microphone source, starts
 * the activity from its launcher intent and gives it window focus, and Close tears it down. Until
 * m_bScripted is set, the microphone sleeps briefly and returns Quiet reads. Once it is set, each
 * read blocks on m_qReads, so a test controls exactly what the listening thread hears, and
 * m_aiEntered lets the test wait for that thread. The helpers advance the main looper clock, send
 * touches scaled from 240-dpi coordinates, and read the activity's private fields by reflection.
 */
package com.talronia.TalkingATO;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioRecord;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

//===================================================================================================
// Launches TalkingATO as the host does, with a microphone that the test feeds
//===================================================================================================
@RunWith(RobolectricTestRunner.class)
public abstract class AtoTestBase
{
	protected ActivityController<TalkingATO>	m_acMain;
	protected TalkingATO	m_aMain;
	protected float			m_fScale;

	// Reads the test scripts; once scripting ends, each read is Quiet.
	protected final LinkedBlockingQueue<short[]>	m_qReads	= new LinkedBlockingQueue<short[]>();
	/**
	 * Counts entries into the microphone read, incremented before the read blocks; a subclass
	 * compares it with the number of reads it has queued to know that all of them were returned
	 * and the thread is waiting for the next one.
	 */
	protected final AtomicInteger	m_aiEntered	= new AtomicInteger();
	protected volatile boolean		m_bScripted	= false;
	protected volatile AudioRecord	m_arMic;	// The microphone that ListenRepeat opened last

	@Before
	public void Launch()
	{
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
				m_arMic = record;
				m_aiEntered.incrementAndGet();
				short[] read = null;
				try {
					// take blocks the listen thread until a test queues a read; the empty array
					// that Close offers is what ends this wait.
					if(m_bScripted) read = m_qReads.take();
					else Thread.sleep(2);
				} catch(InterruptedException e) {
				}
				// An interrupt, or the unscripted path, leaves read null, so the thread still gets
				// a Quiet read of the requested size rather than an exception.
				if(read == null) read = Quiet(size);
				// Copies the queued read's own length, not size, so a 500-sample read returns 500
				// and the caller sees a short read.
				System.arraycopy(read, 0, buf, off, read.length);
				return read.length;
			}
		});
		// Started from the manifest's launcher entry, as a phone starts it
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.talronia.TalkingATO");
		// setup runs create, start and resume, and the focus change that follows is what the tests
		// time the sleep loop from.
		m_acMain = Robolectric.buildActivity(TalkingATO.class, launch).setup().windowFocusChanged(true);
		m_aMain = m_acMain.get();
		// Ratio of the device density to 240 dpi: for example 1.0 at 240 dpi and about 0.667 at
		// 160 dpi. Touch uses it to turn the tests' 240-dpi coordinates into pixels.
		m_fScale = m_aMain.getResources().getDisplayMetrics().densityDpi / 240.0f;
	}

	@After
	public void Close()
	{
		// Scripting is switched off first and an empty read is queued next, so a listen thread
		// blocked in take wakes up and then gets unscripted reads; without this it could stay
		// blocked.
		m_bScripted = false;
		m_qReads.offer(new short[0]);
		// Skipped when a test has already destroyed the activity itself.
		if(!m_aMain.isDestroyed()) m_acMain.pause().stop().destroy();
	}

	protected void Idle(long ms)
	{
		// Advances the paused main looper by ms and runs every posted message that falls due in
		// that span; Idle(0) runs only the messages that are already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	// A read with one click in its middle: a flat spectrum, so never voice
	protected static short[] Quiet(int size)
	{
		short[] s = new short[size];
		// A single impulse has the same magnitude in every frequency bin, which is what keeps this
		// read from being taken as voice.
		s[size / 2] = 1000;
		return s;
	}

	// A touch on the view at 240-dpi coordinates
	protected void Touch(View v, int action, float x, float y)
	{
		long t = SystemClock.uptimeMillis();
		// The down time and the event time are both now, and the meta state is 0.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x * m_fScale, y * m_fScale, 0));
		// Lets any handler messages posted by the touch run before the test asserts.
		Idle(0);
	}

	// A touch on the main image
	protected void Touch(int action, float x, float y)
	{
		Touch(m_aMain.findViewById(R.id.ImageViewMain), action, x, y);
	}

	protected void Tap(float x, float y)
	{
		Touch(MotionEvent.ACTION_DOWN, x, y);
		Touch(MotionEvent.ACTION_UP, x, y);
	}

	// Sleep -> FlipFlap -> Glance -> PopOut -> Idle, as job 3 does
	protected void Wake()
	{
		Idle(2000);
		// The first tap at the lower centre turns the flip-flap loop into Glance, the second pops
		// the character out, and 750 ms later it is idle.
		Tap(240, 570);
		Tap(240, 570);
		Idle(750);
	}

	protected void AssertMode(String mode)
	{
		// The string is the name of the activity's mode constant, read by reflection, and also the
		// failure message; it is compared with m_iMode.
		assertEquals(mode, (int)ReflectionHelpers.getField(m_aMain, mode), (int)ReflectionHelpers.getField(m_aMain, "m_iMode"));
	}

	protected void AssertButtons(int visibility)
	{
		for(int id : new int[] { R.id.ImageButtonInfo, R.id.ImageButtonLink, R.id.ImageButtonAni1,
				R.id.ImageButtonAni2, R.id.ImageButtonAni3 }) {
			assertEquals(visibility, m_aMain.findViewById(id).getVisibility());
		}
	}

	protected int ShownAni()
	{
		// Identifies the shown animation by the resource id its drawable was created from, which
		// Robolectric's shadow records.
		return shadowOf(((ImageView)m_aMain.findViewById(R.id.ImageViewMain)).getDrawable()).getCreatedFromResId();
	}

	protected SoundPool Sounds()
	{
		return ReflectionHelpers.getField(m_aMain, "m_spMain");
	}

	protected ListenRepeat Listener()
	{
		return ReflectionHelpers.getField(m_aMain, "m_lrMain");
	}
}
