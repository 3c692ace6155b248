package com.ixnerio.kambi;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the clients of a local service. It holds the service weakly, so a client that keeps
 * the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder
{
   final WeakReference<T> serviceReference;

   ServiceBinder(T service)
   {
      serviceReference = new WeakReference<T>(service);
   }
}
