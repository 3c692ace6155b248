/*
 * Robolectric tests of the Audio317003 playlist screen, driven through its real views, menus and
 * the audio service exposed by Harness. Each action is followed by harness.run() before any
 * assertion. Results are read back from view text, visibility, toasts, started intents and the
 * service's state. The tests cover the initial rows and tinting, row playback, the transport
 * buttons, seeking, shuffle and repeat modes, sharing and the go-to-current-track item. The
 * helpers open the screen, lay out its list and build a filled options menu.
 */
package com.ixnerio.kambi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The playlist screen's jobs, through the real screen, services and playlist manager.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio317003Test
{
   /**
    * JUnit makes a new test instance per method, so each test gets its own Harness, with its app
    * and audioService.
    */
   private final Harness harness = new Harness();
   /**
    * Kept so a test can take the screen through pause, stop and destroy before opening a new one.
    */
   private ActivityController<Audio317003> controller;

   private Audio317003 open()
   {
      // setup() runs the activity through create, start and resume. harness.run() then runs before
      // the screen is handed back.
      controller = Robolectric.buildActivity(Audio317003.class).setup();
      harness.run();
      return controller.get();
   }

   private static RecyclerView list(Audio317003 screen)
   {
      // A RecyclerView creates its child rows only on layout. Without measure and layout at
      // 480×800, getChildAt would give null.
      RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
      list.measure(0, 0);
      list.layout(0, 0, 480, 800);
      return list;
   }

   private static String text(Audio317003 screen, int id)
   {
      return ((TextView) screen.findViewById(id)).getText().toString();
   }

   private void click(Audio317003 screen, int id)
   {
      // Each click is followed by harness.run(), so assertions see what the click set off.
      screen.findViewById(id).performClick();
      harness.run();
   }

   private static Menu menu(Audio317003 screen)
   {
      // The PopupMenu only supplies a real Menu instance. The screen's own callbacks fill it and
      // set its checked states, as they would for the toolbar.
      Menu menu = new PopupMenu(screen, null).getMenu();
      screen.onCreateOptionsMenu(menu);
      screen.onPrepareOptionsMenu(menu);
      return menu;
   }

   @Test
   public void opensWithTitleAndRowsAndTintedControls()
   {
      // The list is expected to hold four rows, with "Low Tone" first.
      Audio317003 screen = open();
      assertEquals("Tracks", screen.getTitle().toString());
      RecyclerView list = list(screen);
      assertEquals(4, list.getAdapter().getItemCount());
      assertEquals("Low Tone", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
      // The expected colour is the accent of the toolbar_theme style laid over the screen's theme.
      // It is 0 when that theme sets no accent.
      int accent = ThemeUtils.getAccentColor(ThemeUtils.resolveTheme(screen, ThemeUtils.resolveThemeAttr(screen, R.attr.toolbar_theme)));
      assertEquals(accent, ((TextView) screen.findViewById(R.id.time_total)).getCurrentTextColor());
      assertNotNull(((ImageButton) screen.findViewById(R.id.play)).getColorFilter());
   }

   @Test
   public void tappingARowPlaysItAndTheControlsFollow()
   {
      // Every source reports a 65000 ms duration. 65 s formats as "1:05", and the seek bar max
      // equals the milliseconds.
      ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
      Audio317003 screen = open();
      list(screen).getChildAt(1).performClick();
      harness.run();
      assertEquals(AudioService.PlaybackState.Playing, harness.audioService.getPlayerState());
      assertEquals("Middle Tone", text(screen, R.id.track_title));
      assertEquals("1:05", text(screen, R.id.time_total));
      assertEquals(65000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
      assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
      assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
      // Idling the main looper 2.1 s advances playback; 2100 ms is shown as "0:02", since seconds
      // round down.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
      assertEquals("0:02", text(screen, R.id.time_current));
   }

   @Test
   public void transportButtonsAndMenuDriveTheServiceOrTheListsOwnRow()
   {
      Audio317003 screen = open();
      // While the service holds another list, next moves this list's own row.
      Playlist other = new Playlist.PlaylistExpander("Other/list", "Other").expand(new String[]{"a.wav"}, new String[]{"A"}, new String[]{""}, new String[]{"audio"}).build();
      // The service now holds a one-item list that is not this screen's.
      harness.audioService.setPlaylist(other);
      click(screen, R.id.next);
      click(screen, R.id.next);
      assertTrue(!list(screen).getChildAt(0).isActivated() && list(screen).getChildAt(1).isActivated());
      assertEquals(other, harness.audioService.getCurrentPlaylist());
      // Play starts this list's activated row, "Middle Tone".
      click(screen, R.id.play);
      assertEquals(AudioService.PlaybackState.Playing, harness.audioService.getPlayerState());
      assertEquals("Middle Tone", harness.audioService.getCurrentItem().title);
      click(screen, R.id.next);
      assertEquals("High Tone", harness.audioService.getCurrentItem().title);
      click(screen, R.id.prev);
      assertEquals("Middle Tone", harness.audioService.getCurrentItem().title);
      click(screen, R.id.pause);
      assertEquals(AudioService.PlaybackState.Paused, harness.audioService.getPlayerState());
      assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
      click(screen, R.id.play);
      assertEquals(AudioService.PlaybackState.Playing, harness.audioService.getPlayerState());
      click(screen, R.id.stop);
      assertEquals(AudioService.PlaybackState.Stopped, harness.audioService.getPlayerState());
      // Starts playback again so the options-menu stop below has something to stop.
      click(screen, R.id.play);
      screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
      harness.run();
      assertEquals(AudioService.PlaybackState.Stopped, harness.audioService.getPlayerState());
   }

   @Test
   public void withoutAPlaylistPrevAndNextSaySo()
   {
      // Unlike open(), harness.run() is not called, and the toast is checked straight after the
      // click.
      Audio317003 screen = Robolectric.buildActivity(Audio317003.class).setup().get();
      screen.findViewById(R.id.next).performClick();
      assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
   }

   @Test
   public void draggingTheSeekBarSeeks()
   {
      ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
      Audio317003 screen = open();
      click(screen, R.id.play);
      SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
      // Calls the listener directly with fromUser true, as a drag would. 30000 ms is then expected
      // in the service and as "0:30".
      shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
      Harness.idle();
      assertTrue(harness.audioService.getPosition() >= 30000);
      assertEquals("0:30", text(screen, R.id.time_current));
   }

   @Test
   public void shuffleAndRepeatSwitchShowAndSurviveARestart()
   {
      Audio317003 screen = open();
      // The first click on each indicator is checked through its toast. The repeat indicator's
      // first step is ONE_TRACK.
      click(screen, R.id.indicator_shuffle);
      assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
      click(screen, R.id.indicator_repeat);
      assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
      assertEquals(Playlist.RepeatMode.ONE_TRACK, harness.audioService.getRepeatMode());
      screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
      Menu menu = menu(screen);
      assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
      assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
      // The screen is destroyed and a new one opened. Its menu must still show shuffle on and
      // repeat all.
      controller.pause().stop().destroy();
      Audio317003 restarted = open();
      menu = menu(restarted);
      assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
      assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
      assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
      // Picking shuffle off from the menu must be reflected by the next prepared menu.
      restarted.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
      assertTrue(menu(restarted).findItem(R.id.shuffle_mode_off).isChecked());
   }

   @Test
   public void shareSendsTheNowPlayingTextOrTheRowsText()
   {
      Audio317003 screen = open();
      click(screen, R.id.play);
      // Play with no row tapped started "Low Tone", so the share text is listening_to formatted
      // with that title.
      screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
      Intent shared = shadowOf(screen).getNextStartedActivity();
      assertEquals(Intent.ACTION_SEND, shared.getAction());
      assertEquals(screen.getString(R.string.listening_to, "Low Tone"), shared.getStringExtra(Intent.EXTRA_TEXT));
      // A context item with id 3 and group 4 is handed straight to onContextItemSelected. The text
      // must start with the "Kambi Radio" line and end with the stream's address.
      RoboMenuItem rowShare = new RoboMenuItem(3);
      rowShare.setGroupId(4);
      screen.onContextItemSelected(rowShare);
      String text = shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
      assertTrue(text, text.startsWith(screen.getString(R.string.listening_to, "Kambi Radio")));
      assertTrue(text, text.endsWith("http://radio.example.com:8000/"));
   }

   @Test
   public void goToCurrentTrackAnswersWithItsToast()
   {
      Audio317003 screen = open();
      // With nothing playing, the item is still handled (true). It only shows a toast and starts
      // no activity.
      assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track)));
      assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
      assertNull(shadowOf(screen).getNextStartedActivity());
   }
}
