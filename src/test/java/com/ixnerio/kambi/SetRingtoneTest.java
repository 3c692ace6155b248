/*
 * Checks that the playlist screen's context menu sets a track as the default ringtone,
 * notification or alarm sound, and when it refuses. Each test builds the screen, picks a menu
 * entry by group and row through entry and choose, and drives any dialog, permission or settings
 * answer by hand. It then checks the stored default sound against the track's asset and counts the
 * sound-set broadcasts. The broadcast count is never reset within a test, so each assertion gives
 * the running total.
 */
package com.ixnerio.kambi;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.media.RingtoneManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.common.io.ByteStreams;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;

/**
 * Setting a track as ringtone, notification or alarm sound from the playlist screen's context menu.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest
{
   /**
    * Permission names sent back as the extras of the system permission screen's result.
    */
   private static final String[] STORAGE = {WRITE_EXTERNAL_STORAGE};
   /** the sound type of each context-menu group 1, 2, 3 */
   private static final int[] TYPES = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
   /**
    * Shared by every helper; each selection, dialog answer or settings return is followed by
    * harness.run or Harness.idle before anything is asserted.
    */
   private final Harness harness = new Harness();
   private Audio317003 screen;

   @Before
   public void open()
   {
      // Storage is mounted before the screen is built, so every test starts with it available; one
      // test removes it and mounts it again.
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      screen = Robolectric.buildActivity(Audio317003.class).setup().get();
      harness.run();
   }

   /** The entry of the group in the context menu the screen builds for the row, or null. */
   private MenuItem entry(int group, int row)
   {
      // A new menu on each call, so an entry the screen leaves out for the row or device state
      // comes back as null.
      ContextMenuBuilder menu = new ContextMenuBuilder(screen);
      screen.onItemContextMenu(menu, row);
      for (int i = 0; i < menu.size(); i++)
      {
         if (menu.getItem(i).getGroupId() == group)
         {
            return menu.getItem(i);
         }
      }
      return null;
   }

   private void choose(MenuItem item)
   {
      // Asserting true here means the screen handled the group, including a group it would not
      // have put in the menu.
      assertTrue(screen.onContextItemSelected(item));
      harness.run();
   }

   private void canWrite(boolean granted)
   {
      // Allowed or errored is set on the app-op that governs writing system settings, for this
      // app's own uid and package.
      shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
   }

   private long sets()
   {
      // Counts broadcasts whose action ends in RINGTONE_SET, from the start of the test.
      return shadowOf(harness.app).getBroadcastIntents().stream().filter(i -> i.getAction().endsWith("RINGTONE_SET")).count();
   }

   /** The default sound of the type holds the bytes of the playlist's track. */
   private void assertSound(int type, int track) throws IOException
   {
      // Reads whatever the resolver returns for the type's current default URI, so a missing
      // default fails here.
      try (InputStream sound = screen.getContentResolver().openInputStream(getActualDefaultRingtoneUri(screen, type));
           InputStream asset = screen.getAssets().open("Audio317003/track" + track + ".wav"))
      {
         assertArrayEquals(ByteStreams.toByteArray(asset), ByteStreams.toByteArray(sound));
      }
   }

   private void answer(int which)
   {
      Dialog dialog = ShadowDialog.getLatestDialog();
      // Zero stands for cancelling the dialog; any other value is the view id of the button to
      // click.
      if (which == 0)
      {
         dialog.cancel();
      }
      else
      {
         dialog.findViewById(which).performClick();
      }
      Harness.idle();
   }

   @Test
   public void setsEachSoundType() throws IOException
   {
      shadowOf(harness.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
      for (int group = 1; group <= 3; group++)
      {
         // Group g is chosen on row g - 1, which holds trackg, so group 2 sets the notification
         // sound from row 1's track2.wav and the running count becomes 2.
         choose(entry(group, group - 1));
         assertSound(TYPES[group - 1], group);
         assertEquals(group, sets());
      }
   }

   @Test
   public void refusesStreamsMissingStorageAndPhoneless()
   {
      shadowOf(harness.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
      // Row 3 is the live stream.
      choose(entry(2, 3));
      assertEquals("A live stream cannot be set as the notification sound.", ShadowToast.getTextOfLatestToast());
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
      choose(entry(3, 0));
      assertEquals("Unable to set the alarm sound: no external storage is available.", ShadowToast.getTextOfLatestToast());
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
      // With no phone radio the screen omits the ringtone entry, so the test builds a group-1 item
      // by hand to show that choosing it is refused anyway.
      assertNull(entry(1, 0));
      RoboMenuItem ringtone = new RoboMenuItem(0);
      ringtone.setGroupId(1);
      choose(ringtone);
      assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
      assertEquals(0, sets());
   }

   @Test
   public void asksForWriteSettingsFirst() throws IOException
   {
      shadowOf(harness.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
      // still not granted after the settings screen, denied, cancelled, then granted
      int[] answers = {android.R.id.button1, android.R.id.button2, 0, android.R.id.button1};
      // Each round removes write-settings access, asks for the alarm on row 0 and gives
      // answers[i]. Access is then granted and the screen gets a return from settings. Only the
      // last round may set a sound: i / 3 is 0 for rounds 0 to 2 and 1 for round 3.
      for (int i = 0; i < 4; i++)
      {
         canWrite(false);
         choose(entry(3, 0));
         answer(answers[i]);
         if (i == 0)
         {
            // Round 0 returns from settings once while access is still off, which must drop the
            // request before the granted return that follows.
            screen.onActivityResult(50, 0, null);
         }
         canWrite(true);
         screen.onActivityResult(50, 0, null);
         harness.run();
         assertEquals(i / 3, sets());
      }
      // The first activity started for a result is the write-settings screen, under request code
      // 50.
      IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
      assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
      assertEquals(50, settings.requestCode);
      assertSound(TYPE_ALARM, 1);
   }

   @Test
   public void storageAnswerSetsItsTypeAndDropsTheRequest() throws IOException
   {
      // each answer is followed by a return from the settings screen, which would resume a request still waiting
      for (int group = 1; group <= 4; group++)
      {
         shadowOf(harness.app).denyPermissions(WRITE_EXTERNAL_STORAGE);
         // Groups 1 to 3 each ask once. Group 4 reuses the alarm group, min(4, 3) = 3, and is then
         // denied.
         choose(entry(Math.min(group, 3), 1));
         // The permission request code is read now, before the answer arrives; for groups 1 to 3
         // it must equal the group.
         int code = shadowOf(screen).getLastRequestedPermission().requestCode;
         shadowOf(harness.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
         // the answer comes back as the result of the system's permission screen
         shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, -1, new Intent()
               .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, STORAGE)
               .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{group < 4 ? 0 : -1}));
         // A return from settings after the permission answer must not set the sound a second
         // time, so the count stays at min(group, 3) and group 4's denial leaves it at 3.
         screen.onActivityResult(50, 0, null);
         harness.run();
         assertEquals(Math.min(group, 3), sets());
         if (group < 4)
         {
            assertEquals(group, code);
            // Row 1 holds track2.
            assertSound(TYPES[group - 1], 2);
         }
      }
   }
}
