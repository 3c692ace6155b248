/*
 * Stand-in: the app calls this name, which no served support library has. It shows and ends
 * the refresh progress of a menu item whose action view is a ProgressBar, through the real
 * MenuItemCompat.
 */
package android.support.v4.view;

import android.view.MenuItem;

/**
 * Refresh progress in a menu item: b starts it, a ends it.
 */
public final class g
{
   /** Shows the item's progress (expands its action view). */
   public static void b(MenuItem item)
   {
      MenuItemCompat.expandActionView(item);
   }

   /** Ends the item's progress (collapses its action view). */
   public static void a(MenuItem item)
   {
      MenuItemCompat.collapseActionView(item);
   }
}
