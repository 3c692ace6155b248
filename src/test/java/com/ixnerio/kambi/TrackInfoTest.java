/*
 * Checks the "Track info" entry of a playlist row's context menu, which shows progress dialog 3
 * and then info dialog 2. Stream rows are pointed at a loopback HTTP server whose status, page and
 * release gate each test can change. Tests cover stream and asset info, cancelling a fetch, a
 * failing asset, rotation with the dialog open, and the screen's memory of bad status pages. A
 * last test calls Downloader.parse directly.
 */
package com.ixnerio.kambi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The "Track info" entry of a playlist row's context menu, through the playlist screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
   private final Harness harness = new Harness();
   /**
    * Counts requests to the status page, so a test can tell a cached answer from a new fetch.
    */
   private final AtomicInteger hits = new AtomicInteger();
   private ActivityController<Audio317003> controller;
   private HttpServer server;
   /**
    * Status, page and gate are volatile because the server's handler thread reads them while the
    * test thread sets them.
    */
   private volatile int status = 200;
   private volatile String page = "<html><body>12,1,30,100,9,128,Song</body></html>";
   /**
    * A count of zero makes await return at once; one test replaces it with a count of one to hold
    * the response until it counts down.
    */
   private volatile CountDownLatch gate = new CountDownLatch(0);

   @After
   public void stopServer()
   {
      if (server != null)
      {
         server.stop(0);
      }
   }

   private Audio317003 open()
   {
      controller = Robolectric.buildActivity(Audio317003.class).setup();
      harness.run();
      return controller.get();
   }

   private static AudioItem row(Audio317003 screen, int index)
   {
      RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
      return (AudioItem) ((AudioListAdapter) list.getAdapter()).getItem(index);
   }

   /**
    * Points the stream row at a loopback server answering /7.html with status and page.
    */
   private String serve(Audio317003 screen) throws Exception
   {
      // Port 0 lets the system pick a free port, read back through getAddress.
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/7.html", exchange ->
      {
         // The request is counted before the gate wait, so a test can see a fetch has started
         // while its response is still held.
         hits.incrementAndGet();
         try
         {
            gate.await();
         }
         catch (InterruptedException e)
         {
            throw new IllegalStateException(e);
         }
         byte[] body = page.getBytes(StandardCharsets.UTF_8);
         exchange.sendResponseHeaders(status, body.length);
         try (OutputStream out = exchange.getResponseBody())
         {
            out.write(body);
         }
      });
      server.start();
      // Row 3 is the stream row; the returned URI lets tests compare it with what the screen
      // records.
      return row(screen, 3).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
   }

   /**
    * Chooses "Track info" on a row. Robolectric's showDialog prepares a dialog only when it creates
    * it, so dialog 2 is removed first to be prepared again as Android would.
    */
   private static void info(Audio317003 screen, int index)
   {
      screen.removeDialog(2);
      // The menu item id is the row index, and group 6 selects track info.
      RoboMenuItem item = new RoboMenuItem(index);
      item.setGroupId(6);
      assertTrue(screen.onContextItemSelected(item));
   }

   /** Waits for dialog 2 to replace dialog 3 and gives its text view with that id, null when hidden. */
   private static TextView infoText(Audio317003 screen, int id)
   {
      // The progress dialog must be gone before dialog 2's views are read; a view that is not
      // visible counts as absent.
      Harness.waitFor(() -> shadowOf(screen).getDialogById(3) == null);
      Dialog dialog = shadowOf(screen).getDialogById(2);
      assertTrue(dialog.isShowing());
      TextView text = (TextView) dialog.findViewById(id);
      return text.getVisibility() == View.VISIBLE ? text : null;
   }

   private static String text(Audio317003 screen, int id)
   {
      return infoText(screen, id).getText().toString();
   }

   /** Lays out the dialog's scroll view, as a device would once it is shown. */
   private static ScrollView scroll(Audio317003 screen)
   {
      ScrollView scroll = (ScrollView) shadowOf(screen).getDialogById(2).findViewById(R.id.scrollview);
      // Exact specs give the scroll view a 400-pixel height, so content taller than that can be
      // scrolled and its offset checked.
      scroll.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
      scroll.layout(0, 0, 480, 400);
      return scroll;
   }

   @Test
   public void streamShowsListenersAndBitrateFromStatusPage() throws Exception
   {
      Audio317003 screen = open();
      serve(screen);
      info(screen, 3);
      assertTrue(shadowOf(screen).getDialogById(3) instanceof ProgressDialog);
      // The page's fields 12,1,30,100,9,128,Song show here as 12 current and 9 unique listeners
      // and 128 kbps, with Song ending the title.
      String stream = text(screen, R.id.shoutcast_text);
      assertTrue(stream, stream.contains("Listeners: 12 current, 9 unique") && stream.contains("Bitrate: 128 kbps"));
      assertTrue(text(screen, R.id.title_text).endsWith("Song"));
   }

   @Test
   public void assetShowsTitleAndDescription()
   {
      Audio317003 screen = open();
      info(screen, 0);
      assertEquals("Low Tone", text(screen, R.id.title_text));
      assertEquals("A one second tone at 440 Hz.", text(screen, R.id.description_text));
      assertNull(infoText(screen, R.id.shoutcast_text));
   }

   @Test
   public void cancellingStopsFetchAndUnopenableAssetClosesProgress() throws Exception
   {
      Audio317003 screen = open();
      serve(screen);
      // Holding the gate keeps the fetch waiting inside the server until the dialog is cancelled.
      gate = new CountDownLatch(1);
      info(screen, 3);
      AsyncTask<?, ?, ?> task = screen.trackInfoTask;
      // Cancelling only once the request has arrived tests stopping a fetch in flight rather than
      // one not yet started.
      Harness.waitFor(() -> hits.get() == 1);
      shadowOf(screen).getDialogById(3).cancel();
      Harness.idle();
      gate.countDown();
      assertTrue(task.isCancelled());
      assertNull(shadowOf(screen).getDialogById(3));
      // After the held response is released and the task ends, no info dialog may appear.
      Harness.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
      assertNull(shadowOf(screen).getDialogById(2));

      // An asset name that cannot be opened must close the progress dialog, show no info and show
      // the error toast.
      row(screen, 1).uri = "missing.wav";
      info(screen, 1);
      assertTrue(shadowOf(screen).getDialogById(3).isShowing());
      Harness.idle();
      assertNull(shadowOf(screen).getDialogById(3));
      assertNull(shadowOf(screen).getDialogById(2));
      assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
   }

   @Test
   public void dialogSurvivesRotationWithTextAndScroll()
   {
      Audio317003 screen = open();
      // Four hundred NUL characters each become "Long text.\n", giving a description far taller
      // than the 400-pixel view.
      String description = new String(new char[400]).replace("\0", "Long text.\n");
      row(screen, 2).description = description;
      info(screen, 2);
      assertEquals(description, text(screen, R.id.description_text));
      scroll(screen).scrollTo(0, 150);
      controller.recreate();
      harness.run();
      // Robolectric's activity keeps its dialogs out of the saved state; Android shows dialog 2 again.
      screen = controller.get();
      screen.showDialog(2);
      // The scroll view is laid out before idling, so the restored offset of 150 can apply to
      // content of full height.
      ScrollView scroll = scroll(screen);
      Harness.idle();
      assertEquals("High Tone", text(screen, R.id.title_text));
      assertEquals(description, text(screen, R.id.description_text));
      assertEquals(150, scroll.getScrollY());

      // Rotated while a file's info is fetched and before the list is loaded again: Android
      // restores dialog 3, and the fetch starts anew.
      info(screen, 1);
      // Recreated without harness.run, so the list is not loaded again before dialog 3 is shown
      // and the fetch restarts.
      controller.recreate();
      screen = controller.get();
      screen.showDialog(3);
      assertEquals("Middle Tone", text(screen, R.id.title_text));
   }

   @Test
   public void badStatusPageIsRememberedButNetworkFailureIsNot() throws Exception
   {
      Audio317003 screen = open();
      String uri = serve(screen);
      // Both a 404 and a 200 with a body that is not a status page must be remembered under the
      // stream URI.
      for (int code : new int[]{404, 200})
      {
         status = code;
         page = "not a status page";
         info(screen, 3);
         assertNull(infoText(screen, R.id.shoutcast_text));
         assertEquals(uri, screen.lastTrackInfoHtml);
         // The second request for the same URI shows only the row's title and makes no new
         // request, so the server sees exactly one hit per round.
         info(screen, 3);
         assertEquals("Kambi Radio", text(screen, R.id.title_text));
         assertNull(infoText(screen, R.id.shoutcast_text));
         assertEquals(1, hits.getAndSet(0));
         // Appending "x" gives the next round a URI the screen has not seen.
         uri = row(screen, 3).uri += "x";
      }
      // With the server stopped the fetch fails on the network, and that failure must not be
      // recorded under the URI. Clearing the field keeps the @After method from stopping it twice.
      stopServer();
      server = null;
      info(screen, 3);
      assertNull(infoText(screen, R.id.shoutcast_text));
      assertNotEquals(uri, screen.lastTrackInfoHtml);
   }

   @Test
   public void statusPageSongTitleKeepsItsCommas()
   {
      // Seven fields: the second gives onlineStatus and the sixth the bitrate; the title is
      // everything after the sixth comma, so its own commas stay. A body with only six fields
      // parses to null.
      AudioItemResult result = Downloader.parse("<HTML><BODY>12,0,30,100,9,128,Song, Live, 1999</BODY></HTML>");
      assertEquals("Song, Live, 1999", result.getStreamName());
      assertEquals(0, result.onlineStatus);
      assertEquals(128, result.bitrate);
      assertNull(Downloader.parse("<body>12,1,30,100,9,128</body>"));
   }
}
