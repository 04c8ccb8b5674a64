// Stand-in for the Flurry analytics service (com.flurry.android.FlurryAgent), which is not
// rebuilt here: the served package no longer has onStartSession(Context, String). It opens and
// closes no real session and sends nothing anywhere.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {
	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}
}
