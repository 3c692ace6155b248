/*
 * Prints each launcher screen's title and the rows its list shows at start. Every activity that
 * answers the launcher intent in this package is built from a copy of that intent naming it, then
 * set up. Its RecyclerView is measured and laid out at 480 by 800, and text1 and text2 of each row
 * child are printed.
 */
package com.ixnerio.kambi;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, run with `mvn -q test -Dtest=StartExample`: starts each launcher screen from its
 * launcher intent, as Android does, and prints its title and the rows of its list.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
   @Test
   public void start() throws Exception
   {
      Harness harness = new Harness();
      Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(harness.app.getPackageName());
      for (ResolveInfo info : harness.app.getPackageManager().queryIntentActivities(launcher, 0))
      {
         Intent intent = new Intent(launcher).setClassName(harness.app, info.activityInfo.name);
         Activity screen = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
         harness.run();
         System.out.println(screen.getTitle());
         RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
         // Zero specs measure unbounded; the layout that follows gives the list its size, and only
         // the rows it creates for that area become children and are printed.
         list.measure(0, 0);
         list.layout(0, 0, 480, 800);
         for (int i = 0; i < list.getChildCount(); i++)
         {
            View row = list.getChildAt(i);
            System.out.println("  " + ((TextView) row.findViewById(android.R.id.text1)).getText() + " - " + ((TextView) row.findViewById(android.R.id.text2)).getText());
         }
      }
   }
}
