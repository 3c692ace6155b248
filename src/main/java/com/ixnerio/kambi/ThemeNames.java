package com.ixnerio.kambi;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Names of the app's themes. The chosen theme is an index into R.array.theme_names, stored in the
 * default shared preferences under "theme_index" (0 when nothing is stored).
 */
public final class ThemeNames
{
   private static final String THEME_INDEX_KEY = "theme_index";

   private ThemeNames()
   {
   }

   /**
    * @return index of the app's theme in R.array.theme_names, 0 by default
    */
   public static int getThemeIndex(Context context)
   {
      return PreferenceManager.getDefaultSharedPreferences(context).getInt(THEME_INDEX_KEY, 0);
   }

   /**
    * @return theme_names[index], or the app name when the index is out of range
    */
   public static String getThemeName(Context context, int index)
   {
      String[] names = context.getResources().getStringArray(R.array.theme_names);
      if (index >= 0 && index < names.length)
      {
         return names[index];
      }
      return context.getString(R.string.app_name);
   }
}
