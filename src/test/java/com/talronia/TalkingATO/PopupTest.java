/*
 * Tests the info and link popups. Open clicks a button and fetches the shown PopupWindow from the
 * activity by field name. TouchPage sends one ACTION_DOWN to the popup's image and returns the
 * address of any ACTION_VIEW activity it started. Every touch must close the popup, whether or not
 * it hits a link area. Back is checked with a popup open, where it closes the popup and is
 * consumed, and with none open, where the activity finishes.
 */
package com.talronia.TalkingATO;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

//===================================================================================================
// Jobs 8 and 9: the info popup's web links and the link popup's store pages
//===================================================================================================
public class PopupTest extends AtoTestBase
{
	private PopupWindow Open(int button, String popup)
	{
		m_aMain.findViewById(button).performClick();
		Idle(0);
		PopupWindow pw = ReflectionHelpers.getField(m_aMain, popup);
		assertTrue(pw.isShowing());
		return pw;
	}

	// A touch on the popup's page at 240-dpi coordinates; returns the address it opened, if any
	private String TouchPage(PopupWindow pw, int page, float x, float y)
	{
		// Only ACTION_DOWN is sent, so the popup has to act on the down event alone.
		Touch(pw.getContentView().findViewById(page), MotionEvent.ACTION_DOWN, x, y);
		assertFalse(pw.isShowing());
		// getNextStartedActivity takes the intent off Robolectric's record, so each call sees only
		// what this touch started.
		Intent started = shadowOf(m_aMain).getNextStartedActivity();
		if(started == null) return null;
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		return started.getDataString();
	}

	private boolean Back()
	{
		// Calls onKeyDown directly and returns its result, which is true when the activity handled
		// the key.
		return m_aMain.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void infoPopupOpensTheTouchedLinkAndCloses()
	{
		Wake();
		PopupWindow pw = Open(R.id.ImageButtonInfo, "m_pwInfo");
		View vv = m_aMain.findViewById(R.id.VoozViewMain);
		// The info popup must match the VoozView's size exactly.
		assertEquals(vv.getWidth(), pw.getWidth());
		assertEquals(vv.getHeight(), pw.getHeight());
		assertEquals(R.drawable.info_page, shadowOf(((ImageView)pw.getContentView()
				.findViewById(R.id.ImageViewInfo)).getDrawable()).getCreatedFromResId());
		assertEquals("http://www.studio.example/characters", TouchPage(pw, R.id.ImageViewInfo, 100, 650));
	}

	@Test
	public void eachInfoAreaOpensItsAddressAndOtherTapsOnlyClose()
	{
		// Each tap pairs with the address at the same index; the last tap, in the upper area, hits
		// no link and expects null.
		float[][] taps = { { 240, 650 }, { 380, 650 }, { 75, 570 }, { 300, 585 }, { 240, 720 }, { 240, 300 } };
		String[] urls = { "http://www.facebook.com/examplestudio", "http://twitter.com/examplestudio",
				"http://www.studio.example", "http://www.studio.example", "http://www.partner.example", null };
		for(int i = 0; i < taps.length; i++) {
			PopupWindow pw = Open(R.id.ImageButtonInfo, "m_pwInfo");
			assertEquals(urls[i], TouchPage(pw, R.id.ImageViewInfo, taps[i][0], taps[i][1]));
		}
		// Following an info link leaves the activity running.
		assertFalse(m_aMain.isFinishing());
	}

	@Test
	public void linkPopupOpensTheOtherAppsStorePageAndFinishes()
	{
		PopupWindow pw = Open(R.id.ImageButtonLink, "m_pwLink");
		// A tap outside the store areas only closes the popup.
		assertNull(TouchPage(pw, R.id.ImageViewLink, 240, 400));
		assertFalse(m_aMain.isFinishing());

		pw = Open(R.id.ImageButtonLink, "m_pwLink");
		assertEquals("market://details?id=com.talronia.TalkingMIMI", TouchPage(pw, R.id.ImageViewLink, 240, 200));
		// Opening a store page also finishes the activity, unlike the info links.
		assertTrue(m_aMain.isFinishing());

		pw = Open(R.id.ImageButtonLink, "m_pwLink");
		// A second store area at x = 100, on the same row, maps to a different app's page.
		assertEquals("market://details?id=com.talronia.TalkingOZ", TouchPage(pw, R.id.ImageViewLink, 100, 200));
	}

	@Test
	public void backClosesAnOpenPopupAndOtherwiseGoesToTheDefault()
	{
		PopupWindow info = Open(R.id.ImageButtonInfo, "m_pwInfo");
		assertTrue(Back());
		assertFalse(info.isShowing());
		PopupWindow link = Open(R.id.ImageButtonLink, "m_pwLink");
		assertTrue(Back());
		assertFalse(link.isShowing());
		assertFalse(m_aMain.isFinishing());

		// With no popup open, the full down and up pair goes through dispatchKeyEvent, so the
		// default back handling finishes the activity.
		m_aMain.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		m_aMain.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Idle(0);
		assertTrue(m_aMain.isFinishing());
	}
}
