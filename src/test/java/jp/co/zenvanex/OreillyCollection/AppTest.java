package jp.co.zenvanex.OreillyCollection;

import android.os.IBinder;

import com.android.vending.billing.InAppBillingService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Runs the app as the start does and reads what it sends back to native. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	private final PrintStream out = System.out;
	private final ByteArrayOutputStream toNative = new ByteArrayOutputStream();
	protected ActivityController<OreillyCollection> controller;
	protected OreillyCollection activity;

	@Before
	public void captureNative() {
		System.setOut(new PrintStream(toNative, true));
	}

	@After
	public void restoreOut() {
		System.setOut(out);
	}

	protected void launch() {
		launch(new InAppBillingService(RuntimeEnvironment.getApplication()));
	}

	protected void launch(IBinder store) {
		controller = Start.launch(store);
		activity = controller.get();
	}

	/** Delivers one native message; returns what the app sent back to native. */
	protected String send(String line) throws Exception {
		sent();
		Start.deliver(line);
		return sent();
	}

	/** What the app sent back to native since the last call. */
	protected String sent() {
		String lines = toNative.toString().trim();
		toNative.reset();
		return lines;
	}
}
