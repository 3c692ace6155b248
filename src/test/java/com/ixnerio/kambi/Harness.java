package com.ixnerio.kambi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests: binds the screens to one AudioService and one AudioCacheService,
 * runs each started service intent the way Android would, and decodes every media source as a one-second
 * track (Robolectric's media shadow stands in for the device's decoding).
 */
final class Harness
{
   final Application app = RuntimeEnvironment.getApplication();
   final AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
   final AudioCacheService cacheService = Robolectric.buildService(AudioCacheService.class).create().get();

   private final Intent bindAudio = new Intent("com.ixnerio.kambi.audio.action.START", null, app, AudioService.class);
   private final Intent bindCache = new Intent(app, AudioCacheService.class);

   Harness()
   {
      ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
      ShadowApplication shadowApp = shadowOf(app);
      shadowApp.setComponentNameAndServiceForBindServiceForIntent(bindAudio, new ComponentName(app, AudioService.class), audioService.onBind(null));
      shadowApp.setComponentNameAndServiceForBindServiceForIntent(bindCache, new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
   }

   /**
    * Delivers every started service intent, and what they start in turn, until none is left. Robolectric
    * lists the binding intents among them; binding starts nothing.
    */
   void run()
   {
      idle();
      for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService())
      {
         if (!intent.filterEquals(bindAudio) && !intent.filterEquals(bindCache))
         {
            start(intent);
         }
         idle();
      }
   }

   /**
    * Runs one intent: the two bound services take it in onStartCommand, an IntentService in
    * onHandleIntent on a new instance, as its worker thread would.
    */
   void start(Intent intent)
   {
      String name = intent.getComponent().getClassName();
      if (name.equals(AudioService.class.getName()))
      {
         audioService.onStartCommand(intent, 0, 1);
      }
      else if (name.equals(AudioCacheService.class.getName()))
      {
         cacheService.onStartCommand(intent, 0, 1);
      }
      else
      {
         try
         {
            Class<?> type = Class.forName(name);
            Object service = Robolectric.buildService(type.asSubclass(android.app.Service.class), intent).create().get();
            Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
         }
         catch (ReflectiveOperationException e)
         {
            throw new AssertionError(e);
         }
      }
   }

   static void idle()
   {
      shadowOf(Looper.getMainLooper()).idle();
   }

   /**
    * Runs the main looper until the condition holds, for work done on other threads.
    */
   static void waitFor(BooleanSupplier condition)
   {
      long end = System.currentTimeMillis() + 10000;
      while (!condition.getAsBoolean())
      {
         if (System.currentTimeMillis() > end)
         {
            throw new AssertionError("timed out");
         }
         idle();
         try
         {
            Thread.sleep(10);
         }
         catch (InterruptedException e)
         {
            throw new AssertionError(e);
         }
      }
   }
}
