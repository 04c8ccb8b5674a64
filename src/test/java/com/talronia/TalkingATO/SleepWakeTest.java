/*
 * Tests the sleep and wake cycle by advancing the main looper clock. After focus, the sleeping
 * character starts its flip-flap animation and sound at 2 s and repeats them every 3 s. Two taps
 * at the lower centre lead through Glance and PopOut to Idle with the listen thread running, and
 * 10 s of idling puts it back to sleep. The lifecycle tests check that pausing stops the listen
 * thread and releases the animation, and that focus after a resume restarts the current mode's
 * loop.
 */
package com.talronia.TalkingATO;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

//===================================================================================================
// Jobs 2, 3, 4 and 10: sleep loop, waking, falling asleep, and the activity's lifecycle
//===================================================================================================
public class SleepWakeTest extends AtoTestBase
{
	private boolean Running()
	{
		// The activity's current animation is read by reflection, and may be null once the
		// activity is paused.
		AnimationDrawable ad = ReflectionHelpers.getField(m_aMain, "m_adMain");
		return ad != null && ad.isRunning();
	}

	@Test
	public void sleepLoopFlipFlapsTwoSecondsAfterFocusThenEveryThree()
	{
		// At 1999 ms nothing has played; the next millisecond crosses the 2000 ms mark.
		Idle(1999);
		AssertMode("MODE_SLEEP");
		assertFalse(shadowOf(Sounds()).wasResourcePlayed(R.raw.ato_flipflap_s));

		Idle(1);
		AssertMode("MODE_FLIPFLAP");
		ImageView iv = m_aMain.findViewById(R.id.ImageViewMain);
		assertEquals(R.drawable.ato_bg_e, shadowOf(iv.getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.ato_flipflap, ShownAni());
		assertTrue(Running());
		assertEquals(1, shadowOf(Sounds()).getResourcePlaybacks(R.raw.ato_flipflap_s).size());

		// Three seconds later the flip-flap sound has played a second time.
		Idle(3000);
		assertEquals(2, shadowOf(Sounds()).getResourcePlaybacks(R.raw.ato_flipflap_s).size());
		AssertButtons(View.GONE);

		// Focus lost and regained without a pause restarts the loop, and runs it once
		m_acMain.windowFocusChanged(false).windowFocusChanged(true);
		Idle(0);
		// Idle(0) is enough for the third playback, so the restarted loop plays at once rather
		// than after 2 s.
		assertEquals(3, shadowOf(Sounds()).getResourcePlaybacks(R.raw.ato_flipflap_s).size());
		Idle(3000);
		assertEquals(4, shadowOf(Sounds()).getResourcePlaybacks(R.raw.ato_flipflap_s).size());
	}

	@Test
	public void tapsOnTheLowerAreaWakeTheCharacterAndStartListening()
	{
		Idle(2000);
		Tap(240, 570);
		AssertMode("MODE_GLANCE");
		assertEquals(R.drawable.ato_glance, ShownAni());
		assertTrue(shadowOf(Sounds()).wasResourcePlayed(R.raw.ato_glance_s));
		// The glance sound repeats after 2700 ms while the character stays in Glance.
		Idle(2700);
		assertEquals(2, shadowOf(Sounds()).getResourcePlaybacks(R.raw.ato_glance_s).size());

		Tap(240, 570);
		AssertMode("MODE_POPOUT");
		assertEquals(R.drawable.ato_popout, ShownAni());
		assertTrue(shadowOf(Sounds()).wasResourcePlayed(R.raw.ato_popout_s));
		AssertButtons(View.GONE);

		Idle(750);
		AssertMode("MODE_IDLE");
		assertEquals(R.drawable.ato_basic, ShownAni());
		AssertButtons(View.VISIBLE);
		Thread th = ReflectionHelpers.getField(m_aMain, "m_thListen");
		assertTrue(th.isAlive());
	}

	@Test
	public void tapsOutsideTheLowerAreaWakeNothing()
	{
		Idle(2000);
		// Taps left of the wake area, above it and below it leave the character flip-flapping.
		Tap(100, 570);
		Tap(240, 470);
		Tap(240, 670);
		AssertMode("MODE_FLIPFLAP");
		Tap(240, 570);
		// A second tap at x = 370 is outside the area, so Glance does not advance to PopOut and
		// lasts at least 5 s more.
		Tap(370, 570);
		AssertMode("MODE_GLANCE");
		Idle(5000);
		AssertMode("MODE_GLANCE");
		AssertButtons(View.GONE);
	}

	@Test
	public void idleTenSecondsFallsAsleepAndTouchCancelsTheSleep()
	{
		Wake();
		// Idle lasts exactly 10000 ms: at 9999 ms the character is still idle, and at 10000 ms it
		// is asleep with the get-in animation.
		Idle(9999);
		AssertMode("MODE_IDLE");
		Idle(1);
		AssertMode("MODE_SLEEP");
		assertEquals(R.drawable.ato_getin, ShownAni());
		assertTrue(shadowOf(Sounds()).wasResourcePlayed(R.raw.ato_getin_s));
		AssertButtons(View.GONE);
		// The listener is paused while the character sleeps.
		assertTrue(ReflectionHelpers.<Boolean>getField(Listener(), "m_bPause"));
		Idle(2000);
		AssertMode("MODE_FLIPFLAP");
		assertEquals(R.drawable.ato_flipflap, ShownAni());

		Tap(240, 570);
		Tap(240, 570);
		Idle(750);
		assertFalse(ReflectionHelpers.<Boolean>getField(Listener(), "m_bPause"));
		shadowOf(Sounds()).clearPlayed();
		// The touch at 9000 ms restarts the 10 s count, so 5 s later (14 s after waking) the
		// character is still idle and get-in never played.
		Idle(9000);
		Tap(10, 10);
		Idle(5000);
		AssertMode("MODE_IDLE");
		assertFalse(shadowOf(Sounds()).wasResourcePlayed(R.raw.ato_getin_s));
	}

	@Test
	public void pauseResumeStopAndDestroy()
	{
		Wake();
		Thread th = ReflectionHelpers.getField(m_aMain, "m_thListen");
		m_acMain.pause();
		assertFalse(th.isAlive());
		assertNull(Listener());
		assertNull(ReflectionHelpers.getField(m_aMain, "m_adMain"));
		assertNull(((ImageView)m_aMain.findViewById(R.id.ImageViewMain)).getDrawable());
		// While paused, no timer moves the mode on, even after 20 s.
		Idle(20000);
		AssertMode("MODE_IDLE");

		m_acMain.resume();
		assertTrue(((Thread)ReflectionHelpers.getField(m_aMain, "m_thListen")).isAlive());
		// Resume alone restarts the listen thread; the animation runs again only after focus
		// returns.
		m_acMain.windowFocusChanged(true);
		Idle(0);
		assertEquals(R.drawable.ato_basic, ShownAni());
		assertTrue(Running());

		shadowOf(Sounds()).clearPlayed();
		m_acMain.pause().stop().destroy();
		// The flip-flap sound is played during pause, stop or destroy, as this assertion shows.
		assertTrue(shadowOf(Sounds()).wasResourcePlayed(R.raw.ato_flipflap_s));
		assertNull(ReflectionHelpers.getField(m_aMain, "m_thListen"));
		assertNull(ReflectionHelpers.getField(m_aMain, "m_hMain"));
	}

	@Test
	public void focusAfterPauseResumesTheLoopOfTheMode()
	{
		Idle(2000);
		Tap(240, 570);
		m_acMain.pause().resume();
		// A pause and resume while in Glance start no listen thread, because the character is not
		// awake yet.
		assertNull(ReflectionHelpers.getField(m_aMain, "m_thListen"));
		shadowOf(Sounds()).clearPlayed();
		m_acMain.windowFocusChanged(true);
		Idle(0);
		AssertMode("MODE_GLANCE");
		assertEquals(R.drawable.ato_glance, ShownAni());
		assertTrue(shadowOf(Sounds()).wasResourcePlayed(R.raw.ato_glance_s));
	}
}
