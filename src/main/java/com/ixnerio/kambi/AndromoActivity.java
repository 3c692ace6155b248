package com.ixnerio.kambi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * Base of the app's screens. onCreate sets the subclass's content view, makes R.id.toolbar the
 * action bar, shows the up arrow when a parent screen can be reached, and hands the toolbar
 * colours to onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
   /**
    * Tells whether the app's theme is of a kind: its name (ThemeNames) contains the given name,
    * ignoring case. For example a theme named "Material Dark" is a "material" theme.
    */
   static class ThemeChecker
   {
      boolean isTheme(Context context, String name)
      {
         String themeName = ThemeNames.getThemeName(context, ThemeNames.getThemeIndex(context));
         return themeName.toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT));
      }
   }

   /**
    * The content view is set before anything else looks for views, so a subclass can find its
    * views right after super.onCreate. There is no header image to take a swatch from, so the
    * swatch passed to onToolbarSwatchReady is -1 and the toolbar colour is the theme's colorPrimary.
    */
   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView();
      if (isToolbarEnabled())
      {
         Toolbar toolbar = findViewById(R.id.toolbar);
         setSupportActionBar(toolbar);
         if (isParentReachable() && getParentClassName() != null)
         {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
         }
      }
      onToolbarSwatchReady(-1, ThemeUtils.resolveColor(this, R.attr.colorPrimary));
   }

   /**
    * Sets the screen's layout with setContentView(int). Called from onCreate.
    */
   protected abstract void setContentView();

   /**
    * Called once from onCreate with the toolbar colours: swatchBackgroundColor is -1 when there is
    * no swatch. Does nothing here.
    */
   protected void onToolbarSwatchReady(int swatchBackgroundColor, int toolbarColor)
   {
   }

   /**
    * Sets the title shown in the toolbar (the support action bar).
    */
   protected void setToolbarTitle(int resId)
   {
      setTitle(resId);
   }

   /**
    * Screen title for an analytics service. The app has no such service; this is the title.
    */
   protected String getActivityTitleForAnalytics()
   {
      return String.valueOf(getTitle());
   }

   /**
    * Screen type for an analytics service. The app has no such service; this is "".
    */
   protected String getActivityTypeForAnalytics()
   {
      return "";
   }

   /**
    * Whether the screen colours its own window. Nothing here colours the window: false.
    */
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   /**
    * Class names of the screens up navigation may go to. None by default.
    */
   public String[] getParentClassNamesArray()
   {
      return new String[0];
   }

   /**
    * Whether the screen shows the detail of an item. False by default.
    */
   protected boolean isDetailActivity()
   {
      return false;
   }

   /**
    * Whether up navigation is offered when there is a parent to go to. True by default.
    */
   protected boolean isParentReachable()
   {
      return true;
   }

   /**
    * Whether R.id.toolbar becomes the action bar. True by default.
    */
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   /**
    * Called by subclasses at the end of onCreateOptionsMenu(Menu). This class adds no items of its
    * own, so inflater and the flag are not used.
    */
   protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems)
   {
      return super.onCreateOptionsMenu(menu);
   }

   /**
    * Home/up starts the parent screen and finishes this one.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      if (item.getItemId() == android.R.id.home)
      {
         String parentClassName = getParentClassName();
         if (parentClassName != null)
         {
            startActivity(new Intent().setClassName(this, parentClassName));
            finish();
            return true;
         }
      }
      return super.onOptionsItemSelected(item);
   }

   /**
    * @return the first class in getParentClassNamesArray() other than this screen's own class, or
    * null when there is none
    */
   private String getParentClassName()
   {
      String ownClassName = getClass().getName();
      for (String className : getParentClassNamesArray())
      {
         if (!className.equals(ownClassName))
         {
            return className;
         }
      }
      return null;
   }
}
