/*
 * Stand-in: the app calls this name, which no served support library has. It is the real
 * support AlertDialog, with the short-named builder c.a that the app's screens use.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * An AlertDialog made by the builder {@link a}.
 */
public class c extends AlertDialog
{
   protected c(Context context)
   {
      super(context);
   }

   /**
    * Sets up a new dialog step by step; {@link #b()} hands it over, not yet shown.
    */
   public static class a
   {
      private final c dialog;

      public a(Context context)
      {
         dialog = new c(context);
      }

      /** Makes the dialog cancelable. */
      public a a()
      {
         dialog.setCancelable(true);
         return this;
      }

      /** Custom content view. */
      public a a(View view)
      {
         dialog.setView(view);
         return this;
      }

      /** Positive button, labelled OK. */
      public a a(DialogInterface.OnClickListener listener)
      {
         dialog.setButton(DialogInterface.BUTTON_POSITIVE, dialog.getContext().getString(android.R.string.ok), listener);
         return this;
      }

      /** Negative button, labelled Cancel. */
      public a b(DialogInterface.OnClickListener listener)
      {
         dialog.setButton(DialogInterface.BUTTON_NEGATIVE, dialog.getContext().getString(android.R.string.cancel), listener);
         return this;
      }

      public a a(DialogInterface.OnCancelListener listener)
      {
         dialog.setOnCancelListener(listener);
         return this;
      }

      public a b(String message)
      {
         dialog.setMessage(message);
         return this;
      }

      /** The dialog built so far; the caller shows it. */
      public c b()
      {
         return dialog;
      }
   }
}
