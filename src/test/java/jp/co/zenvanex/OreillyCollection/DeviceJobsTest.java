/*
 * Drives the app's device-level jobs by sending native messages through AppTest.send and asserting
 * on the captured replies: alert dialogs and their button indexes, share and URL intents, the text
 * screen, display density, app version and user id, finishing, low memory and free storage. Each
 * test calls launch first, because send and the activity field need a launched app. Robolectric
 * shadows supply the dialogs, started intents, memory info and filesystem stats that the app reads
 * or produces.
 */
package jp.co.zenvanex.OreillyCollection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

public class DeviceJobsTest extends AppTest {

	/**
	 * Clicks a dialog button, then runs the main looper so the click's work finishes before sent()
	 * reads and clears the captured native output.
	 */
	private String click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return sent();
	}

	@Test
	public void alertButtons() throws Exception {
		launch();
		// With btnCount 0 the test expects one non-cancelable "O K" button, ignoring button1's
		// label, and its click reports index 0.
		send("alertSelector {\"message\":\"Save?\",\"btnCount\":0,\"button1\":\"Yes\"}");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("O K", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		assertFalse(shadowOf(dialog).isCancelable());
		assertEquals("alertSelectedCallback {\"buttonIndex\":0}", click(dialog, DialogInterface.BUTTON_POSITIVE));

		// With btnCount 3 the test expects button1's label on the positive button and a hidden
		// neutral button, and the negative button reports index 1.
		send("alertSelector {\"message\":\"Save?\",\"btnCount\":3,\"button1\":\"Yes\",\"button2\":\"No\",\"button3\":\"Later\"}");
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Save?", shadowOf(dialog).getMessage());
		assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
		assertEquals("alertSelectedCallback {\"buttonIndex\":1}", click(dialog, DialogInterface.BUTTON_NEGATIVE));
	}

	@Test
	public void alertFourButtonsIsAList() throws Exception {
		launch();
		// With four buttons the test expects a list titled by the message, and clicking item 2
		// reports index 2, so the index follows list position counted from 0.
		send("alertSelector {\"message\":\"Pick\",\"btnCount\":4,\"button1\":\"A\",\"button2\":\"B\",\"button3\":\"C\",\"button4\":\"D\"}");
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Pick", dialog.getTitle());
		assertArrayEquals(new CharSequence[] {"A", "B", "C", "D"}, dialog.getItems());
		dialog.clickOnItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("alertSelectedCallback {\"buttonIndex\":2}", sent());
	}

	@Test
	public void shareCopiesTheImageAndOpensAChooser() throws Exception {
		launch();
		File image = new File(activity.getFilesDir(), "shot.jpg");
		Files.write(image.toPath(), new byte[] {1, 2, 3});
		// The share is expected to copy the image's bytes into the public Pictures directory as
		// orecolle_tweet_img.jpg and to send that copy, not the source file, as the stream.
		send("shareTextSelector {\"imagePath\":\"" + image + "\",\"message\":\"My score\"}");

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Tweet", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/jpeg", share.getType());
		assertEquals("My score", share.getStringExtra(Intent.EXTRA_TEXT));
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"orecolle_tweet_img.jpg");
		assertEquals(Uri.fromFile(saved), share.getParcelableExtra(Intent.EXTRA_STREAM));
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(saved.toPath()));

		// A path that does not exist must send nothing back to native and must start no activity.
		assertEquals("", send("shareTextSelector {\"imagePath\":\"/no/such.jpg\",\"message\":\"x\"}"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void openUrlViewsIt() throws Exception {
		launch();
		send("openUrlSelector {\"path\":\"https://example.com/news\"}");
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("https://example.com/news"), view.getData());
	}

	/**
	 * Starts the text screen through a native message and checks that the intent targets
	 * TextScreenActivity with only FLAG_ACTIVITY_SINGLE_TOP set. It then builds the activity from
	 * that intent, because Robolectric records started intents without launching them.
	 */
	private TextScreenActivity showTextScreen(String prms) throws Exception {
		send("showTextScreenActivitySelector " + prms);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(TextScreenActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, intent.getFlags());
		return Robolectric.buildActivity(TextScreenActivity.class, intent).setup().get();
	}

	@Test
	public void textScreenShowsTheTextAndBackClosesIt() throws Exception {
		launch();
		TextScreenActivity screen = showTextScreen("{\"text\":\"Terms of use\"}");
		assertEquals("Terms of use", ((TextView) screen.findViewById(R.id.text_view)).getText().toString());
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(screen.isFinishing());

		// Without a text parameter the screen shows an empty string.
		screen = showTextScreen("{}");
		assertEquals("", ((TextView) screen.findViewById(R.id.text_view)).getText().toString());
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void scaledDensityComesFromTheDisplay() throws Exception {
		launch();
		// Under the xhdpi qualifier the display density is 2, and the reply is expected as the
		// whole number 2.
		assertEquals("getScaledDensityCallback {\"scaledDensity\":2}", send("getScaledDensitySelector {}"));
	}

	@Test
	public void appVersionFromTheManifestAndUserIdSetOnce() throws Exception {
		launch();
		// The version comes from the manifest. The second message carries a different userID, to
		// check that only the first one is passed to SmartBeat.
		assertEquals("getAppVersionCallback {\"version\":\"1.0\"}", send("getAppVersionSelector {\"userID\":\"u1\"}"));
		send("getAppVersionSelector {\"userID\":\"u2\"}");
		int userIds = 0;
		// SmartBeat.setUserId logs "user id " plus the id under tag SmartBeat, so exactly one such
		// entry, and none for u2, shows that the id was set once.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SmartBeat")) {
			userIds += item.msg.startsWith("user id") ? 1 : 0;
			assertFalse(item.msg.equals("user id u2"));
		}
		assertEquals(1, userIds);
	}

	@Test
	public void killFinishesTheActivity() throws Exception {
		launch();
		send("applicationKillSelector {}");
		assertTrue(activity.isFinishing());
	}

	@Test
	public void memoryCheckReportsLowMemory() throws Exception {
		launch();
		// A default MemoryInfo has lowMemory false, which gives flag 0; once the shadow
		// ActivityManager reports lowMemory true, the flag is 1.
		assertEquals("memoryCheckCallback {\"lowMemoryFlag\":0}", send("getMemoryCheckSelector {}"));
		ActivityManager.MemoryInfo low = new ActivityManager.MemoryInfo();
		low.lowMemory = true;
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(low);
		assertEquals("memoryCheckCallback {\"lowMemoryFlag\":1}", send("getMemoryCheckSelector {}"));
	}

	@Test
	public void freeSpaceIsTheLargerInMegabytes() throws Exception {
		launch();
		// ShadowStatFs counts 4096-byte blocks. External storage therefore has 1048576 × 4096
		// bytes = 4096 MB available, and the data directory has 2560 × 4096 bytes = 10 MB.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2097152, 1048576, 1048576);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 2560, 2560, 2560);
		String check = "storageFreeSpeceCheckSelector {}";
		// With external storage mounted, the expected reply is 10, the data directory's figure.
		assertEquals("onStorageFreeSpeceCheckCallback {\"freeSpace\":10}", send(check));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		// Read-only external storage changes the expected reply to 4096, the external figure.
		assertEquals("onStorageFreeSpeceCheckCallback {\"freeSpace\":4096}", send(check));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// 2097152 blocks on the data directory give 2097152 × 4096 bytes = 8192 MB, the expected
		// reply once external storage is mounted again.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 2097152, 2097152, 2097152);
		assertEquals("onStorageFreeSpeceCheckCallback {\"freeSpace\":8192}", send(check));
	}
}
