package com.ixnerio.kambi;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's podcast settings, kept in the default shared preferences.
 */
public class PodcastPreferences
{
   /**
    * How podcast episodes are played, STREAM unless the user chose otherwise.
    */
   static PlayerType getPlayerType(Context context)
   {
      return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name()));
   }
}
