/*
 * Tests the videos played on touches, gestures and the animation buttons. ShowSurface registers a
 * 2000 ms duration for each raw video, so Robolectric's MediaPlayer can prepare and play it. It
 * also records every MediaPlayer created and calls surfaceCreated on the VoozView's callbacks.
 * Playing names the last player's source, and Finish advances past a video and the 750 ms after
 * it, expecting Idle.
 */
package com.talronia.TalkingATO;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

//===================================================================================================
// Jobs 6 and 7: touches, strokes, swipes and the animation buttons play videos
//===================================================================================================
public class VideoTest extends AtoTestBase
{
	private static final String[]	VIDEOS	= { "ato_touchhead", "ato_touchbody", "ato_hi", "ato_slidel",
			"ato_slider", "ato_ball", "ato_ball_random", "ato_pingpong", "ato_wind" };

	private MediaPlayer		m_mpLast	= null;
	private int				m_iPlayers	= 0;

	@Before
	public void ShowSurface()
	{
		for(String v : VIDEOS) {
			Uri uri = Uri.parse("android.resource://com.talronia.TalkingATO/raw/" + v);
			// MediaInfo(2000, 0) gives a 2000 ms duration and no preparation delay, which sets the
			// video timings the tests wait on.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(m_aMain, uri), new ShadowMediaPlayer.MediaInfo(2000, 0));
		}
		// m_iPlayers counts every player made, which lets a test show that a touch started no
		// video.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> { m_mpLast = mp; m_iPlayers++; });
		// The host makes no surface by itself: create it as a phone's surface would
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((VoozView)m_aMain.findViewById(R.id.VoozViewMain)).getFakeSurfaceHolder();
		for(SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceCreated(holder);
	}

	private String Playing()
	{
		// The last path segment of the resource URI is the video's name, for example
		// ato_touchhead.
		return m_mpLast == null ? null : shadowOf(m_mpLast).getSourceUri().getLastPathSegment();
	}

	private int ImageVisibility()
	{
		return m_aMain.findViewById(R.id.ImageViewMain).getVisibility();
	}

	// Plays out the current video and the 750 ms until listening resumes
	private void Finish()
	{
		Idle(2000);
		Idle(750);
		AssertMode("MODE_IDLE");
	}

	@Test
	public void headTapPlaysItsVideoOverTheImageThenGoesIdle()
	{
		Wake();
		Tap(240, 380);
		AssertMode("MODE_TOP");
		assertEquals("ato_touchhead", Playing());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(m_mpLast).getState());
		// The listener is paused while a video plays.
		assertTrue(ReflectionHelpers.<Boolean>getField(Listener(), "m_bPause"));

		// The image stays over the video for the first 1000 ms and is hidden exactly at 1000 ms.
		Idle(999);
		assertEquals(View.VISIBLE, ImageVisibility());
		Idle(1);
		assertEquals(View.GONE, ImageVisibility());

		// At 2000 ms, the video's registered length, the image is shown again and the mode is
		// idle.
		Idle(1000);
		assertEquals(View.VISIBLE, ImageVisibility());
		AssertMode("MODE_IDLE");
		assertEquals(R.drawable.ato_basic, ShownAni());
		// Listening resumes 750 ms after the video ends.
		Idle(750);
		assertFalse(ReflectionHelpers.<Boolean>getField(Listener(), "m_bPause"));
	}

	@Test
	public void eachRegionAndGesturePlaysItsVideoAndSwipesWinOverTaps()
	{
		Wake();
		Tap(240, 600);
		assertEquals("ato_touchbody", Playing());
		Finish();

		// A 30-unit downward move that starts at y = 500 plays ato_hi and counts as a gesture
		// rather than a tap.
		Touch(MotionEvent.ACTION_DOWN, 240, 500);
		Touch(MotionEvent.ACTION_MOVE, 240, 530);
		Touch(MotionEvent.ACTION_UP, 240, 530);
		AssertMode("MODE_MIDDLE");
		assertEquals("ato_hi", Playing());
		Finish();

		// A 300-unit leftward swipe at head height wins over the head tap at that spot.
		Touch(MotionEvent.ACTION_DOWN, 400, 380);
		Touch(MotionEvent.ACTION_UP, 100, 380);
		AssertMode("MODE_SLIDE_LEFT");
		assertEquals("ato_slidel", Playing());
		Finish();

		Touch(MotionEvent.ACTION_DOWN, 90, 380);
		Touch(MotionEvent.ACTION_UP, 380, 380);
		AssertMode("MODE_SLIDE_RIGHT");
		assertEquals("ato_slider", Playing());
		Finish();

		int players = m_iPlayers;
		// Taps at (240, 500) and (420, 380) hit no region, so the mode stays idle and no player is
		// created.
		Tap(240, 500);
		Tap(420, 380);
		AssertMode("MODE_IDLE");
		assertEquals(players, m_iPlayers);
	}

	@Test
	public void animationButtonsPlayTheirVideosOnlyWhileAwakeAndIdle()
	{
		// Before waking, a click on a button plays nothing, even though performClick reaches its
		// handler.
		m_aMain.findViewById(R.id.ImageButtonAni2).performClick();
		Idle(0);
		assertNull(Playing());

		Wake();
		m_aMain.findViewById(R.id.ImageButtonAni1).performClick();
		AssertMode("MODE_ANI1");
		// The ball button picks one of two videos, so either name passes.
		assertTrue(Playing().equals("ato_ball") || Playing().equals("ato_ball_random"));
		assertTrue(ReflectionHelpers.<Boolean>getField(Listener(), "m_bPause"));
		// Another button pressed while a video plays is ignored: the mode and the player count
		// stay the same.
		m_aMain.findViewById(R.id.ImageButtonAni3).performClick();
		AssertMode("MODE_ANI1");
		assertEquals(1, m_iPlayers);
		Finish();

		m_aMain.findViewById(R.id.ImageButtonAni2).performClick();
		AssertMode("MODE_ANI2");
		assertEquals("ato_pingpong", Playing());
		Finish();

		m_aMain.findViewById(R.id.ImageButtonAni3).performClick();
		AssertMode("MODE_ANI3");
		assertEquals("ato_wind", Playing());
	}
}
