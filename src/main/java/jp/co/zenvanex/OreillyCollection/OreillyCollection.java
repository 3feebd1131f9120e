/*
 * Connects the native cocos2d-x game to Android services: the native side reaches the public
 * Selector methods through AndroidNDKHelper, with this activity registered as receiver in
 * onCreate. Each selector reads its parameters with getJsonString, then uses Google Play games
 * through GameHelper, in-app billing through PurchaseControl, dialogs, intents or device queries.
 * Where the native side waits for an answer, the selector builds a small JSON string and returns
 * it with sendCallback under a fixed callback name. Sign-in, purchase and leaderboard results
 * arrive later through onActivityResult and the GameHelperListener methods. The gamecenterResult
 * flag, set by the two login selectors, decides whether those sign-in outcomes are reported back.
 */
package jp.co.zenvanex.OreillyCollection;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;

import com.easyndk.classes.AndroidNDKHelper;
import com.google.example.games.basegameutils.GameHelper;
import com.smrtbeat.SmartBeat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class OreillyCollection extends Cocos2dxActivity implements GameHelper.GameHelperListener{
	
	private static final String TAG = "Orecolle-----------";
	/**
	 * Makes sure the SmartBeat user ID is set only on the first getAppVersionSelector call with
	 * non-null parameters.
	 */
	private boolean bSetSmartBeatUserID = false;
	protected	GameHelper		mHelper;
	private		PurchaseControl purchaseControl;
	/**
	 * Set true only by gameCenterLogin2Selector, so a sign-in begun by gameCenterLoginSelector
	 * never produces a gameCenterLogin2Callback.
	 */
	private		boolean			gamecenterResult;
	private		String 			achiveID;
	
    static {
        // Loads libgame once, when the class is initialized, before onCreate or any native call
        // can need it.
        System.loadLibrary("game");
    }
    
    /**
     * Both helpers are created before the activity registers as NDK receiver, so any selector the
     * native side calls finds them set.
     */
    protected void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
		// Games Helperを取得
		mHelper = new GameHelper(this);
		// setup takes this activity as listener, so onSignInSucceeded and onSignInFailed below
		// receive the sign-in outcomes.
		mHelper.setup(this);
		purchaseControl = new PurchaseControl();
		// Created here because onActivityResult, onDestroy and the purchase and restore selectors
		// all call it without a null check.
		purchaseControl.connect(this);
		
		// NDKからのメッセージの受信先に設定
		AndroidNDKHelper.SetNDKReciever(this);
    }
    
    protected void onStart() {
    	super.onStart();
    	// GameHelper is started and stopped along with the activity's visible lifetime.
    	mHelper.onStart(this);
    }

    protected void onStop() {
    	super.onStop();
    	mHelper.onStop();
    };
    
    
	/**
	 * ライフサイクル
	 */
	protected void onResume() {
		super.onResume();
		// SmartBeat is told of each resume and pause so its session follows the activity.
		SmartBeat.notifyOnResume(this);
	}

	protected void onPause() {
		super.onPause();
		SmartBeat.notifyOnPause(this);
	}

    // 他画面からの結果を処理
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Games Helperで結果処理
    	mHelper.onActivityResult(requestCode, resultCode, data);
    	// 課金結果用処理
    	int boughtResult = purchaseControl.boughtResult(requestCode, resultCode, data);
	    // A boughtResult of 4 sends nothing. Any other value is remapped for the native side: 1
	    // becomes 0, 0 becomes 1, 3 becomes 999, and any other code is sent as 4. For example,
	    // boughtResult 1 sends {"purchaseResult":0}.
	    int result = 4;
		// 課金レポート
	    if(boughtResult != 4){
	    	if(boughtResult == 1)
	    		result = 0;
	    	else if(boughtResult == 0)
	    		result = 1;
	    	else if(boughtResult == 3)
	    		result = 999;
	    	String jsonStr = "{\"purchaseResult\":" + result + "}";
	    	sendCallback(jsonStr, "purchaseResultCallback" );
	    }
    };
    
    // 破棄されたら処理を終了させる
    protected void onDestroy(){
    	// Releases the purchase connection before the superclass teardown.
    	purchaseControl.onDestroy();
    	super.onDestroy();
    	finish();
    }

    // サインイン失敗 libcocos2dxとハンドシェイク
    @Override
    public void onSignInFailed() {
    	Log.i(TAG,"googlePlay services::onSignInFailed");
    	// libcocos2dxとハンドシェイク
    	if(gamecenterResult){
 	    	String jsonStr = "{\"isLogin\":" + 0 + "}";
 	    	sendCallback(jsonStr, "gameCenterLogin2Callback" );
    	}
    }

    // サインイン成功 libcocos2dxとハンドシェイク
    @Override
    public void onSignInSucceeded() {
    	Log.i(TAG,"googlePlay services::onSignInSucceeded");
    	if(gamecenterResult){
 	    	String jsonStr = "{\"isLogin\":" + 1 + "}";
 	    	sendCallback(jsonStr, "gameCenterLogin2Callback" );
    	}
    }
    
    
    /*
     * AlertView表示
     * params:
     * 	message BalloonView messageテキスト
     * 	btnCount ボタン数
     * 	*button[1〜4] ボタンラベル
     */
    public void alertSelector(JSONObject prms){
    	String message = getJsonString(prms, "message");
    	Log.i(TAG, "alertSelector : " + message);
		
		// btnCount must be a numeric string; a missing key gives "" and Integer.parseInt throws
		// NumberFormatException.
		int btnCount = getJsonStringToInt(prms, "btnCount");
		String button1 = "O K";
		String button2 = "";
		String button3 = "";
		String button4 = "";
		
		// Zero buttons still shows one button, which keeps the "O K" label because button1 is not
		// read. Otherwise labels button1 to buttonN are read; for example, btnCount 3 reads
		// button1 to button3.
		if(btnCount == 0){
			btnCount = 1;
		}
		else{
			button1 = getJsonString(prms, "button1");
		}
		if(btnCount >= 2){
			button2 = getJsonString(prms, "button2");
		}
		if(btnCount >= 3){
			button3 = getJsonString(prms, "button3");
		}
		if(btnCount >= 4){
			button4 = getJsonString(prms, "button4");
		}
	
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		
		if(btnCount >= 4){ //ボタン数が4つ以上の場合、選択肢が並列のものになる
			String items[] = { button1, button2, button3, button4 };
			alertDialogBuilder.setTitle( message );
			// In list form, the tapped row's position, 0 to 3, is reported directly as the button
			// index.
			alertDialogBuilder.setItems( items,
					new DialogInterface.OnClickListener() {
						public void onClick( DialogInterface dialog, int item) {
							alertSelected( item );
						}
					} );
		}
		
		else{ //ボタン数が3つ以下の場合
			alertDialogBuilder.setMessage( message );
			// The positive button reports index 0 and the negative button reports index 1.
			if (btnCount >= 1 ) {
				alertDialogBuilder.setPositiveButton(button1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which ) { alertSelected( 0 ); }
                });
			}
			if (btnCount >= 2 ) {
				alertDialogBuilder.setNegativeButton(button2, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { alertSelected( 1 ); }
                });
			}
		}
		// Not cancelable, so the dialog closes only through a button or list item, and each of
		// those reports an index.
		alertDialogBuilder.setCancelable(false);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
    }
    // SelectedIndexを返す
    private void alertSelected( int index){
    	Log.i(TAG, "alert select:" + index);
	    // The index is 0-based in both dialog forms.
	    String jsonStr = "{\"buttonIndex\":" + index + "}";
	    sendCallback( jsonStr, "alertSelectedCallback" );
    }
    
    /*
     * Twetter画面表示
     * params:
     * 	imagePath 画像パス
     * 	message Tweetテキスト
     * return void
     */
    public void shareTextSelector(JSONObject prms) {
    	Log.i(TAG, "shareTextSelector");
		
    	final String imgPath = getJsonString(prms, "imagePath");
    	final String message = getJsonString(prms, "message");
    	
    	Log.i("TWEET IMG", imgPath);
    	// Reading, saving and the chooser all run on the UI thread. A read or write exception is
    	// printed and the share is dropped, with no callback to the native side.
    	runOnUiThread(new Runnable() {
			@Override
			public void run() {
		    	
				// byte[]化
		    	byte byte_buf[];
		    	try {
		    	byte_buf = readFileToByte(imgPath);
		    	} catch (Exception e) {
		    	e.printStackTrace();
		    	return;
		    	}
		    	
		    	// 保存
		    	File sdcardPath = Environment.getExternalStoragePublicDirectory(
		    	Environment.DIRECTORY_PICTURES);
		    	// The image is always saved under one fixed name in the public Pictures directory,
		    	// so each share overwrites the last one.
		    	File saveFile = new File(sdcardPath, "orecolle_tweet_img.jpg");
		    	// mkdir creates only the last directory level, and only when the file is not there
		    	// yet.
		    	if ( ! saveFile.exists() ) {
		    		sdcardPath.mkdir() ;
		    	}
				
		    	try (FileOutputStream fos = new FileOutputStream(saveFile)) {
		    	fos.write(byte_buf);
		    	} catch (Exception e) {
		    	e.printStackTrace();
		    	return;
		    	}
		    	
		    	// A file URI pointing to the public copy is what the receiving app is given to
		    	// read.
		    	Uri uri = Uri.fromFile(saveFile);
	
		    	Intent intent = new Intent(Intent.ACTION_SEND);
		    	intent.putExtra(Intent.EXTRA_SUBJECT, "");
		    	intent.putExtra(Intent.EXTRA_TEXT, message);
		    	intent.putExtra(Intent.EXTRA_STREAM, uri);
		    	intent.setType("image/jpeg");
		    	
		    	// "Tweet" is only the chooser title; the user may pick any app that accepts an
		    	// image/jpeg send.
		    	startActivity(Intent.createChooser(intent, "Tweet"));
			}
    	});
    }
    /*
     * ブラウザアプリへ遷移
     * params:
     * 	path ブラウザで表示するURL String
     */
    public void openUrlSelector(JSONObject prms){
    	Log.i(TAG, "openUrlSelector");
    	String path = getJsonString(prms, "path");
    	// path is parsed as it is and handed to whatever app handles ACTION_VIEW for that URI.
    	Intent intent = new Intent (Intent.ACTION_VIEW,
    	Uri.parse (path));

    	startActivity(intent);
    }

    /*
     * ランキング画面表示
     * params:
     * return:
     */
	public void showRankingSelector(JSONObject prms) {
		Log.i(TAG, "showRankingSelector");
		
		runOnUiThread(new Runnable() {
			public void run() {
			// Request code 5001 is shared with the achievements screen. Its result reaches
			// onActivityResult, where both mHelper and purchaseControl inspect it.
			startActivityForResult(mHelper.getGamesClient().getAllLeaderboardsIntent(),	5001);
			}
		});
	}

    /*
     * GameCenterログイン
     * params:
     * return:
     */
	public void gameCenterLoginSelector(JSONObject prms) {
		Log.i(TAG, "gameCenterLoginSelector");
		gamecenterResult = false;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
	     		// Sign-in runs on the UI thread; its outcome arrives later in onSignInSucceeded or
	     		// onSignInFailed.
	     		mHelper.beginUserInitiatedSignIn(getApplicationContext());
			}
		});
	}

	public void gameCenterLogin2Selector(JSONObject prms) {
		Log.i(TAG, "gameCenterLogin2Selector");
		gamecenterResult = true;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
	     		mHelper.beginUserInitiatedSignIn(getApplicationContext());
			}
		});
	}

	/** 
	 * ログイン状態チェック
	 * 
	 * 返答 0(ログインなし) or 1(ログインあり)
	 */
	public void isGameCenterLoginSelector(JSONObject prms) {
		Log.i(TAG, "isGameCenterLoginSelector");
		// Answers at once from the helper's current state, without starting a sign-in.
		String jsonStr = "{\"isLogin\":" + (mHelper.isSignedIn() ? 1 : 0) + "}";
		sendCallback(jsonStr, "isGameCenterLoginCallback" );
	}

	/*
	 * スコア送信
	 */
	public void sendFloatScoreSelector(JSONObject prms) {
		Log.i(TAG, "sendFloatScoreSelector");
		String leaderBoardId = getJsonString(prms, "leaderBoardID");
		// The score may be a decimal string; it is truncated to the whole number the games client
		// takes. A missing or non-numeric value throws NumberFormatException.
		long score = (long) Double.parseDouble(getJsonString(prms, "score"));
		mHelper.getGamesClient().submitScore(leaderBoardId, score);
	}
	public void sendIntScoreSelector(JSONObject prms) {
		Log.i(TAG, "sendIntScoreSelector");
		String leaderBoardId = getJsonString(prms, "leaderBoardID");
		// score must be an integer string here; "12.5" throws NumberFormatException, unlike in
		// sendFloatScoreSelector.
		int score = getJsonStringToInt(prms, "score");
		mHelper.getGamesClient().submitScore(leaderBoardId, score);
	}
	/*
	 * 実績送信
	 */
	public void sendAchievementSelector(JSONObject prms) {
		Log.i(TAG, "sendAchievementSelector---------");
		final String achievementID = getJsonString(prms, "achievementID");
		Log.i(TAG, "achievementID: " + achievementID);

		// percentage is truncated to an int before the check, so 99.9 becomes 99 and unlocks
		// nothing. Only values of 100 or more unlock, and lower progress is not reported.
		float percentage = Float.parseFloat(getJsonString(prms, "percentage"));
		if((int) percentage >= 100){
			// This one ID is unlocked 1500 ms later through the handler, while every other ID is
			// unlocked at once.
			if(achievementID.equals("CgkIhaqn0t8REAIQHQ") ){
				achiveID = achievementID;
				long delayMillis = 1500;
			    handler.postDelayed(unlock, delayMillis);
			}
			else{
				mHelper.getGamesClient().unlockAchievement(achievementID);
			}
		}
	}

	/**
	 * Created while the activity is constructed, so it posts to the looper of the thread that
	 * built the activity, and unlock runs there.
	 */
	private final Handler handler = new Handler();
	private final Runnable unlock = new Runnable() {
		  @Override
		  public void run() {
			// achiveID is set only for the delayed achievement, so others sent meanwhile don't replace it.
			mHelper.getGamesClient().unlockAchievement(achiveID);
		  }
	};

	/*
	 * 実績閲覧
	 */ 
	public void showAchievementSelector(JSONObject prms) {
		Log.i(TAG, "showAchievementSelector");
		
		// Unlike showRankingSelector, this starts the screen on the calling thread rather than
		// through runOnUiThread.
		startActivityForResult(mHelper.getGamesClient().getAchievementsIntent(),	5001);
	}

	/*
     * 購入画面表示
     * params:
     * 	productID 商品ID String
     */
	public void purchaseSelector(JSONObject prms){
		Log.i(TAG, "purchaseSelector");
		final String productID =  getJsonString(prms, "productID");
		Log.i(TAG, "productID:" + productID);
		// The outcome is reported later by onActivityResult as purchaseResultCallback, using what
		// purchaseControl.boughtResult returns.
		purchaseControl.buy(productID);
	}	
	
	/*
     * リストア処理
     * params:
     * 	productID 商品ID String
     */
	public void restoreCheckSelector(JSONObject prms){
		Log.i(TAG, "restoreCheckSelector");
		final String productID =  getJsonString(prms, "productID");
		// getHistory's integer is sent unchanged as isRestore, unlike purchase results, which are
		// remapped.
		int isRestore = purchaseControl.getHistory(productID);
		Log.i(TAG, "isRestore:" + isRestore);
		String jsonStr = "{\"isRestore\":" + isRestore + "}";
		sendCallback(jsonStr, "restoreCheckCallback" );
	}
	
	/*
     * scaledDensity取得
     * params:
     */
    public void getScaledDensitySelector(JSONObject prms){
    	Log.i(TAG, "getScaledDensitySelector");
        DisplayMetrics outMetrics = new DisplayMetrics ();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        
    	Log.i(TAG, "scaledDensity:" + outMetrics.scaledDensity);
	    // libcocos2dxとハンドシェイク
	    String jsonStr = "{\"scaledDensity\":" + outMetrics.scaledDensity + "}";
	    sendCallback(jsonStr, "getScaledDensityCallback" );
    }
    
    /*
     * アプリケーションのバージョン取得
     * params:
     */
    public void getAppVersionSelector(JSONObject prms){
    	//SmartBeatに一番最初にユーザーIDを送る
    	if(!bSetSmartBeatUserID && prms != null) {
    		bSetSmartBeatUserID = true;

    		// A missing userID gives an empty string, and the flag is still set, so no later call
    		// tries again.
    		SmartBeat.setUserId(getJsonString(prms, "userID"));
    	}

    	Log.i(TAG, "getAppVersionSelector");
    	// Stays empty if the package lookup fails, so the native side then receives
    	// {"version":""}.
    	String versionName = "";
    	PackageManager packageManager = getPackageManager();
        PackageInfo packageInfo;
		try {
			packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
		    versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	    
		// libcocos2dxとハンドシェイク
	    String jsonStr = "{\"version\":\"" + versionName + "\"}";
	    sendCallback(jsonStr, "getAppVersionCallback" );
    }
    
    /*
     * アプリケーションを強制終了
     * params:
     */
    public void applicationKillSelector(JSONObject prms){
    	Log.i(TAG, " ++++++++ KILL APPLICATION ++++++++");
    	// finish closes only this activity; nothing here ends the process.
    	finish();
    }
    /*
     * ﾒﾓﾘ警告ﾌﾗｸﾞ取得
     * params:
     */
    public void getMemoryCheckSelector(JSONObject prms){
    	Log.i(TAG, "MemoryCheck");
    	ActivityManager am = (ActivityManager)this.getSystemService(ACTIVITY_SERVICE); 
    	ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
    	am.getMemoryInfo(mi);
    	
    	// The system's lowMemory flag is sent as 1 or 0.
    	String lowMemory = (mi.lowMemory ? "1" : "0");
	    String jsonStr = "{\"lowMemoryFlag\":" + lowMemory + "}";
	    Log.v("aa", jsonStr);
	    sendCallback(jsonStr, "memoryCheckCallback" );
    }

    /*
     * 本体ｽﾄﾚｰｼﾞの空き容量を取得
     * params:
     */
    public void storageFreeSpeceCheckSelector(JSONObject prms){
		long sdFreeMegaBytes = 0L;
        long selfFreeMegaBytes = 0L;

        String state = Environment.getExternalStorageState();
        
	// sdcardがマウントされている
        if (Environment.MEDIA_MOUNTED.equals(state) ||
            Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) ){
        	
        	StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        	// Free megabytes are block size times available blocks, divided by 1024 twice, and the
        	// cast to long comes before the multiply. For example, 4096-byte blocks times 262144
        	// available blocks is 1073741824 bytes, which gives 1024 MB.
        	sdFreeMegaBytes = (long)stat.getBlockSize() * stat.getAvailableBlocks() /1024/1024;
        }
        
	// 本体ストレージ
        StatFs sfs = new StatFs(Environment.getDataDirectory().getAbsolutePath());
        selfFreeMegaBytes = (long)sfs.getBlockSize() * sfs.getAvailableBlocks() /1024/1024;
        
        long larger = 0;
        // Reports the larger of the two values, not their sum; for example, SD 500 MB and internal
        // 1200 MB sends 1200.
        if ( sdFreeMegaBytes >= selfFreeMegaBytes ) {
            larger = sdFreeMegaBytes;
        } else {
            larger = selfFreeMegaBytes;
        }
        
	    String jsonStr = "{\"freeSpace\":" + larger + "}";
	    Log.v("aa", jsonStr);
	    sendCallback(jsonStr, "onStorageFreeSpeceCheckCallback" );
    }

    /*
     * OSのバージョン取得
     * params:
     */
    public void getOSVersionSelector(JSONObject prms){
    	Log.i(TAG, "getOSVersionCallback");
    	String osVersion = android.os.Build.VERSION.RELEASE;
    	String model = android.os.Build.MODEL;
	    String jsonStr = "{\"version\":\"" + osVersion + "\",\"model\":\"" + model + "\"}";
	    sendCallback(jsonStr, "getOSVersionCallback" );
    }

    /*
     * 文字表示画面
     */
    public void showTextScreenActivitySelector(JSONObject prms){
    	String text = getJsonString(prms, "text");
		Log.i("Class", "****************************** showTextScreenActivitySelector");
    	Intent myIntent = new Intent(this, TextScreenActivity.class);
    	myIntent.putExtra("text", text);
    	// SINGLE_TOP reuses TextScreenActivity if it is already on top, instead of stacking a new
    	// copy.
    	myIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	startActivity(myIntent);

    }
    
    /**
     * A missing key yields "" after logging; the caller is not told.
     */
    private String getJsonString(JSONObject prms, String key){
		String str = "";
		try {
			// A null prms throws NullPointerException, which is not caught here;
			// getAppVersionSelector checks for null before calling.
			str = prms.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return str;
    }
    private int getJsonStringToInt(JSONObject prms, String key){
		// An empty or non-numeric value makes parseInt throw NumberFormatException, which reaches
		// the selector that called it.
		return Integer.parseInt(getJsonString(prms, key));
    }
    private void sendCallback(String str, String type){
    	JSONObject obj = null;
    	try {
    		// If the string is not valid JSON, obj stays null and null is sent under the callback
    		// name.
    		obj = new JSONObject(str);
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}
    	AndroidNDKHelper.SendMessageWithParameters(type, obj);
    }
    
    private byte[] readFileToByte(String path) throws Exception
    {
    // A one-byte buffer is filled on each read, and each byte is copied out until read returns -1
    // at end of file.
    byte b_data[] = new byte[1];
    // An exception from opening or reading reaches shareTextSelector, which then drops the share.
    FileInputStream fis = new FileInputStream(path);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    
    while (fis.read(b_data) > 0) {
    baos.write(b_data);
    }
    
    baos.close();
    fis.close();
    
    return baos.toByteArray();
    }
}
