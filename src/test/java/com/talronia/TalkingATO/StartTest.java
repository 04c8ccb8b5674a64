/*
 * Checks the launched activity: it is TalkingATO, the VoozView lies below the main image in the
 * same parent, the buttons start hidden, the window keeps the screen on, and four sound ids are
 * loaded.
 */
package com.talronia.TalkingATO;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

//===================================================================================================
// Job 1: the app starts asleep on the main screen with its sounds loaded
//===================================================================================================
public class StartTest extends AtoTestBase
{
	@Test
	public void launcherStartsMainScreenAsleepWithSoundsLoaded()
	{
		assertEquals(TalkingATO.class.getName(), m_aMain.getIntent().getComponent().getClassName());

		View vv = m_aMain.findViewById(R.id.VoozViewMain);
		View iv = m_aMain.findViewById(R.id.ImageViewMain);
		assertTrue(vv instanceof VoozView);
		ViewGroup parent = (ViewGroup)iv.getParent();
		// A child with a lower index is drawn first, so the video view sits behind the image.
		assertTrue(parent.indexOfChild(vv) < parent.indexOfChild(iv));
		assertEquals(View.VISIBLE, iv.getVisibility());
		AssertButtons(View.GONE);
		assertTrue((m_aMain.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

		int[] sounds = { ReflectionHelpers.getField(m_aMain, "m_siGetIn"), ReflectionHelpers.getField(m_aMain, "m_siPopOut"),
				ReflectionHelpers.getField(m_aMain, "m_siFlipFlap"), ReflectionHelpers.getField(m_aMain, "m_siGlance") };
		for(int i = 0; i < sounds.length; i++) {
			// Every id must be positive and differ from each earlier one; the inner loop compares
			// each id with all before it, six comparisons for four ids.
			assertTrue(sounds[i] > 0);
			for(int j = 0; j < i; j++) assertNotEquals(sounds[j], sounds[i]);
		}
	}
}
