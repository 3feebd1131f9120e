/*
 * Launches the app under Robolectric and checks two start-up facts: the billing service connection
 * bound at launch is unbound again by destroy, and an OS-version request is answered through the
 * captured native output.
 */
package jp.co.zenvanex.OreillyCollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ServiceConnection;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AppStartTest extends AppTest {

	@Test
	public void startBindsBillingAndDestroyUnbindsIt() {
		launch();
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof MyApplication);
		// Index 0 assumes the billing connection is the first one bound during launch.
		ServiceConnection billing = shadowOf(app).getBoundServiceConnections().get(0);

		controller.pause().stop().destroy();

		assertTrue(shadowOf(app).getUnboundServiceConnections().contains(billing));
	}

	@Test
	public void osVersionRoundTrip() throws Exception {
		launch();
		assertEquals("getOSVersionCallback {\"version\":\"15\",\"model\":\"robolectric\"}",
				send("getOSVersionSelector {}"));
	}
}
