/*
 * Stand-in for the NME game engine's GameActivity, which is not part of this repository and is
 * not rebuilt: a plain Activity, so that MainActivity has its base class. The game itself does
 * not run here.
 */
package org.haxe.nme;

import android.app.Activity;

public class GameActivity extends Activity
{
}
