package com.ixnerio.kambi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the device has a network, from the active network of the ConnectivityManager.
 * Its methods take no Context: AudioCacheService hands it the application context in onCreate,
 * and until then every answer is false.
 */
public final class NetworkChecker
{
   private static volatile Context context;

   private NetworkChecker()
   {
   }

   static void setContext(Context applicationContext)
   {
      context = applicationContext;
   }

   /** True when a network is active and available (it may still be connecting). */
   public static boolean isAvailable()
   {
      NetworkInfo info = activeNetworkInfo();
      return info != null && info.isAvailable();
   }

   /** True when the active network is connected. */
   public static boolean isOnline()
   {
      NetworkInfo info = activeNetworkInfo();
      return info != null && info.isConnected();
   }

   /** True when the active network is connected and is wifi. */
   public static boolean isWifi()
   {
      NetworkInfo info = activeNetworkInfo();
      return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
   }

   private static NetworkInfo activeNetworkInfo()
   {
      Context current = context;
      if (current == null)
      {
         return null;
      }
      ConnectivityManager manager = (ConnectivityManager) current.getSystemService(Context.CONNECTIVITY_SERVICE);
      return manager != null ? manager.getActiveNetworkInfo() : null;
   }
}
