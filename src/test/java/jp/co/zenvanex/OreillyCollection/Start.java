package jp.co.zenvanex.OreillyCollection;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Button;

import com.android.vending.billing.InAppBillingService;
import com.easyndk.classes.AndroidNDKHelper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start (README): runs the app under Robolectric as a device would, with the store's billing
 * stand-in bound, and plays the native game's part. Each line of the file named by -Dmessages,
 * "selectorName {json params}", is delivered through AndroidNDKHelper; what the app sends back to
 * native, and each screen and dialog it shows, are printed (its log too, with
 * -Drobolectric.logging=stdout). Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	/** Binds the store for the app's billing intent, then launches OreillyCollection. */
	static ActivityController<OreillyCollection> launch(IBinder store) {
		Application app = RuntimeEnvironment.getApplication();
		Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		billing.setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(billing,
				new ComponentName("com.android.vending", InAppBillingService.class.getName()), store);
		ActivityController<OreillyCollection> controller =
				Robolectric.buildActivity(OreillyCollection.class).create().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/** The native side's part: one message in, then the main looper runs its tasks. */
	static void deliver(String line) throws Exception {
		String[] message = line.trim().split("\\s+", 2);
		AndroidNDKHelper.ReceiveMessageWithParameters(message[0],
				new JSONObject(message.length > 1 ? message[1] : "{}"));
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(Looper.getMainLooper()).runToEndOfTasks();
	}

	@Test
	public void run() throws Exception {
		ActivityController<OreillyCollection> controller =
				launch(new InAppBillingService(RuntimeEnvironment.getApplication()));
		ShadowActivity activity = shadowOf(controller.get());
		AlertDialog shown = null;
		for (String line : Files.readAllLines(Paths.get(System.getProperty("messages")))) {
			if (line.trim().isEmpty()) {
				continue;
			}
			System.out.println("> " + line);
			deliver(line);
			for (ShadowActivity.IntentForResult screen; (screen = activity.getNextStartedActivityForResult()) != null; ) {
				System.out.println("screen " + describe(screen.intent)
						+ (screen.requestCode < 0 ? "" : " for result " + screen.requestCode));
			}
			if (ShadowAlertDialog.getLatestAlertDialog() != shown) {
				shown = ShadowAlertDialog.getLatestAlertDialog();
				ShadowAlertDialog dialog = shadowOf(shown);
				System.out.println("dialog " + dialog.getTitle() + " " + dialog.getMessage() + " "
						+ (shown.getListView() == null ? "" : Arrays.toString(dialog.getItems()))
						+ label(shown, DialogInterface.BUTTON_POSITIVE) + label(shown, DialogInterface.BUTTON_NEGATIVE));
			}
		}
		controller.pause().stop().destroy();
	}

	private static String label(AlertDialog dialog, int which) {
		Button button = dialog.getButton(which);
		return button.getVisibility() == Button.VISIBLE ? "[" + button.getText() + "]" : "";
	}

	private static String describe(Intent intent) {
		Intent target = intent.getParcelableExtra(Intent.EXTRA_INTENT);
		return intent + " " + intent.getExtras() + (target == null ? "" : " of " + describe(target));
	}
}
