/*
 * Wraps the Google Play in-app billing service for one activity. connect binds to the Play Store
 * billing service and stores the binder in billingService. getItemList, buy, getHistory and
 * usedItem all call through billingService, so they need that bind to have completed first. buy
 * opens the store's purchase screen with request code 1001, and the activity result for that code
 * is turned by boughtResult into a PURCHASE_RESULT_ value. getHistory checks owned items for one
 * product and answers with a PURCHASE_RESTORE_ value, and onDestroy releases the binding.
 */
package jp.co.zenvanex.OreillyCollection;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseControl {

	/** アプリ内課金Billingのサービス */
	private IInAppBillingService billingService = null;

	/** サービス接続 */
	private ServiceConnection serviceConnection = null;

	/** アクティビティ **/
	private Activity _activity;

	/** コンテキスト */
	private Context _context;

	/** テスト商品ID (購入成功) */
	public static final String BILLING_TEST_PRODUCT_ID_BUY = "android.test.purchased";

	/** テスト商品ID (キャンセル) */
	public static final String BILLING_TEST_PRODUCT_ID_CANCEL = "android.test.canceled";

	/** テスト商品ID (払戻し) */
	public static final String BILLING_TEST_PRODUCT_ID_REFUNDED = "android.test.refunded";

	/** テスト商品ID (商品の入手不可) */
	public static final String BILLING_TEST_PRODUCT_ID_UNAVAILABLE = "android.test.item_unavailable";

	/**
	 * Codes returned by getHistory: the product is not owned, it is owned, or the query failed.
	 */
	public static final int PURCHASE_RESTORE_FALSE = 0;

	public static final int PURCHASE_RESTORE_TRUE = 1;

	public static final int PURCHASE_RESTORE_ERROR = 2;

	public static final int PURCHASE_RESTORE_TIMEOUT = 4;

	/** 成功　キャンセル　払い戻し　失敗 番号は PURCHASE_RESULT に入れる．*/
	public static final int PURCHASE_RESULT_SUCCESS = 0;

	/**キャンセルですね*/
	public static final int PURCHASE_RESULT_CANCEL = 1;

	/**払い戻し．商品が返品された場合。*/
	public static final int PURCHASE_RESULT_HENKIN = 2;

	/**購入失敗**/
	public static final int PURCHASE_RESULT_FAILED = 3;

	/**購入結果なし．課金すらしていない*/
	public static final int PURCHASE_RESULT_NONE = 4;

	/** Billing Response RESULT Code - The request was successful. */
	public static final Integer BILLING_RESPONSE_RESULT_OK = 0;

	/** Billing Response RESULT Code - The user pressed back or canceled the dialog. */
	public static final Integer BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

	/**
	 * Billing Response RESULT Code - Billing API version is not supported for the type requested.
	 */
	public static final Integer BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	/**
	 * Billing Response RESULT Code - Requested product is not available for purchase.
	 */
	public static final Integer BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

	/**
	 * Billing Response RESULT Code - Invalid arguments provided to the API. This error can also
	 * indicate that the application was not correctly signed or properly set up for in-app billing
	 * in Google Play, or does not have the necessary permissions in its manifest.
	 */
	public static final Integer BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;

	/** Billing Response RESULT Code - Fatal error during the API action. */
	public static final Integer BILLING_RESPONSE_RESULT_ERROR = 6;

	/** Billing Response RESULT Code - Failure to purchase since item is already owned. */
	public static final Integer BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

	/** Billing Response RESULT Code - Failure to consume since item is not owned. */
	public static final Integer BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	/**
	 * Keeps the activity for launching the purchase screen and its application context for
	 * binding. The binder only arrives later in onServiceConnected, so a billing call made right
	 * after connect still finds billingService null.
	 */
	public void connect(Activity activity) {

		_activity = activity;
        _context = activity.getApplicationContext();

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName paramComponentName)
            {
                billingService = null;
            }

            @Override
            public void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
            {
                billingService = IInAppBillingService.Stub.asInterface(paramIBinder);
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Limiting the intent to the Play Store package makes it explicit, which Android requires
        // for binding to a service.
        serviceIntent.setPackage("com.android.vending");
        _context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	public void onDestroy() {
        // BillingServiceのService切断
        if (serviceConnection != null)
        {
        	// Unbinds through the same application context that connect used for bindService.
        	_context.unbindService(serviceConnection);
        }
	}

	/**
	 * Queries store details for a single product and only logs them; nothing is returned to the
	 * caller.
	 */
	public void getItemList(String productID) {

		// SKU情報問い合わせ,購入情報問い合わせなどを実行
        ArrayList<String> request_id_list = new ArrayList<String>();
        request_id_list.add(productID);

        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", request_id_list);

        try
        {
        	// skuDetailsの取得
        	Bundle skuDetails = billingService.getSkuDetails(3, _context.getPackageName(), "inapp", querySkus);

        	int response = skuDetails.getInt("RESPONSE_CODE");
        	if (response == BILLING_RESPONSE_RESULT_OK)
        	{
        		ArrayList<String> response_list = skuDetails.getStringArrayList("DETAILS_LIST");
        		// Each entry is one product's JSON; a malformed entry is logged and the loop moves
        		// on to the next one.
        		for (String item: response_list)
        		{
                	try {
                        // 購入に使う情報を取得
            	    	JSONObject json = new JSONObject(item);
                        Log.v("result", "productId = " + json.getString("productId"));
                        Log.v("result", "type = " + json.getString("type"));
                        Log.v("result", "price = " + json.getString("price"));
                        Log.v("result", "title = " + json.getString("title"));
                        Log.v("result", "description = " + json.getString("description"));
            		}
            		catch(JSONException e)
            		{
            			e.printStackTrace();
            		}
        		}
        	}
        }
        catch (RemoteException e)
        {
        	e.printStackTrace();
        }
	}

	public void buy(final String productID) {

	    Log.i("aaa", "Buy intent bundle start.");
	    try
	    {
		    // 購入ボタンの押下
	    	Bundle buyIntentBundle = billingService.getBuyIntent(3, _context.getPackageName(), productID, "inapp", "developerPayload");
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            Log.i("response code", "response code:: " +response);
            if (response == BILLING_RESPONSE_RESULT_OK)
            {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

                try {
                	// Request code 1001 is the value boughtResult checks for when the purchase
                	// screen returns.
                	_activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                			1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                } catch (IntentSender.SendIntentException e) {
                	e.printStackTrace();
				}
            }
            else if (response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED)
            {
            	// An already-owned product is only logged and the caller learns nothing from buy;
            	// getHistory reports ownership.
            	Log.i("Result","Billing response result item already owned.");
            }
	    }
	    catch (RemoteException e)
	    {
	    	e.printStackTrace();
	    }
	}

	/**
	 * Maps the purchase screen's result to a PURCHASE_RESULT_ code. A request code other than 1001
	 * yields PURCHASE_RESULT_NONE, as does a result code that is neither RESULT_OK nor 0.
	 */
	public int boughtResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode)
		{
		case 1001:
			// Activity.RESULT_OK is -1, so it is rewritten to the billing OK code 0 before the
			// test below.
			if (resultCode == Activity.RESULT_OK)
			{
				resultCode = BILLING_RESPONSE_RESULT_OK;
			}

			int response = data.getIntExtra("RESPONSE_CODE", 0);
			if (resultCode == BILLING_RESPONSE_RESULT_OK)
			{
				// 結果が返ってくる
				String buyData = data.getStringExtra("INAPP_PURCHASE_DATA");
				// An intent without purchase data counts as a failed purchase.
				if (buyData == null)
					return PURCHASE_RESULT_FAILED;

				try
				{
					JSONObject json = new JSONObject (buyData);
					// getString turns a numeric purchaseState into its decimal text, so a 2 in the
					// JSON compares equal to "2".
					String pstate = (String) json.getString("purchaseState");

					if(pstate.equals("0")) //Purchased
					{
						return PURCHASE_RESULT_SUCCESS;
					}
					else if(pstate.equals("1")) //Cancel
					{
						return PURCHASE_RESULT_CANCEL;
					}
					else if(pstate.equals("2")) //Refunded
					{
						return PURCHASE_RESULT_HENKIN;
					}
					// Any purchaseState other than 0, 1 or 2 is treated as a failure.
					return PURCHASE_RESULT_FAILED;
				}
				catch(JSONException e){
					e.printStackTrace();
					return PURCHASE_RESULT_FAILED;
				}
			}
		}
		return PURCHASE_RESULT_NONE;
	}

	/**
	 * Searches the owned in-app items for productId. An empty list or no match gives
	 * PURCHASE_RESTORE_FALSE, while a non-OK response or a remote error gives
	 * PURCHASE_RESTORE_ERROR.
	 */
	public int getHistory(String productId) {

		try
		{
			// A null continuation token requests the first page of owned items.
			Bundle ownedItems = billingService.getPurchases(3, _context.getPackageName(), "inapp", null);
			int response = ownedItems.getInt("RESPONSE_CODE");
			if (response == BILLING_RESPONSE_RESULT_OK)
			{
				ArrayList<String> ownerList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				if (ownerList.size() == 0)
				{
					return PURCHASE_RESTORE_FALSE;
				}
				for (int i = 0; i < ownerList.size(); i++)
				{
					String item = ownerList.get(i);

					try
					{
						JSONObject json = new JSONObject (item);

						Log.v("result","getHistory------------------------------------------"); //テスト用
						String iproduct = (String) json.getString("productId");
						if(productId.equals(iproduct))
						{
							// Returns on the first matching entry; entries that fail to parse are
							// skipped rather than ending the search.
							return PURCHASE_RESTORE_TRUE;
						}
					}
					catch(JSONException e)
					{
						e.printStackTrace();
					}
				}
				return PURCHASE_RESTORE_FALSE;
			}
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}

		return PURCHASE_RESTORE_ERROR;
	}

	/**
	 * Consumes the purchase identified by its token so that the product can be bought again; a
	 * remote error is only logged.
	 */
	public void usedItem(String purchaseToken) {

		try
		{
			billingService.consumePurchase(3, _context.getPackageName(), purchaseToken);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}
}
