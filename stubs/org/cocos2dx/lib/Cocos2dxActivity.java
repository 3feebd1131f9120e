/*
 * Stand-in for the Cocos2d-x engine's activity (an engine, not rebuilt): a plain Activity with no
 * GL view and no renderer, so that the game's Java layer runs without the native engine.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
}
