/*
 * Robolectric test that writes a token and an expiry time into the "facebook-auth" preferences and
 * checks that a new Facebook object counts as authorized only with a non-null token whose expiry
 * lies in the future.
 */
package api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FacebookTest {

	/**
	 * Each call overwrites both keys and builds a fresh object, so the three assertions share no
	 * state.
	 */
	private Facebook withStored(String token, long expires) {
		Context context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences("facebook-auth", Context.MODE_PRIVATE).edit()
				.putString("token", token).putLong("expires", expires).commit();
		return new Facebook(context, "app", "secret");
	}

	@Test
	public void storedTokenAuthorizesOnlyUntilItExpires() {
		long now = System.currentTimeMillis();
		// An expiry 60000 ms ahead authorizes; one millisecond in the past does not, and neither
		// does a null token with a future expiry.
		assertTrue(withStored("abc", now + 60000).isAuthorized());
		assertFalse(withStored("abc", now - 1).isAuthorized());
		assertFalse(withStored(null, now + 60000).isAuthorized());
	}
}
