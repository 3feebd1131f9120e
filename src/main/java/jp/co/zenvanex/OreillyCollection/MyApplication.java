/*
 * Starts a SmartBeat session when the application process is created and turns on its logcat
 * capture.
 */
package jp.co.zenvanex.OreillyCollection;

import android.app.Application;

import com.smrtbeat.SmartBeat;

public class MyApplication extends Application {

	@Override
	public void onCreate() {
        SmartBeat.initAndStartSession(this, "YOUR_SMARTBEAT_API_KEY");
        SmartBeat.enableLogCat();
    }
}
