/*
 * Drives AudioService through explicit intents delivered by the shared Harness, with Robolectric's
 * media player shadow reporting each source as a one-second track unless a test replaces the
 * provider. Time moves only when elapse advances the main looper's clock, so track completions and
 * scheduled errors fire at exact positions. use installs a fresh playlist for each scenario, and
 * assertState checks the player state together with the playlist's current index.
 */
package com.ixnerio.kambi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.ixnerio.kambi.AudioService.PlaybackState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/**
 * The player's rules under the screens: what follows a finished track in each repeat mode, how a
 * failing source ends, where a bundled track is read from, and resuming after a pause.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
   private final Harness harness = new Harness();
   private final AudioService service = harness.audioService;
   private Playlist playlist;

   private void use(String id, String... files)
   {
      // Files double as titles, with empty descriptions and types; track1.wav plays under id
      // Audio317003/p but fails under p, as the failing-source test shows.
      playlist = new Playlist.PlaylistExpander(id, "P").expand(files, files, new String[0], new String[0]).build();
      service.setPlaylist(playlist);
   }

   private void send(String action, int index)
   {
      // The index travels as the TRACK_INDEX extra, and the idle afterwards runs whatever the
      // service posted to the main looper.
      Intent intent = new Intent(action, null, harness.app, AudioService.class);
      intent.putExtra("com.ixnerio.kambi.extra.TRACK_INDEX", index);
      harness.start(intent);
      Harness.idle();
   }

   private void play(int index)
   {
      send(service.getPlayAction(), index);
   }

   private static void elapse(long ms)
   {
      // Runs every main-looper task due within ms, such as the completion at the 1000 ms mark of a
      // track.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
   }

   private void assertState(PlaybackState state, int index)
   {
      assertEquals(state, service.getPlayerState());
      assertEquals(index, playlist.getCurrentIndex());
   }

   @Test
   public void finishedTrackFollowsRepeatMode()
   {
      // With repeat off, track 1 ends at 1000 ms and playback moves to 2; track 2 then ends with
      // no next row and stops, index still 2.
      use("Audio317003/p", "track1.wav", "track2.wav", "track3.wav");
      play(1);
      elapse(1000);
      assertState(PlaybackState.Playing, 2);
      elapse(1000);
      assertState(PlaybackState.Stopped, 2);

      service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
      play(1);
      // Under ONE_TRACK, 1500 ms means one finish and a restart, so the position is 1500 - 1000 =
      // 500 on the same index.
      elapse(1500);
      assertState(PlaybackState.Playing, 1);
      assertEquals(500, service.getPosition());

      service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
      play(2);
      elapse(1000);
      // ALL_TRACKS wraps from the last row, 2, to row 0.
      assertState(PlaybackState.Playing, 0);
   }

   /**
    * A player error mid-track, a source the player refuses, and a bundled track looked up outside
    * its folder.
    */
   @Test
   public void failingSourceStopsWithError()
   {
      // bad.mp3 fails when set as a source, broken.mp3 raises a player error 200 ms in, and
      // track1.wav cannot be found under id p; each ends Stopped with a message naming its URI.
      DataSource bad = DataSource.toDataSource("/x/bad.mp3");
      DataSource broken = DataSource.toDataSource("/x/broken.mp3");
      ShadowMediaPlayer.addException(bad, new IOException());
      ShadowMediaPlayer.setMediaInfoProvider(source ->
      {
         MediaInfo info = new MediaInfo(1000, 0);
         if (source.equals(broken))
         {
            info.scheduleErrorAtOffset(200, 1, 0);
         }
         return info;
      });
      use("p", "/x/broken.mp3", "track1.wav", "/x/bad.mp3");
      for (int i = 0; i < 3; i++)
      {
         // Cleared each round so only this track's ERROR broadcast is read; if several arrive the
         // last one wins.
         shadowOf(harness.app).clearBroadcastIntents();
         play(i);
         elapse(500);
         assertState(PlaybackState.Stopped, i);
         String message = null;
         for (Intent intent : shadowOf(harness.app).getBroadcastIntents())
         {
            if (intent.getAction().equals("com.ixnerio.kambi.broadcast.ERROR"))
            {
               message = intent.getStringExtra("com.ixnerio.kambi.extra.ERROR_MESSAGE");
            }
         }
         assertEquals("Unable to play " + playlist.getUriAt(i), message);
      }
   }

   @Test
   public void playAfterPauseResumesTrack()
   {
      use("Audio317003/p", "track1.wav", "track2.wav");
      play(1);
      elapse(300);
      // The position stays 300 through another 300 ms paused, and the next play resumes there
      // rather than at 0.
      send(service.getPauseAction(), 0);
      elapse(300);
      assertState(PlaybackState.Paused, 1);
      play(1);
      assertState(PlaybackState.Playing, 1);
      assertEquals(300, service.getPosition());
   }
}
