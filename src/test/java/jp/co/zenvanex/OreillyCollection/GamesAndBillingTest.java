/*
 * Checks the app's Play games and billing paths end to end. Native messages go in through send,
 * the sign-in screen's or the store's result is fed back into the activity, and the test compares
 * the captured native replies and GamesClient log entries. GameHelper's sign-in flag is set by the
 * result of the screen it starts with request code 9001, and it carries over to later
 * isGameCenterLogin messages. Tests that need the store to answer differently pass their own
 * InAppBillingService subclass to launch, which binds it for the app's billing intent.
 */
package jp.co.zenvanex.OreillyCollection;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.InAppBillingService;
import com.easyndk.classes.AndroidNDKHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

public class GamesAndBillingTest extends AppTest {

	/** The person's answer on the screen the app started for result. */
	private String answer(int resultCode) {
		// Peek leaves the request queued. receiveResult routes resultCode to the activity's
		// onActivityResult with that request's code, and idling the main looper lets any reply
		// reach the captured output.
		Intent screen = shadowOf(activity).peekNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(screen, resultCode, null);
		shadowOf(Looper.getMainLooper()).idle();
		return sent();
	}

	/**
	 * Returns the GamesClient log messages in logging order, which is how the tests observe scores
	 * and unlocks.
	 */
	private List<String> gamesClientLog() {
		List<String> received = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GamesClient")) {
			received.add(item.msg);
		}
		return received;
	}

	@Test
	public void signInReportsTheResult() throws Exception {
		launch();
		assertEquals("isGameCenterLoginCallback {\"isLogin\":0}", send("isGameCenterLoginSelector {}"));
		send("gameCenterLogin2Selector {}");
		// A cancelled sign-in sets GameHelper's flag to false, so both the login reply and the
		// later check report 0; RESULT_OK then turns both to 1.
		assertEquals("gameCenterLogin2Callback {\"isLogin\":0}", answer(Activity.RESULT_CANCELED));
		assertEquals("isGameCenterLoginCallback {\"isLogin\":0}", send("isGameCenterLoginSelector {}"));
		send("gameCenterLogin2Selector {}");
		assertEquals("gameCenterLogin2Callback {\"isLogin\":1}", answer(Activity.RESULT_OK));
		assertEquals("isGameCenterLoginCallback {\"isLogin\":1}", send("isGameCenterLoginSelector {}"));
	}

	@Test
	public void silentSignInSendsNoResult() throws Exception {
		launch();
		send("gameCenterLoginSelector {}");
		// The silent path expects no native reply to the result, yet the signed-in state still
		// changes to 1.
		assertEquals("", answer(Activity.RESULT_OK));
		assertEquals("isGameCenterLoginCallback {\"isLogin\":1}", send("isGameCenterLoginSelector {}"));
	}

	@Test
	public void leaderboardsAndAchievementsScreens() throws Exception {
		launch();
		send("showRankingSelector {}");
		ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", screen.intent.getAction());
		// Both screens are expected with request code 5001. A purchase result uses 1001, and a
		// result on 5001 is later expected to send nothing.
		assertEquals(5001, screen.requestCode);
		send("showAchievementSelector {}");
		screen = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", screen.intent.getAction());
		assertEquals(5001, screen.requestCode);
	}

	@Test
	public void scoresReachTheGamesClient() throws Exception {
		launch();
		send("sendIntScoreSelector {\"leaderBoardID\":\"board1\",\"score\":\"120\"}");
		send("sendFloatScoreSelector {\"leaderBoardID\":\"board2\",\"score\":\"35\"}");
		// Float scores are expected to reach submitScore as whole numbers: "3.5" becomes 3, and
		// "35" stays 35.
		send("sendFloatScoreSelector {\"leaderBoardID\":\"board2\",\"score\":\"3.5\"}");
		assertEquals(Arrays.asList("submitScore board1 120", "submitScore board2 35", "submitScore board2 3"),
				gamesClientLog());
	}

	@Test
	public void achievementsUnlockAtOneHundredPercent() throws Exception {
		launch();
		// Below 100 nothing is unlocked, so 99.9 logs nothing.
		send("sendAchievementSelector {\"achievementID\":\"a1\",\"percentage\":\"99.9\"}");
		assertEquals(Arrays.asList(), gamesClientLog());
		send("sendAchievementSelector {\"achievementID\":\"a1\",\"percentage\":\"100\"}");
		assertEquals(Arrays.asList("unlockAchievement a1"), gamesClientLog());

		// These messages go straight to AndroidNDKHelper rather than through send, because send's
		// runToEndOfTasks would also run delayed tasks and hide the timing. This achievement ID is
		// expected to unlock only after a delay. It has not unlocked by 1000 + 499 = 1499 ms,
		// while a2, delivered in between, unlocks at once. It appears as the third entry at 1500
		// ms.
		AndroidNDKHelper.ReceiveMessageWithParameters("sendAchievementSelector",
				new JSONObject("{\"achievementID\":\"CgkIhaqn0t8REAIQHQ\",\"percentage\":\"100\"}"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		AndroidNDKHelper.ReceiveMessageWithParameters("sendAchievementSelector",
				new JSONObject("{\"achievementID\":\"a2\",\"percentage\":\"100\"}"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
		assertEquals(Arrays.asList("unlockAchievement a1", "unlockAchievement a2"), gamesClientLog());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals("unlockAchievement CgkIhaqn0t8REAIQHQ", gamesClientLog().get(2));
	}

	private String purchaseResult(int requestCode, int resultCode, String purchaseData) {
		// Builds the store's result data: RESPONSE_CODE 0 plus the purchase JSON when one is
		// given. callOnActivityResult then calls onActivityResult directly, without any started
		// request.
		Intent data = new Intent().putExtra("RESPONSE_CODE", 0);
		if (purchaseData != null) {
			data.putExtra("INAPP_PURCHASE_DATA", purchaseData);
		}
		shadowOf(activity).callOnActivityResult(requestCode, resultCode, data);
		return sent();
	}

	@Test
	public void purchaseOpensTheStoreAndReportsItsResult() throws Exception {
		launch();
		send("purchaseSelector {\"productID\":\"item1\"}");
		// The store's BUY_INTENT PendingIntent is expected to be started as an intent sender with
		// request code 1001.
		assertEquals(1001, shadowOf(activity).getLastIntentSenderRequest().requestCode);

		String bought = "{\"productId\":\"item1\",\"purchaseState\":0}";
		// The expected mapping on request 1001 is: purchaseState 0 gives 1, 1 gives 0, 2 gives 4,
		// and missing purchase data gives 999.
		assertEquals("purchaseResultCallback {\"purchaseResult\":1}", purchaseResult(1001, Activity.RESULT_OK, bought));
		assertEquals("purchaseResultCallback {\"purchaseResult\":0}",
				purchaseResult(1001, Activity.RESULT_OK, "{\"purchaseState\":1}"));
		assertEquals("purchaseResultCallback {\"purchaseResult\":4}",
				purchaseResult(1001, Activity.RESULT_OK, "{\"purchaseState\":2}"));
		assertEquals("purchaseResultCallback {\"purchaseResult\":999}", purchaseResult(1001, Activity.RESULT_OK, null));
		assertEquals("", purchaseResult(5001, Activity.RESULT_OK, bought));
	}

	@Test
	public void restoreCheckAsksTheStore() throws Exception {
		launch();
		// The default store returns an empty purchase list, so nothing is owned and the reply is
		// 0.
		assertEquals("restoreCheckCallback {\"isRestore\":0}", send("restoreCheckSelector {\"productID\":\"item1\"}"));
	}

	@Test
	public void restoreCheckFindsAnOwnedProduct() throws Exception {
		launch(new InAppBillingService(RuntimeEnvironment.getApplication()) {
			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
					throws RemoteException {
				// Adds to the store's own empty list so that item1 sits second, after another
				// product, and must be found by productId rather than by position.
				Bundle owned = super.getPurchases(apiVersion, packageName, type, continuationToken);
				owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add("{\"productId\":\"other\"}");
				owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add("{\"productId\":\"item1\"}");
				return owned;
			}
		});
		assertEquals("restoreCheckCallback {\"isRestore\":1}", send("restoreCheckSelector {\"productID\":\"item1\"}"));
		assertEquals("restoreCheckCallback {\"isRestore\":0}", send("restoreCheckSelector {\"productID\":\"item2\"}"));
	}

	@Test
	public void restoreCheckReportsAStoreError() throws Exception {
		launch(new InAppBillingService(RuntimeEnvironment.getApplication()) {
			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
					throws RemoteException {
				// A RemoteException from the store is expected to be reported as isRestore 2.
				throw new RemoteException();
			}
		});
		assertEquals("restoreCheckCallback {\"isRestore\":2}", send("restoreCheckSelector {\"productID\":\"item1\"}"));
	}

	@Test
	public void itemListAndConsumeReachTheStore() throws Exception {
		// Records, in call order, the product IDs requested and the tokens consumed, then passes
		// each call on to the default store.
		final List<String> asked = new ArrayList<String>();
		launch(new InAppBillingService(RuntimeEnvironment.getApplication()) {
			@Override
			public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
					throws RemoteException {
				asked.addAll(skusBundle.getStringArrayList("ITEM_ID_LIST"));
				return super.getSkuDetails(apiVersion, packageName, type, skusBundle);
			}

			@Override
			public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException {
				asked.add(purchaseToken);
				return super.consumePurchase(apiVersion, packageName, purchaseToken);
			}
		});
		// A separate PurchaseControl is connected and the main looper idled, so that a connection
		// posted to the looper is delivered before the store is called. The expected list shows
		// getItemList asking for item1 first, then usedItem consuming token1.
		PurchaseControl purchaseControl = new PurchaseControl();
		purchaseControl.connect(activity);
		shadowOf(Looper.getMainLooper()).idle();
		purchaseControl.getItemList("item1");
		purchaseControl.usedItem("token1");
		assertEquals(Arrays.asList("item1", "token1"), asked);
	}
}
