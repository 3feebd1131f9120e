/*
 * Shows the string passed in the intent extra "text" in a single text view, reports resume and
 * pause to SmartBeat, and closes when Back is pressed.
 */
package jp.co.zenvanex.OreillyCollection;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

import com.smrtbeat.SmartBeat;

public class TextScreenActivity extends Activity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text_screen);

		Intent intent = getIntent();
		final TextView textview = findViewById(R.id.text_view);
		final String text = intent.getStringExtra("text");
		textview.setText(text);
	}

	protected void onResume() {
		super.onResume();
		SmartBeat.notifyOnResume(this);
	}

	protected void onPause() {
		super.onPause();
		SmartBeat.notifyOnPause(this);
	}

	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event) {
		// Back finishes the activity and returns false; every other key goes to the default
		// Activity handling, whose result is returned.
		boolean ret = false;

		Log.i("keydown","keydown" + " ************************");

		switch(keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;
		default:
			ret = super.onKeyDown(keyCode,event);
			break;
		}
		return ret;
	}
}
