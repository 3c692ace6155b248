package com.ixnerio.kambi;

import java.util.Locale;

/**
 * Formats a time in milliseconds as shown by the player: "m:ss", or "h:mm:ss" from one hour on.
 * A negative time (unknown) counts as 0.
 */
public final class TimeFormatter
{
   private TimeFormatter()
   {
   }

   public static String format(int ms)
   {
      int seconds = Math.max(ms, 0) / 1000;
      int hours = seconds / 3600;
      int minutes = (seconds % 3600) / 60;
      seconds = seconds % 60;
      if (hours > 0)
      {
         return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
      }
      return String.format(Locale.US, "%d:%02d", minutes, seconds);
   }
}
