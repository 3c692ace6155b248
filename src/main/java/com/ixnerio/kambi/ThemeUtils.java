package com.ixnerio.kambi;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

/**
 * Reads colours and styles from themes: the attributes a theme sets, a theme overlay built from a
 * style, and the accent and dimmed accent colours of a theme.
 */
public final class ThemeUtils
{
   private ThemeUtils()
   {
   }

   /**
    * @return the colour the context's theme gives attr, or 0 when the theme does not set it
    */
   public static int resolveColor(Context context, int attr)
   {
      TypedArray values = context.obtainStyledAttributes(new int[]{attr});
      int color = values.getColor(0, 0);
      values.recycle();
      return color;
   }

   /**
    * @return the resource id (for example a style) the context's theme gives attr, or 0 when none
    */
   public static int resolveThemeAttr(Context context, int attr)
   {
      TypedArray values = context.obtainStyledAttributes(new int[]{attr});
      int resId = values.getResourceId(0, 0);
      values.recycle();
      return resId;
   }

   /**
    * Builds a new theme: a copy of the context's theme with the style applied on top, as a view
    * with android:theme gets it, so an overlay style still inherits what it does not set.
    */
   public static Resources.Theme resolveTheme(Context context, int styleRes)
   {
      Resources.Theme theme = context.getResources().newTheme();
      theme.setTo(context.getTheme());
      theme.applyStyle(styleRes, true);
      return theme;
   }

   /**
    * @return the theme's colorAccent, or 0 when it sets none
    */
   public static int getAccentColor(Resources.Theme theme)
   {
      TypedArray values = theme.obtainStyledAttributes(new int[]{R.attr.colorAccent});
      int color = values.getColor(0, 0);
      values.recycle();
      return color;
   }

   /**
    * Dims a colour the way the theme dims disabled things: the colour's RGB with the theme's
    * android:disabledAlpha as alpha. For example 0xFF2196F3 with disabledAlpha 0.3 gives
    * 0x4D2196F3. A theme without disabledAlpha leaves the colour opaque.
    */
   public static int getTintColor(Resources.Theme theme, int color)
   {
      TypedArray values = theme.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
      float disabledAlpha = values.getFloat(0, 1f);
      values.recycle();
      int alpha = Math.round(disabledAlpha * 255);
      return (alpha << 24) | (color & 0x00FFFFFF);
   }
}
