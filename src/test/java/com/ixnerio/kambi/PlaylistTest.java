/*
 * Checks Playlist and its nested expander and store directly, without services or screens.
 * expander builds every playlist with id A/p, name P and fixed title and description arrays, so
 * tests vary only file names and types. round records the current index after each of n completed
 * advances. Feeds come from a loopback server started inside the test that needs them.
 */
package com.ixnerio.kambi;

import static com.ixnerio.kambi.Playlist.AdvanceReason.COMPLETED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The playlist's rules: expanding feeds, stepping through the rows, storing.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
   private static Playlist.PlaylistExpander expander(String[] files, String... types)
   {
      // Only two titles and one description are given, fewer than most files arrays here; the
      // store test shows row 0 receives T and D.
      return new Playlist.PlaylistExpander("A/p", "P").expand(files, new String[]{"T", "Pod"}, new String[]{"D"}, types);
   }

   private static List<Integer> round(Playlist p, int n)
   {
      List<Integer> rows = new ArrayList<Integer>();
      for (int i = 0; i < n; i++)
      {
         p.advance(COMPLETED);
         rows.add(p.getCurrentIndex());
      }
      return rows;
   }

   @Test
   public void podcastEntryBecomesItsEpisodes() throws Exception
   {
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/feed", exchange -> {
         byte[] rss = ("<rss><channel><title>Show</title><item><title>One</title><enclosure url='http://h/1.mp3'/></item>"
            + "<item><title>Text</title></item><item><title>Two</title><description>D2</description>"
            + "<enclosure url='http://h/2.mp3'/></item></channel></rss>").getBytes("UTF-8");
         exchange.sendResponseHeaders(200, rss.length);
         exchange.getResponseBody().write(rss);
         exchange.close();
      });
      server.start();
      String host = "http://127.0.0.1:" + server.getAddress().getPort();
      // Types line up with the entries; /gone has no handler on this server, so that podcast entry
      // yields no episodes.
      Playlist p = expander(new String[]{"a.wav", host + "/feed", host + "/gone", "http://radio/"}, "audio", "podcast", "podcast", "stream").build();
      // Stopped right after build, so any feed fetch has to happen within build.
      server.stop(0);
      List<String> uris = new ArrayList<String>();
      for (int i = 0; i < p.size(); i++)
      {
         uris.add(p.getUriAt(i));
      }
      // The feed item without an enclosure is dropped, so the one podcast row becomes two episode
      // rows and the others keep their order.
      assertEquals(Arrays.asList("a.wav", "http://h/1.mp3", "http://h/2.mp3", "http://radio/"), uris);
      // Episode rows take title and description from the feed item and play as FILE; the stream
      // row plays as STREAM.
      assertEquals(Arrays.asList("T", "Two", "D2", PlayerType.FILE, PlayerType.STREAM),
                   Arrays.asList(p.getItem(0).title, p.getItem(2).title, p.getItem(2).description, p.getItem(2).playerType, p.getItem(3).playerType));
   }

   @Test
   public void advanceAndPreviousFollowRepeatAndShuffle()
   {
      String[] files = new String[20];
      for (int i = 0; i < files.length; i++)
      {
         files[i] = i + ".wav";
      }
      Playlist p = expander(files).build();
      p.setCurrentIndex(19);
      // On the last row with repeat off, a completed advance returns null and leaves the index at
      // 19.
      assertNull(p.advance(COMPLETED));
      assertEquals(19, p.getCurrentIndex());
      p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
      // ONE_TRACK repeats only on completion; previous and a MANUAL advance still move one row
      // each way.
      assertEquals("19.wav", p.advance(COMPLETED).uri);
      assertEquals("18.wav", p.previous().uri);
      assertEquals("19.wav", p.advance(Playlist.AdvanceReason.MANUAL).uri);
      p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
      // ALL_TRACKS wraps from 19 to 0.
      assertEquals("0.wav", p.advance(COMPLETED).uri);

      p.playlistMode = Playlist.PlaylistMode.SHUFFLE;
      p.repeatMode = Playlist.RepeatMode.OFF;
      p.shuffle();
      // Starting before the first row, twenty completed advances visit every row once, and a
      // twenty-first with repeat off returns null.
      p.setCurrentIndex(-1);
      List<Integer> first = round(p, 20);
      assertNull(p.advance(COMPLETED));
      p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
      // With ALL_TRACKS the next twenty advances wrap round and again visit all twenty rows.
      List<Integer> second = round(p, 20);
      assertEquals(20, new HashSet<Integer>(first).size());
      assertEquals(20, new HashSet<Integer>(second).size());
      assertNotEquals(round(expander(files).build(), 20), first);
      // previous follows the shuffled order: from the last row of the second round it steps back
      // to that round's nineteenth entry, list index 18.
      assertEquals(second.get(18).intValue(), p.indexOf(p.previous()));
   }

   @Test
   public void storeRoundTripsPlaylist() throws Exception
   {
      Context context = RuntimeEnvironment.getApplication();
      Playlist.PlaylistExpander e = expander(new String[]{"a.wav", "http://s/"}, "audio", "stream");
      e.title = "Ti";
      e.annotation = "An";
      e.creator = "Cr";
      e.image = "Im";
      e.playlistMode = Playlist.PlaylistMode.SHUFFLE;
      e.repeatMode = Playlist.RepeatMode.ONE_TRACK;
      Playlist p = e.build();
      p.getItem(0).artist = "Ar";
      p.getItem(0).album = "Al";
      p.getItem(0).year = "1999";
      // Saves under the name p.json and reads it back through a separate store.
      new Playlist.PlaylistStore(p).save(context, "p.json");
      Playlist.PlaylistStore store = new Playlist.PlaylistStore();
      store.load(context, "p.json");
      Playlist q = store.toPlaylist(context);
      AudioItem a = q.getItem(0);
      // Folder A is taken from the id A/p; the list covers the playlist's metadata, both modes,
      // the size and the stream row's URI and type.
      assertEquals(Arrays.asList("A/p", "P", "A", "Ti", "An", "Cr", "Im", Playlist.PlaylistMode.SHUFFLE, Playlist.RepeatMode.ONE_TRACK, 2, "http://s/", PlayerType.STREAM),
                   Arrays.asList(q.id, q.name, q.folder, q.title, q.annotation, q.creator, q.image, q.playlistMode, q.repeatMode, q.size(), q.getUriAt(1), q.getItem(1).playerType));
      assertEquals(Arrays.asList("a.wav", "T", "D", "Ar", "Al", "1999"), Arrays.asList(a.uri, a.title, a.description, a.artist, a.album, a.year));
   }
}
