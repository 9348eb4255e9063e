/*
 * Base for managed provider services: the provider calls installed and uninstalled, which record
 * or clear the provider and move the state to INSTALLED or COMPLETE. State changes are funnelled
 * onto the single service orchestration thread, so state updates and listener notifications run in
 * order on that one thread. Listeners are held by weak reference, and entries whose listener has
 * been collected are pruned whenever the list is walked.
 */
package com.belbeno.service.common;

import com.belbeno.service.api.IProvider;
import com.belbeno.service.api.IProviderService;
import com.belbeno.service.api.IStateListener;
import com.belbeno.service.common.api.IManagedProviderService;
import com.belbeno.service.common.concurrent.ServiceOrchestrationThread;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractProviderService implements IManagedProviderService
   {

   @Override
   public void installed(IProvider provider)
      {
      // Stored before the state change is requested. When the caller is not on the orchestration
      // thread, the INSTALLED transition is queued, so for a while getProvider returns the
      // provider while getState still reports the previous state.
      m_provider = provider;
      LOGGER.info("Service {} INSTALLED on Provider: {}", getClass().getSimpleName(), provider.getID());
      setState(IProviderService.State.INSTALLED);
      }

   @Override
   public void uninstalled(IProvider provider)
      {
      // Cleared at once while the COMPLETE transition may still be queued; the log line below uses
      // the parameter, not the field.
      m_provider = null;
      LOGGER.info("Service {} UNINSTALLED from Provider: {}", getClass().getSimpleName(), provider.getID());
      setState(IProviderService.State.COMPLETE);
      }

   public void addStateListener(IStateListener listener)
      {
      // Scans for an equal live listener so duplicates are not added. CopyOnWriteArrayList
      // iterates a snapshot, so removing cleared references inside the loop does not throw
      // ConcurrentModificationException.
      boolean found = false;
      for (WeakReference<IStateListener> ref : m_stateListeners)
         {
         IStateListener compare = ref.get();
         if (compare == null)
            m_stateListeners.remove(ref);
         else if (compare.equals(listener))
            found = true;
         }

      // Only a weak reference is kept, so a listener with no other strong reference may be
      // collected and silently stop receiving events.
      if (!found)
         m_stateListeners.add(new WeakReference(listener));
      }

   public void removeStateListener(IStateListener listener)
      {
      for (WeakReference<IStateListener> ref : m_stateListeners)
         {
         IStateListener compare = ref.get();
         // Removes every entry equal to the listener, plus any entry whose referent has been
         // collected.
         if (compare == null || compare.equals(listener))
            m_stateListeners.remove(ref);
         }
      }

   public IProviderService.State getState()
      {
      return m_serviceState;
      }

   public IProvider getProvider()
      {
      return m_provider;
      }

   /**
    * Changes the service state on the service orchestration thread, re-dispatching the call there if needed.
    */
   protected void setState(final IProviderService.State newState)
      {
      // A call from another thread is re-posted and returns at once, so the caller cannot assume
      // the state has changed when setState returns.
      if (!ServiceOrchestrationThread.isServiceOrchestrationThread())
         {
         ServiceOrchestrationThread.invokeLater(new Runnable()
         {
          @Override
          public void run()
          {
          setState(newState);
          }
         });
         return;
         }
      // Setting the current state again fires nothing; for example, INSTALLED to INSTALLED is a
      // no-op.
      if (m_serviceState != newState)
         {
         LOGGER.debug("{} State Change. {} -> {}", getClass().getSimpleName(), m_serviceState, newState);
         m_serviceState = newState;
         fireStateChanged();
         }
      }

   private void fireStateChanged()
      {
      for (WeakReference<IStateListener> ref : m_stateListeners)
         {
         IStateListener listener = ref.get();
         if (listener == null)
            m_stateListeners.remove(ref);
         else
            {
            try
               {
               // An exception from one listener is logged and does not stop delivery to the rest.
               listener.stateChanged(this);
               }
            catch (Exception e)
               {
               LOGGER.error("Caught error distributing asset change event.", e);
               }
            }
         }
      }

   /**
    * Starts as CREATED until installed moves it on.
    */
   private IProviderService.State m_serviceState = IProviderService.State.CREATED;
   private IProvider              m_provider;
   private final CopyOnWriteArrayList<WeakReference<IStateListener>>        m_stateListeners = new CopyOnWriteArrayList<>();
   private static final Logger                                              LOGGER           = LoggerFactory.getLogger(AbstractProviderService.class);
   }
