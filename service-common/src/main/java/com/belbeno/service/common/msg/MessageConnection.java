/*
 * Generic fan-out of events and errors to ICallback listeners, which are held by weak reference so
 * the connection does not keep them alive. Each send ignores null input, prunes entries whose
 * listener was collected, and calls every live listener in turn. Any exception is logged, so one
 * failure does not stop delivery to the rest.
 */
package com.belbeno.service.common.msg;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Distributes messages and errors to weakly referenced {@link ICallback} listeners.
 */
public class MessageConnection<T>
   {

   /**
    * Registration is idempotent by equals: if an equal live listener is already present, no new
    * entry is added. Cleared references found on the way are removed.
    */
   public void addMessageListener(ICallback<T> listener)
      {
      boolean found = false;
      for (WeakReference<ICallback<T>> ref : m_listeners)
         {
         ICallback compare = ref.get();
         if (compare == null)
            m_listeners.remove(ref);
         else if (compare.equals(listener))
            found = true;
         }

      // The caller must keep a strong reference to the listener; otherwise it may be collected and
      // drop out without removeMessageListener being called.
      if (!found)
         m_listeners.add(new WeakReference(listener));
      }

   public void removeMessageListener(ICallback listener)
      {
      for (WeakReference<ICallback<T>> ref : m_listeners)
         {
         ICallback compare = ref.get();
         // Removes all equal entries as well as collected ones.
         if (compare == null || compare.equals(listener))
            m_listeners.remove(ref);
         }
      }

   public void sendMessage(T event)
      {
      // Null events are ignored rather than passed to put.
      if (event == null)
         return;
      for (WeakReference<ICallback<T>> ref : m_listeners)
         {
         ICallback<T> listener = ref.get();
         if (listener == null)
            m_listeners.remove(ref);
         else
            {
            // This path catches Throwable, while the error paths catch only Exception, so an Error
            // thrown by put is also logged and delivery continues.
            try
               {
               listener.put(event);
               }
            catch (Throwable e)
               {
               ms_logger.error("Caught error distributing asset change event.", e);
               }
            }
         }
      }

   public void sendError(String errorMessage)
      {
      if (errorMessage == null)
         return;
      for (WeakReference<ICallback<T>> ref : m_listeners)
         {
         ICallback listener = ref.get();
         if (listener == null)
            m_listeners.remove(ref);
         else
            {
            try
               {
               listener.reportError(errorMessage);
               }
            catch (Exception e)
               {
               ms_logger.error("Caught error distributing asset change event.", e);
               }
            }
         }
      }

   public void sendError(Throwable error)
      {
      if (error == null)
         return;
      for (WeakReference<ICallback<T>> ref : m_listeners)
         {
         ICallback listener = ref.get();
         if (listener == null)
            m_listeners.remove(ref);
         else
            {
            try
               {
               listener.reportError(error);
               }
            catch (Exception e)
               {
               ms_logger.error("Caught error distributing asset change event.", e);
               }
            }
         }
      }

   /**
    * Copy-on-write list: each loop iterates a snapshot, so the remove calls inside the loops do
    * not affect the current pass.
    */
   private CopyOnWriteArrayList<WeakReference<ICallback<T>>> m_listeners = new CopyOnWriteArrayList<>();
   private static final Logger                                              ms_logger  = LoggerFactory.getLogger(MessageConnection.class);
   }
