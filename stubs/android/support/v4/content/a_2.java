/*
 * Stand-in: the app calls this name, which no served support library has. It hands the
 * permission check on to the real ContextCompat.
 */
package android.support.v4.content;

import android.content.Context;

/**
 * Permission check of the app's screens, done by ContextCompat.
 */
public final class a_2
{
   public static int checkSelfPermission(Context context, String permission)
   {
      return ContextCompat.checkSelfPermission(context, permission);
   }
}
