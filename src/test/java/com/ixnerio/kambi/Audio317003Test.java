package com.ixnerio.kambi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The playlist screen's jobs, through the real screen, services and playlist manager.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio317003Test
{
   private final Harness harness = new Harness();

   private Audio317003 open()
   {
      ActivityController<Audio317003> controller = Robolectric.buildActivity(Audio317003.class).setup();
      harness.run();
      return controller.get();
   }

   @Test
   public void opensWithTitleAndRows()
   {
      Audio317003 screen = open();
      assertEquals("Tracks", screen.getTitle().toString());
      RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
      list.measure(0, 0);
      list.layout(0, 0, 480, 800);
      assertEquals(4, list.getAdapter().getItemCount());
      assertTrue(((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().length() > 0);
   }
}
