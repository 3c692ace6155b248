/*
 * Stand-in for an ad service: this app shows no ads, so loading and resuming do nothing.
 */
package com.ixnerio.kambi;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Where the screens would load and resume ads; both do nothing.
 */
final class AdLoader
{
   static void load(Activity activity, LinearLayout adLayout)
   {
   }

   static void resume()
   {
   }
}
