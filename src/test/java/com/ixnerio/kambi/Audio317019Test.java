/*
 * Robolectric tests of the Audio317019 screen and its Audio317019_PlaylistManager, using the real
 * views, services and a local HTTP server. open() clears the manager's current playlist, then sets
 * up the screen. Every test runs harness.run() before checking. The tests check the launcher
 * entry, that the list is saved to Audio317019_playlist.json on leaving and read or rebuilt on the
 * next open, refresh, row playback, and the track info dialog. For a stream the dialog's status
 * page is served by the HttpServer; a bundled file is read for its tags.
 */
package com.ixnerio.kambi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.net.InetSocketAddress;

/**
 * The second playlist screen's jobs, through the real screen, services and playlist manager.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio317019Test
{
   private final Harness harness = new Harness();
   private ActivityController<Audio317019> controller;

   private Audio317019 open()
   {
      // Clears the manager's static current playlist so this open does not start from one left by
      // an earlier open.
      Audio317019_PlaylistManager.setCurrentPlaylist(null);
      controller = Robolectric.buildActivity(Audio317019.class).setup();
      harness.run();
      return controller.get();
   }

   private static View row(Audio317019 screen, int index)
   {
      // Layout is needed before a RecyclerView has child rows to return.
      RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
      list.measure(0, 0);
      list.layout(0, 0, 480, 800);
      return list.getChildAt(index);
   }

   private static String text(View view, int id)
   {
      return ((TextView) view.findViewById(id)).getText().toString();
   }

   /**
    * Picks "track info" in the row's own context menu. Robolectric prepares a managed dialog only when
    * it creates it (Android does on each show): the test drops the info dialog first.
    */
   private static void pick(Audio317019 screen, int index)
   {
      screen.removeDialog(2);
      // The menu is filled by the row's own createContextMenu, so item ids and order come from the
      // screen's code.
      ContextMenuBuilder menu = new ContextMenuBuilder(screen);
      row(screen, index).createContextMenu(menu);
      screen.onContextItemSelected(menu.getItem(0));
   }

   /** Picks "track info" and gives the info dialog that opens. */
   private static View info(Audio317019 screen, int index)
   {
      pick(screen, index);
      // The info comes from a background task. Harness.waitFor is given a check that the latest
      // dialog has its title view.
      Harness.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
      return ShadowDialog.getLatestDialog().getWindow().getDecorView();
   }

   /**
    * The list saved on leaving opens the next time from its file; a file that cannot be read is built again.
    */
   @Test
   public void opensFromLauncherWithRowsAndSavesOnLeaving() throws Exception
   {
      // The screen must be resolvable as a launcher activity of this package.
      Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(harness.app.getPackageName());
      assertTrue(harness.app.getPackageManager().queryIntentActivities(launcher, 0).stream().anyMatch(r -> r.activityInfo.name.equals(Audio317019.class.getName())));
      Audio317019 screen = open();
      assertEquals("More tracks", screen.getTitle().toString());
      assertEquals("Intro", text(row(screen, 0), android.R.id.text1));
      assertEquals("The second live Kambi radio stream.", text(row(screen, 2), android.R.id.text2));
      File saved = new File(screen.getFilesDir(), "Audio317019_playlist.json");
      // The file is deleted here, so the later exists() check proves the file was written again on
      // pause and stop.
      assertTrue(saved.delete());
      controller.pause().stop();
      harness.run();
      assertTrue(saved.exists());
      // Reopening must show the saved order, with "Outro" second.
      assertEquals("Outro", text(row(open(), 1), android.R.id.text1));
      assertTrue(shadowOf(harness.app).getBroadcastIntents().stream().anyMatch(i -> i.getAction().equals(Audio317019_PlaylistManager.INTENT_BC_PLAYLIST_LOADED)));
      // "{" is unreadable JSON. The next open must still show the same rows, built again.
      Files.write(saved.toPath(), "{".getBytes());
      assertEquals("Outro", text(row(open(), 1), android.R.id.text1));
   }

   @Test
   public void refreshExpandsAgainWithProgress()
   {
      Audio317019 screen = open();
      // The first item object is kept to compare identity after the refresh.
      Object first = ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0);
      MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
      // The refresh item's action view stays expanded while work is pending and collapses after
      // harness.run().
      assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
      assertTrue(refresh.isActionViewExpanded());
      harness.run();
      assertFalse(refresh.isActionViewExpanded());
      Object now = ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0);
      // A different object with the same title shows the list was expanded again, not reused.
      assertNotSame(first, now);
      assertEquals("Intro", ((AudioItem) now).title);
   }

   @Test
   public void rowTapPlaysThatTrack()
   {
      Audio317019 screen = open();
      // Tapping the second row plays that row's track, "Outro".
      row(screen, 1).performClick();
      harness.run();
      assertEquals(AudioService.PlaybackState.Playing, harness.audioService.getPlayerState());
      assertEquals("Outro", harness.audioService.getCurrentItem().title);
   }

   /**
    * A stream shows its status page; once the page fails, the stream's info comes from the item alone,
    * also later. A bundled file shows its own tags, one that cannot be opened the error toast.
    */
   @Test
   public void trackInfoFromResultItemOrError() throws Exception
   {
      // A one-element array lets the handler lambda read a status the test changes later; a plain
      // local would have to be effectively final.
      int[] status = {200};
      // Port 0 lets the system pick a free port, which is read back through getAddress().
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/7.html", exchange ->
      {
         // The assertions expect the first and fifth fields, 5 and 7, in the listener line, and
         // the last field, "Song A", on the title's second line.
         byte[] page = "<html><body>5,1,9,100,7,128,Song A</body></html>".getBytes();
         exchange.sendResponseHeaders(status[0], page.length);
         exchange.getResponseBody().write(page);
         exchange.close();
      });
      server.start();
      Audio317019 screen = open();
      Playlist playlist = Audio317019_PlaylistManager.getCurrentPlaylist();
      // Points the stream item at the local server. Only "/7.html" is served, so the status fetch
      // must resolve to that path.
      playlist.getItem(2).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
      try
      {
         View dialog = info(screen, 2);
         assertEquals("Kambi Radio Two\n\nSong A", text(dialog, R.id.title_text));
         assertTrue(text(dialog, R.id.shoutcast_text).contains("Listeners: 5 current, 7 unique"));
         // Each round reopens the dialog: first with a 404 page, then with a working one.
         for (int code : new int[]{404, 200})
         {
            status[0] = code;
            dialog = info(screen, 2);
            assertEquals("Kambi Radio Two", text(dialog, R.id.title_text));
            assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
         }
      }
      finally
      {
         // Runs in finally so the server is stopped even when an assertion fails.
         server.stop(0);
      }
      assertEquals("Intro", text(info(screen, 0), R.id.title_text));
      // A file name that cannot be opened must lead to the error toast rather than a dialog.
      playlist.getItem(0).uri = "missing.wav";
      pick(screen, 0);
      Harness.idle();
      assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
   }
}
