package com.ixnerio.kambi;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main looper every 500 ms, the first time 500 ms after start(), until stop().
 * A start while running does not add a second loop.
 */
public class RepeatingTimer
{
   private static final long INTERVAL_MS = 500;

   private final Handler handler = new Handler(Looper.getMainLooper());
   private final Runnable task;
   private boolean running;

   private final Runnable tick = new Runnable()
   {
      @Override
      public void run()
      {
         task.run();
         // The task may have stopped the timer.
         if (running)
         {
            handler.postDelayed(this, INTERVAL_MS);
         }
      }
   };

   public RepeatingTimer(Runnable task)
   {
      this.task = task;
   }

   public void start()
   {
      if (!running)
      {
         running = true;
         handler.postDelayed(tick, INTERVAL_MS);
      }
   }

   public void stop()
   {
      running = false;
      handler.removeCallbacks(tick);
   }
}
