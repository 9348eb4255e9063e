/*
 * Holds one provider: its identity, its local flag, a class-keyed property map, its installed
 * managed services and its state. The package-private installService, uninstallService, setState
 * and shutdown change that state; the service methods call installed or uninstalled on the service
 * and then notify service availability listeners, and setState notifies state listeners. Every
 * listener exception is caught and logged. Listeners are strongly held in copy-on-write lists and
 * deduplicated by equals.
 */
package com.belbeno.service.common.registry;

import com.google.common.collect.ClassToInstanceMap;
import com.google.common.collect.MutableClassToInstanceMap;
import com.belbeno.service.api.IProvider;
import com.belbeno.service.api.IProviderID;
import com.belbeno.service.api.IProviderService;
import com.belbeno.service.api.IServiceAvailabilityListener;
import com.belbeno.service.api.IStateListener;
import com.belbeno.service.common.api.IManagedProviderService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provider instances manage the life-cycle of {@link IManagedProviderService} instances.
 */
public class Provider implements IProvider
   {

   public Provider(IProviderID providerID, boolean isLocal)
      {
      m_id = providerID;
      m_isLocal = isLocal;
      }

   @Override
   public IProviderID getID()
      {
      return m_id;
      }

   @Override
   public String getName()
      {
      return m_id.getName();
      }

   @Override
   public boolean isLocal()
      {
      return m_isLocal;
      }

   @SuppressWarnings("unchecked")
   @Override
   public <T extends IProviderService> T getService(Class<T> serviceClass)
      {
      // Returns the first installed service that is an instance of the class, in install order.
      // Asking for a supertype shared by two services yields the earlier one, and no match gives
      // null.
      for (IManagedProviderService service : m_services)
         if (serviceClass.isInstance(service))
            return (T) service;
      return null;
      }

   @Override
   public List<IProviderService> getServices()
      {
      // Returns a new list, so a caller changing it does not affect the installed services.
      ArrayList<IProviderService> rval = new ArrayList<IProviderService>();
      rval.addAll(m_services);
      return rval;
      }

   @Override
   public <T> T getProperty(Class<T> propertyClass)
      {
      // Lookup uses the exact class key of the ClassToInstanceMap, so a property stored under a
      // subclass is not found by its superclass; an absent key gives null.
      return m_properties.getInstance(propertyClass);
      }

   public void addProperties(ClassToInstanceMap<Object> properties)
      {
      // putAll replaces any instance already stored under the same class key.
      m_properties.putAll(properties);
      }

   public void addServiceAvailabilityListener(IServiceAvailabilityListener serviceAvailabilityListener)
      {
      m_serviceAvailabilityListeners.addIfAbsent(serviceAvailabilityListener);
      }

   public void removeServiceAvailabilityListener(IServiceAvailabilityListener serviceAvailabilityListener)
      {
      m_serviceAvailabilityListeners.remove(serviceAvailabilityListener);
      }

   @Override
   public void addStateListener(IStateListener<IProvider> providerStateListener)
      {
      m_stateListeners.addIfAbsent(providerStateListener);
      }

   public void removeStateListener(IStateListener<IProvider> providerStateListener)
      {
      m_stateListeners.remove(providerStateListener);
      }

   @Override
   public State getState()
      {
      return m_state;
      }

   /*
    * SERVICE MANAGEMENT
    */
   boolean installService(IManagedProviderService service)
      {
      // Duplicates are detected by equals; a repeat install logs a warning and returns false
      // without calling installed again.
      for (IManagedProviderService managed : m_services)
         if (managed.equals(service))
            {
            LOGGER.warn("Attempted to install the same service {} twice.  Ignoring.", service);
            return false;
            }
      // installed runs before the service joins the list, so getService cannot find it until the
      // service's own install handling returns; listeners are told only after both steps.
      service.installed(this);
      m_services.add(service);

      LOGGER.debug("[{}] Service {} installed.", m_id, service);
      for (IServiceAvailabilityListener providerListener : m_serviceAvailabilityListeners)
         try
            {
            providerListener.serviceInstalled(this, service);
            }
         catch (Exception e)
            {
            LOGGER.error("Exception distributing service installed event to listeners.", e);
            }
      return true;
      }

   boolean uninstallService(IManagedProviderService service)
      {
      IManagedProviderService removed = null;
      // Only the first equal entry is uninstalled; the loop stops there.
      for (Iterator<IManagedProviderService> iter = m_services.iterator(); iter.hasNext();)
         {
         IManagedProviderService managed = iter.next();
         if (managed.equals(service))
            {
            managed.uninstalled(this);
            LOGGER.debug("[{}] Service {} uninstalled.", m_id, service);
            removed = managed;
            break;
            }
         }
      if (removed != null)
         {
         // Removal comes after uninstalled has been called, so the service is still listed while
         // it handles the call. Listeners then receive the instance that was actually held, which
         // may be a different object that is equal to the argument.
         m_services.remove(removed);
         for (IServiceAvailabilityListener serviceListener : m_serviceAvailabilityListeners)
            try
               {
               serviceListener.serviceUninstalled(this, removed);
               }
            catch (Exception e)
               {
               LOGGER.error("Exception distributing service installed event to listeners.", e);
               }
         return true;
         }
      // false means no equal service was installed, and no listener is notified.
      return false;
      }

   void setState(IProvider.State newState)
      {
      // A same-state call fires nothing. Listeners receive this provider and read the new state
      // through getState.
      if (newState != m_state)
         {
         m_state = newState;
         LOGGER.info("Provider {} changed state to {}", getID(), m_state);
         for (IStateListener<IProvider> listener : m_stateListeners)
            try
               {
               listener.stateChanged(this);
               }
            catch (Exception e)
               {
               LOGGER.error("Exception distributing provider state change event to listeners.", e);
               }
         }
      }

   void shutdown()
      {
      // Goes OFFLINE before services are removed, so state listeners hear of it while services are
      // still installed.
      setState(IProvider.State.OFFLINE);
      ArrayList<IManagedProviderService> servicesToShutdown = new ArrayList<IManagedProviderService>();
      // Iterates a copy because uninstallService removes entries from m_services.
      servicesToShutdown.addAll(m_services);
      for (IManagedProviderService service : servicesToShutdown)
         uninstallService(service);
      // Listeners are cleared last, so they still receive the uninstall events above.
      m_serviceAvailabilityListeners.clear();
      m_stateListeners.clear();
      }

   private final IProviderID                                                 m_id;
   /**
    * Has no initializer, so getState returns null until setState is first called.
    */
   private IProvider.State                                                   m_state;
   private final boolean                                                     m_isLocal;
   private final ClassToInstanceMap<Object>                                  m_properties                 = MutableClassToInstanceMap.create();
   private final CopyOnWriteArrayList<IManagedProviderService>               m_services                   = new CopyOnWriteArrayList<IManagedProviderService>();
   private final CopyOnWriteArrayList<IServiceAvailabilityListener>          m_serviceAvailabilityListeners = new CopyOnWriteArrayList<IServiceAvailabilityListener>();
   private final CopyOnWriteArrayList<IStateListener<IProvider>>             m_stateListeners           = new CopyOnWriteArrayList<>();
   private static final Logger                                               LOGGER                     = LoggerFactory.getLogger(Provider.class);
   }
