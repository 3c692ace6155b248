/*
 * Exercises the audio cache service end to end against a loopback HTTP server started fresh for
 * each test, with the shared Harness delivering the service intents that the code under test
 * starts. Each test drives the cache through intents built by action or through direct calls on
 * the service. It then calls harness.run or Harness.waitFor so queued and threaded work finishes
 * before asserting. Results are read back from the broadcasts the application recorded, filtered
 * by action suffix in sent, and from the cache's items. The proxy property set by the
 * playlist-screen test is cleared in stop so later tests reach the loopback server directly.
 */
package com.ixnerio.kambi;

import static com.ixnerio.kambi.CacheItem.Status.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

/**
 * The audio cache's jobs against a loopback HTTP server: download, cancel, delete, the cache file,
 * status relays, and the playlist screen's cache menu.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
   /**
    * Prefix of every extra key the cache reads and writes; action, sent and statusBroadcasts
    * append the short key names to it.
    */
   private static final String X = "com.ixnerio.kambi.extra.";
   /**
    * Body served for every ordinary path; downloaded files are compared byte for byte against it.
    */
   private static final byte[] TRACK = "ID3 track".getBytes();
   private final Harness harness = new Harness();
   /**
    * Taken from the harness so direct calls and intent-driven calls reach the same service
    * instance whose binder the screens receive.
    */
   private final AudioCacheService cache = harness.cacheService;
   private HttpServer server;
   /**
    * Root URL with the server's ephemeral port, ending in a slash so tests append just a file
    * name.
    */
   private String base;

   @Before
   public void serve() throws Exception
   {
      // Paths starting with /slow send TRACK every 20 ms for 20 s; /kambi.xml is a feed of two episodes;
      // /gone answers 404.
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      // A length of -1 sends the 404 with no body, which the cache reports as an ERROR broadcast.
      server.createContext("/gone", exchange ->
      {
         exchange.sendResponseHeaders(404, -1);
         exchange.close();
      });
      server.createContext("/kambi.xml", exchange ->
      {
         // Both enclosures point at an outside host, so fetching them works only through the proxy
         // the playlist-screen test sets to this server, where the catch-all context answers them.
         byte[] rss = ("<rss><channel><title>Kambi</title><item><title>One</title><enclosure url='http://feeds.example.com/1.mp3'/></item>"
            + "<item><title>Two</title><enclosure url='http://feeds.example.com/2.mp3'/></item></channel></rss>").getBytes("UTF-8");
         exchange.sendResponseHeaders(200, rss.length);
         exchange.getResponseBody().write(rss);
         exchange.close();
      });
      // HttpServer routes each request to the longest matching registered prefix, so /gone and
      // /kambi.xml keep their own handlers and every other path lands here.
      server.createContext("/", exchange ->
      {
         boolean slow = exchange.getRequestURI().getPath().startsWith("/slow");
         exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
         // A length of 0 makes the slow response chunked with no declared size, while the fast one
         // declares exactly TRACK's length.
         exchange.sendResponseHeaders(200, slow ? 0 : TRACK.length);
         try (OutputStream out = exchange.getResponseBody())
         {
            // The slow loop keeps the connection open long enough for the cancel test to catch the
            // status at DOWNLOADING; the flush after each write sends each chunk at once.
            for (int i = 0; i < (slow ? 1000 : 1); i++)
            {
               out.write(TRACK);
               out.flush();
               LockSupport.parkNanos(slow ? 20000000 : 0);
            }
         }
      });
      server.start();
      base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
   }

   @After
   public void stop()
   {
      // Undoes the proxy setting so a later test's requests go straight to 127.0.0.1.
      System.clearProperty("http.proxyHost");
      // A delay of 0 closes the server at once, cutting off any slow response still streaming.
      server.stop(0);
   }

   /**
    * Builds an explicit intent for the cache service with one string extra, e.g.
    * action("DOWNLOAD", "FROM_URI", uri) gives action com.ixnerio.kambi.AudioCache.action.DOWNLOAD
    * carrying com.ixnerio.kambi.extra.FROM_URI.
    */
   private Intent action(String name, String key, String value)
   {
      return new Intent("com.ixnerio.kambi.AudioCache.action." + name, null, harness.app, AudioCacheService.class).putExtra(X + key, value);
   }

   /** The broadcasts sent so far with the given action suffix. */
   private List<Intent> sent(String action)
   {
      List<Intent> found = new ArrayList<>();
      // Matching on the end of the action lets callers pass either a long suffix like
      // AudioCache.broadcast.DOWNLOADED or a short one like DELETED.
      for (Intent intent : shadowOf(harness.app).getBroadcastIntents())
      {
         if (intent.getAction().endsWith(action))
         {
            found.add(intent);
         }
      }
      return found;
   }

   private List<String> statusBroadcasts()
   {
      List<String> statuses = new ArrayList<>();
      // Keeps broadcast order, so the list can be compared directly with what the listener
      // recorded.
      for (Intent intent : sent("AudioCache.broadcast.STATUS_CHANGE"))
      {
         statuses.add(intent.getStringExtra(X + "STATUS"));
      }
      return statuses;
   }

   @Test
   public void downloadsRelaysStatusesAnswersFromCacheAndRefusesOffline() throws Exception
   {
      List<String> heard = new ArrayList<>();
      // The listener records the status sequence that the STATUS_CHANGE broadcasts must match.
      cache.setListener((uri, status) -> heard.add(status.name()));
      String uri = base + "a.mp3";
      // Goes through the service's intent path; harness.run then runs the downloader it starts.
      harness.app.startService(action("DOWNLOAD", "FROM_URI", uri));
      harness.run();
      String path = sent("AudioCache.broadcast.DOWNLOADED").get(0).getStringExtra(X + "TO_PATH");
      assertTrue(path.startsWith(cache.getCacheFolder()));
      assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));

      // A second request for the same URI still returns true but downloads nothing: the cache
      // answers ALREADY_IN_CACHE with the earlier path.
      assertTrue(cache.startDownload(uri, false, false));
      harness.run();
      assertEquals(path, sent("ALREADY_IN_CACHE").get(0).getStringExtra(X + "TO_PATH"));
      // The repeat request adds READY after DOWNLOADED, giving four statuses in all.
      assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED", "READY"), heard);
      assertEquals(heard, statusBroadcasts());

      String gone = base + "gone.mp3";
      // A failing request still counts as started; the failure arrives later as an ERROR broadcast
      // naming the URI and starting with the status code.
      assertTrue(cache.startDownload(gone, false, false));
      harness.run();
      Intent error = sent("AudioCache.broadcast.ERROR").get(0);
      assertEquals(gone, error.getStringExtra(X + "FILE"));
      assertTrue(error.getStringExtra(X + "ERROR_MESSAGE").startsWith("HTTP 404"));

      // With no active network, startDownload refuses up front and the item keeps status NONE.
      shadowOf((ConnectivityManager) harness.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
      assertFalse(cache.startDownload(base + "b.mp3", false, false));
      assertEquals(NONE, cache.getStatus(base + "b.mp3"));
   }

   @Test
   public void cancelStopsARunningDownload()
   {
      String uri = base + "slow.mp3";
      // This only queues the downloader intent; the test takes it and runs onHandleIntent on its
      // own thread so the main thread stays free to cancel.
      cache.startDownload(uri, false, false);
      Intent download = shadowOf(harness.app).getNextStartedService();
      FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
      new Thread(() -> downloader.onHandleIntent(download)).start();
      // Waits until bytes are flowing so the cancel hits a running download, not a queued one.
      Harness.waitFor(() -> cache.getStatus(uri) == DOWNLOADING);
      cache.cancelDownload(uri);
      // The cancel intent goes to the live downloader's onStartCommand with start id 2, as a
      // second start would reach an IntentService whose worker is busy.
      downloader.onStartCommand(shadowOf(harness.app).getNextStartedService(), 0, 2);
      Harness.waitFor(() -> cache.getStatus(uri) == CANCELLED);
      // After a cancel neither the partial temp file nor the final file may remain.
      assertFalse(new File(cache.getTempPath(uri)).exists());
      assertFalse(new File(cache.getFilePath(uri)).exists());
   }

   @Test
   public void deleteRemovesTheFileAndResetsTheItem() throws Exception
   {
      // Sets up a cached item by hand: a real empty file at the cache's own path, plus path,
      // persisted flag and DOWNLOADED status, with no network involved.
      String uri = base + "d.mp3";
      File file = new File(cache.createFilePath(uri));
      file.getParentFile().mkdirs();
      assertTrue(file.createNewFile());
      cache.setFilePath(uri, file.getPath());
      cache.setPersisted(uri, true);
      cache.setStatus(uri, DOWNLOADED);
      harness.app.startService(action("DELETE", "FROM_URI", uri));
      harness.run();
      // Polls for the DELETED broadcast rather than relying on run alone; afterwards the item is
      // READY and no longer persisted.
      Harness.waitFor(() -> !sent("AudioCache.broadcast.DELETED").isEmpty());
      assertFalse(file.exists());
      assertEquals(file.getPath(), sent("DELETED").get(0).getStringExtra(X + "TO_PATH"));
      assertEquals(READY, cache.getStatus(uri));
      assertFalse(cache.getItem(uri).persisted);
   }

   @Test
   public void cacheFileRoundTripsAndSwitchingFilesSavesTheCurrentOneFirst()
   {
      String uri = base + "s.mp3";
      // Gives the item non-default progress, status, path and persisted flag so the round trip can
      // check each one.
      cache.setProgressStatus(uri, 1234, PAUSED);
      cache.setFilePath(uri, "/x/s.mp3");
      cache.setPersisted(uri, true);
      harness.app.startService(action("SAVE_CACHE", "FILENAME", "a.dat"));
      harness.run();
      // Zeroes the progress in memory so a 1234 after LOAD_CACHE can only come from the file.
      cache.setProgress(uri, 0);
      harness.app.startService(action("LOAD_CACHE", "FILENAME", "a.dat"));
      harness.run();
      CacheItem item = cache.getItem(uri);
      assertEquals(1234, item.progress);
      assertEquals(PAUSED, item.status);
      assertTrue(cache.isCached(uri));
      assertEquals("/x/s.mp3", item.filePath);

      // Switching to b.dat saves a.dat with progress 99 first; b.dat lacks the item, and switching
      // back restores 99.
      cache.setProgress(uri, 99);
      cache.selectCacheFile("b.dat");
      harness.run();
      assertFalse(cache.contains(uri));
      cache.selectCacheFile("a.dat");
      harness.run();
      assertEquals(99, cache.getItem(uri).progress);
      // The loaded map relays its status changes too.
      cache.setStatus(uri, STOPPED);
      // Only PAUSED from setProgressStatus and STOPPED appear, so the saves, loads and switches
      // between them sent no status broadcasts.
      assertEquals(asList("PAUSED", "STOPPED"), statusBroadcasts());
   }

   @Test
   public void cacheAndPlayPlaysTheEpisodeFromItsCachedFile()
   {
      // The feed's host is reached through a proxy on the loopback server.
      System.setProperty("http.proxyHost", "127.0.0.1");
      System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
      List<DataSource> played = new ArrayList<>();
      // Records every source the media player is given while still reporting a one-second track,
      // so playback starts.
      ShadowMediaPlayer.setMediaInfoProvider(source -> {
         played.add(source);
         return new ShadowMediaPlayer.MediaInfo(1000, 0);
      });
      Audio317003 screen = Robolectric.buildActivity(Audio317003.class).setup().get();
      harness.run();
      // Built by hand rather than from a context menu; the assertions show that id 4 in group 11
      // caches and plays the first episode.
      RoboMenuItem cacheAndPlay = new RoboMenuItem(4);
      cacheAndPlay.setGroupId(11);
      screen.onContextItemSelected(cacheAndPlay);
      harness.run();
      String uri = "http://feeds.example.com/1.mp3";
      assertEquals(uri, harness.audioService.getCurrentItem().uri);
      assertTrue(harness.audioService.isPlaying());
      assertFalse(harness.audioService.isStreaming());
      assertEquals(DataSource.toDataSource(cache.getFilePath(uri)), played.get(played.size() - 1));

      // An episode the cache does not hold comes over the network.
      screen.onItemClick(5);
      harness.run();
      assertTrue(harness.audioService.isStreaming());
      assertEquals(DataSource.toDataSource("http://feeds.example.com/2.mp3"), played.get(played.size() - 1));

      // "Cache and play" on the episode already in the cache plays it from its file.
      screen.onContextItemSelected(cacheAndPlay);
      harness.run();
      assertEquals(uri, harness.audioService.getCurrentItem().uri);
      assertFalse(harness.audioService.isStreaming());
      assertEquals(DataSource.toDataSource(cache.getFilePath(uri)), played.get(played.size() - 1));
   }

   /** Builds row 0's context menu, selects the entry of group pick, returns the cache groups shown. */
   private static List<Integer> menu(Audio317003 screen, int pick)
   {
      // Scans row 0's built menu, selecting the picked group's entry along the way; the returned
      // groups reflect the menu as built before that selection.
      ContextMenuBuilder menu = new ContextMenuBuilder(screen);
      screen.onItemContextMenu(menu, 0);
      List<Integer> groups = new ArrayList<>();
      for (int i = 0; i < menu.size(); i++)
      {
         MenuItem entry = menu.getItem(i);
         if (entry.getGroupId() == pick)
         {
            screen.onContextItemSelected(entry);
         }
         // Only groups above 10 are collected, the cache entries the menu test compares.
         if (entry.getGroupId() > 10)
         {
            groups.add(entry.getGroupId());
         }
      }
      return groups;
   }

   @Test
   public void screenMenuCachesResetsRemovesQueuesAndCancels()
   {
      Audio317003 screen = Robolectric.buildActivity(Audio317003.class).setup().get();
      harness.run();
      RecyclerView list = screen.findViewById(R.id.recycler);
      AudioItem item = (AudioItem) ((AudioListAdapter) list.getAdapter()).getItem(0);
      // While row 0 holds its original entry the menu has no cache groups; pointing it at the
      // loopback server as a FILE item makes them appear.
      assertTrue(menu(screen, 0).isEmpty());
      item.uri = base + "m.mp3";
      item.playerType = PlayerType.FILE;

      // Group 11 starts the download; the run that follows completes it.
      assertEquals(asList(11, 12, 14, 15, 18), menu(screen, 11));
      harness.run();
      Intent downloaded = sent("AudioCache.broadcast.DOWNLOADED").get(0);
      File file = new File(downloaded.getStringExtra(X + "TO_PATH"));
      assertTrue(file.exists());

      // With non-zero progress and row 0 playing, the menu also offers 16, 17 and 19, and choosing
      // group 18 is asserted to set progress back to 0.
      cache.setProgress(item.uri, 500);
      // "Cache and play" made row 0 the one playing.
      assertEquals(asList(11, 12, 14, 15, 16, 17, 18, 19), menu(screen, 18));
      assertEquals(0, cache.getItem(item.uri).progress);
      // Group 19 removes the cached file; the test polls until both the file and the cached flag
      // are gone.
      menu(screen, 19);
      Harness.waitFor(() -> !file.exists() && !cache.isCached(item.uri));

      // Group 12 only queues: the status becomes QUEUED and the started intent carries AUTOPLAY
      // false.
      menu(screen, 12);
      assertEquals(QUEUED, cache.getStatus(item.uri));
      Intent queued = shadowOf(harness.app).getNextStartedService();
      assertEquals(item.uri, queued.getStringExtra(X + "FROM_URI"));
      assertFalse(queued.getBooleanExtra(X + "AUTOPLAY", true));
      // Forcing DOWNLOADING brings group 13 into the menu and drops 19; choosing 13 sends the
      // downloader's cancel action for this URI.
      cache.setStatus(item.uri, DOWNLOADING);
      assertEquals(asList(11, 12, 13, 14, 15, 16, 17, 18), menu(screen, 13));
      Intent cancel = shadowOf(harness.app).getNextStartedService();
      assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
      assertEquals(item.uri, cancel.getStringExtra(X + "FROM_URI"));
   }
}
