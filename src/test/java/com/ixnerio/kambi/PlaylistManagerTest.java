/*
 * Runs the Audio317003 and Audio317019 playlist managers through the Tracks screen's lifecycle and
 * through intents built by ask, reading results as a compact trail of their broadcasts. The
 * managers keep their current playlist in static state, so reset clears it, along with the proxy
 * property, before and after each test. Saved files are read back with PlaylistStore in saved.
 * Cancellation is tested by parking a manager's worker on a named pipe or on a loopback server
 * that withholds its answer.
 */
package com.ixnerio.kambi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The playlist managers' jobs, through the Tracks screen and the intents the screens send.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
   /**
    * Prefix of every extra the managers read and write; ask and trail append the short names.
    */
   private static final String X = "com.ixnerio.kambi.PlaylistManager.extra.";
   private final Harness harness = new Harness();
   /**
    * The file the Audio317003 screen's manager saves to and loads from, read back by saved and
    * replaced by a pipe in the cancel test.
    */
   private final File file = new File(harness.app.getFilesDir(), "Audio317003_playlist.json");
   private ActivityController<Audio317003> screen;

   /**
    * Runs both before and after each test so a static playlist or proxy setting cannot carry over.
    */
   @Before
   @After
   public void reset()
   {
      Audio317003_PlaylistManager.setCurrentPlaylist(null);
      Audio317019_PlaylistManager.setCurrentPlaylist(null);
      System.clearProperty("http.proxyHost");
   }

   private Audio317003 open()
   {
      screen = Robolectric.buildActivity(Audio317003.class).setup();
      harness.run();
      return screen.get();
   }

   /**
    * The managers' broadcasts since the last call, as "ACTION:STATUS".
    */
   private String trail()
   {
      StringBuilder s = new StringBuilder();
      for (Intent i : shadowOf(harness.app).getBroadcastIntents())
      {
         String a = i.getAction();
         if (a.contains("PlaylistManager.broadcast."))
         {
            // E.g. a PLAYLIST_NOT_LOADED broadcast with STATUS NOT_FOUND becomes
            // PLAYLIST_NOT_LOADED:NOT_FOUND, and one without a STATUS extra appears bare.
            s.append(a.substring(a.lastIndexOf('.') + 1)).append(i.hasExtra(X + "STATUS") ? ":" + i.getStringExtra(X + "STATUS") : "").append(' ');
         }
      }
      // Clearing makes each call report only what was broadcast since the previous one.
      shadowOf(harness.app).clearBroadcastIntents();
      return s.toString().trim();
   }

   private Intent ask(String screen, String action, String fileName) throws Exception
   {
      // The screen name picks both the action prefix and the manager class, e.g. Audio317019 gives
      // com.ixnerio.kambi.Audio317019_PlaylistManager; the resource extras always name the
      // Audio317003 arrays.
      Intent intent = new Intent("com.ixnerio.kambi." + screen + ".PlaylistManager.action." + action, null, harness.app, Class.forName("com.ixnerio.kambi." + screen + "_PlaylistManager"));
      intent.putExtra(X + "FILENAME", fileName);
      intent.putExtra(X + "FILES_RES_ID", R.array.Audio317003_track_files);
      intent.putExtra(X + "TITLES_RES_ID", R.array.Audio317003_track_titles);
      intent.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio317003_track_descriptions);
      intent.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio317003_track_types);
      return intent;
   }

   private Playlist saved() throws Exception
   {
      Playlist.PlaylistStore store = new Playlist.PlaylistStore();
      store.load(harness.app, file.getName());
      return store.toPlaylist(harness.app);
   }

   private Menu menu(Audio317003 s)
   {
      // Idles first so work the screen posted has run before the toolbar menu is read.
      Harness.idle();
      return ((Toolbar) s.findViewById(R.id.toolbar)).getMenu();
   }

   @Test
   public void firstStartExpandsShowsAndSavesPlaylist() throws Exception
   {
      Audio317003 s = open();
      // A first start finds no file, expands the resource playlist and saves it: four rows, with
      // track1.wav first.
      assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND PLAYLIST_EXPANDED PLAYLIST_SAVED", trail());
      assertEquals(4, ((RecyclerView) s.findViewById(R.id.recycler)).getAdapter().getItemCount());
      assertEquals("track1.wav", saved().getUriAt(0));
      assertEquals(4, saved().size());
   }

   @Test
   public void restartLoadsFreshFileAndExpandsStaleOne() throws Exception
   {
      open();
      screen.stop();
      harness.run();
      trail();
      // A restart with a fresh file loads it without expanding, then saves.
      screen.restart();
      harness.run();
      assertEquals("PLAYLIST_LOADED PLAYLIST_SAVED", trail());
      screen.stop();
      harness.run();
      trail();
      JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
      // Back-dates the timestamp by one day plus 1 ms (86400001 ms), which the next restart treats
      // as stale and expands again.
      Files.write(file.toPath(), json.put("timestamp", System.currentTimeMillis() - 86400001L).toString().getBytes("UTF-8"));
      screen.restart();
      harness.run();
      assertEquals("PLAYLIST_NOT_LOADED:STALE PLAYLIST_EXPANDED PLAYLIST_SAVED", trail());
   }

   @Test
   public void refreshShowsProgressUntilExpandedOrError()
   {
      Audio317003 s = open();
      MenuItem refresh = menu(s).findItem(R.id.refresh);
      // The refresh action view stays expanded while the expansion runs and collapses once the
      // manager answers, with success or with ERROR.
      s.onOptionsItemSelected(refresh);
      assertTrue(refresh.isActionViewExpanded());
      harness.run();
      assertFalse(refresh.isActionViewExpanded());
      s.onOptionsItemSelected(refresh);
      assertTrue(refresh.isActionViewExpanded());
      // the base playlist is gone before the manager runs: it answers ERROR_EXPANDING
      Audio317003_PlaylistManager.setCurrentPlaylist(null);
      // Discards earlier broadcasts so the trail holds only this refresh's answer.
      trail();
      harness.run();
      assertEquals("ERROR:ERROR_EXPANDING", trail());
      assertFalse(refresh.isActionViewExpanded());
   }

   @Test
   public void leavingSavesCurrentModes() throws Exception
   {
      Audio317003 s = open();
      Menu menu = menu(s);
      s.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
      s.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
      // Pausing and stopping saves the playlist with the shuffle and repeat modes chosen from the
      // menu.
      screen.pause().stop();
      harness.run();
      assertEquals(Playlist.PlaylistMode.SHUFFLE, saved().playlistMode);
      assertEquals(Playlist.RepeatMode.ALL_TRACKS, saved().repeatMode);
   }

   @Test
   public void cancelStopsLoadAndExpansionInProgress() throws Exception
   {
      final Audio317003_PlaylistManager manager = Robolectric.buildService(Audio317003_PlaylistManager.class).create().get();
      // a pipe holds the load until something writes to it
      new ProcessBuilder("mkfifo", file.getPath()).start().waitFor();
      final Intent load = ask("Audio317003", "LOAD", file.getName());
      Thread worker = new Thread(() -> manager.onHandleIntent(load));
      worker.start();
      Harness.waitFor(() -> Audio317003_PlaylistManager.isLoading(harness.app));
      // Start id 2 delivers the cancel to the running instance while its onHandleIntent is still
      // blocked.
      manager.onStartCommand(ask("Audio317003", "CANCEL", null), 0, 2);
      // Opening and closing a writer releases the blocked reader, which then finds the cancel set.
      new FileOutputStream(file).close();
      worker.join(5000);
      assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio317003_PlaylistManager.getStatus(harness.app));

      // the feed is read through a proxy on a loopback server that holds its answer
      final CountDownLatch asked = new CountDownLatch(1);
      final CountDownLatch hold = new CountDownLatch(1);
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", exchange -> {
         asked.countDown();
         try
         {
            // Holds the exchange until released or for 10 s, keeping the expansion in its network
            // read when the cancel arrives.
            hold.await(10, TimeUnit.SECONDS);
         }
         catch (InterruptedException e)
         {
         }
         exchange.close();
      });
      server.start();
      System.setProperty("http.proxyHost", "127.0.0.1");
      System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
      final Audio317003_PlaylistManager expanding = Robolectric.buildService(Audio317003_PlaylistManager.class).create().get();
      // A base playlist with no rows gives EXPAND something to work from; without one the answer
      // is ERROR_EXPANDING.
      Audio317003_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio317003/p", "p").build());
      final Intent expand = ask("Audio317003", "EXPAND", null);
      worker = new Thread(() -> expanding.onHandleIntent(expand));
      worker.start();
      // Cancels only after the server has seen the request, so the expansion is mid-fetch.
      assertTrue(asked.await(5, TimeUnit.SECONDS));
      expanding.onStartCommand(ask("Audio317003", "CANCEL", null), 0, 2);
      worker.join(5000);
      // The worker must finish while the server still withholds its answer, so the cancel ends the
      // fetch rather than waiting for it.
      assertFalse(worker.isAlive());
      hold.countDown();
      server.stop(0);
      assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio317003_PlaylistManager.getStatus(harness.app));

      // an expansion reached after the cancel answers once, as cancelled
      final Audio317003_PlaylistManager late = Robolectric.buildService(Audio317003_PlaylistManager.class).create().get();
      // The cancel reaches this instance before any expansion starts; the expansion then answers a
      // single ERROR with CANCELLED_EXPANDING.
      late.onStartCommand(ask("Audio317003", "CANCEL", null), 0, 1);
      trail();
      late.onHandleIntent(expand);
      assertEquals("ERROR:CANCELLED_EXPANDING", trail());
      assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio317003_PlaylistManager.getStatus(harness.app));
   }

   @Test
   public void errorPathsAnswerWithTheirStatus() throws Exception
   {
      // Valid JSON with no playlist fields, so LOAD fails on the content rather than on a missing
      // file.
      Files.write(new File(harness.app.getFilesDir(), "bad.json").toPath(), "{}".getBytes());
      for (String name : new String[]{"Audio317003", "Audio317019"})
      {
         harness.start(ask(name, "LOAD", null));
         harness.start(ask(name, "LOAD", "bad.json"));
         harness.start(ask(name, "EXPAND", null));
         harness.start(ask(name, "SAVE", null));
         // In order: LOAD with no name, LOAD of bad.json (the only one that also reports
         // PLAYLIST_NOT_LOADED), EXPAND and SAVE with no current playlist since reset cleared it.
         assertEquals("ERROR:ERROR_LOADING PLAYLIST_NOT_LOADED:ERROR_LOADING ERROR:ERROR_EXPANDING ERROR:ERROR_SAVING", trail());
      }
   }
}
