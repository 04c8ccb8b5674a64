package com.talronia.TalkingATO;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

//===================================================================================================
// Job 1: the app starts asleep on the main screen with its sounds loaded
//===================================================================================================
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void launcherStartsMainScreenAsleepWithSoundsLoaded()
	{
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.talronia.TalkingATO");
		assertEquals(TalkingATO.class.getName(), launch.getComponent().getClassName());

		ActivityController<TalkingATO> ac = Robolectric.buildActivity(TalkingATO.class, launch).setup();
		TalkingATO a = ac.get();

		View vv = a.findViewById(R.id.VoozViewMain);
		View iv = a.findViewById(R.id.ImageViewMain);
		assertTrue(vv instanceof VoozView);
		ViewGroup parent = (ViewGroup)iv.getParent();
		assertTrue(parent.indexOfChild(vv) < parent.indexOfChild(iv));
		assertEquals(View.VISIBLE, iv.getVisibility());
		for(int id : new int[] { R.id.ImageButtonInfo, R.id.ImageButtonLink, R.id.ImageButtonAni1,
				R.id.ImageButtonAni2, R.id.ImageButtonAni3 }) {
			assertEquals(View.GONE, a.findViewById(id).getVisibility());
		}
		assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

		int[] sounds = { ReflectionHelpers.getField(a, "m_siGetIn"), ReflectionHelpers.getField(a, "m_siPopOut"),
				ReflectionHelpers.getField(a, "m_siFlipFlap"), ReflectionHelpers.getField(a, "m_siGlance") };
		for(int i = 0; i < sounds.length; i++) {
			assertTrue(sounds[i] > 0);
			for(int j = 0; j < i; j++) assertNotEquals(sounds[j], sounds[i]);
		}
		ac.pause().stop().destroy();
	}
}
