/*
 * Checks that a game row opens a UnityGameActivity hosting a UnityPlayer, and that each venue's
 * ReturnToNativeHandler restarts the app correctly. The handlers are called by reflection through
 * their static returnToNative method. The intent each one starts is then read from the
 * application's shadow. The last intents of both kinds are launched to show that they lead back to
 * the main pager.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

	@BeforeClass
	public static void server() throws Exception {
		Device.startServer();
	}

	@Test
	public void gameRowOpensUnityPlayer() {
		// The wagering helpers open the play screen and then the row named "Husky run".
		Activity game = WageringTest.open(WageringTest.play(), "Husky run");
		assertEquals(UnityGameActivity.class, game.getClass());
		assertTrue(((ViewGroup) game.findViewById(R.id.gameFrame)).getChildAt(0) instanceof UnityPlayer);
	}

	@Test
	public void returnToNativeBringsBackTheAppFromEachVenue() throws Exception {
		Device.start();
		// Every intent queued by the start is drained, so each later getNextStartedActivity
		// returns the intent started by one handler.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
			;
		String[] venues = { "com.talreria.BayMills", "com.talreria.DoverDowns", "com.talreria.FireKeepers",
				"com.talreria.GunLake", "com.talreria.MoheganSunConnecticut", "com.talreria.MoheganSunPocono",
				"com.talreria.ObvozoEastSide", "com.talreria.PrairieBand", "com.talreria.Spotlight29",
				"com.talreria.Swinomish", "com.obvozo.ObvozoEastSide", "com.ellara.snoq", "com.talreria.HollywoodCasino" };
		Intent splash = null, pager = null;
		for (String venue : venues) {
			// The method is static, so it is invoked with a null receiver; a missing class or
			// method fails the test with a reflection exception.
			Class.forName(venue + ".ReturnToNativeHandler").getMethod("returnToNative").invoke(null);
			Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			boolean hollywood = venue.endsWith("HollywoodCasino");
			// Only the HollywoodCasino handler goes straight to FragmentTabsPager with
			// IS_RETURNING_FROM_P4F set to true; every other venue starts SplashScreenActivity
			// without it.
			assertEquals(venue, (hollywood ? FragmentTabsPager.class : SplashScreenActivity.class).getName(), i.getComponent().getClassName());
			assertEquals(venue, hollywood, i.getBooleanExtra(SplashScreenActivity.IS_RETURNING_FROM_P4F, false));
			if (hollywood)
				pager = i;
			else
				splash = i;
		}
		// The splash screen gets up to 30 s to hand over to the pager; the pager intent must show
		// the main content directly.
		assertEquals(FragmentTabsPager.class, Device.next(Device.launch(splash), 30000).getClass());
		assertTrue(Device.screen(Device.launch(pager)).contains("Spring garden festival"));
	}
}
