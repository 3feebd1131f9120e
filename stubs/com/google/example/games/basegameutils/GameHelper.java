/*
 * Stand-in for the Play games services sign-in helper (a sign-in service, not rebuilt). The
 * sign-in screen is the service's: it is started for result on the helper's activity, and its
 * answer, the person's choice, comes back through onActivityResult.
 */
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.games.GamesClient;

public class GameHelper {

	public interface GameHelperListener {
		void onSignInFailed();

		void onSignInSucceeded();
	}

	private static final int RC_SIGN_IN = 9001;

	private static final String ACTION_SIGN_IN = "com.google.android.gms.games.SIGN_IN";

	private Activity mActivity;

	private GameHelperListener mListener;

	private GamesClient mGamesClient = new GamesClient();

	private boolean mSignedIn = false;

	public GameHelper(Activity activity) {
		mActivity = activity;
	}

	public void setup(GameHelperListener listener) {
		mListener = listener;
	}

	public void onStart(Activity activity) {
		mActivity = activity;
	}

	public void onStop() {
	}

	public boolean isSignedIn() {
		return mSignedIn;
	}

	public GamesClient getGamesClient() {
		return mGamesClient;
	}

	public void beginUserInitiatedSignIn(Context context) {
		mActivity.startActivityForResult(new Intent(ACTION_SIGN_IN), RC_SIGN_IN);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != RC_SIGN_IN) {
			return;
		}
		mSignedIn = resultCode == Activity.RESULT_OK;
		if (mSignedIn) {
			mListener.onSignInSucceeded();
		} else {
			mListener.onSignInFailed();
		}
	}
}
