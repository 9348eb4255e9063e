/*
 * Tracks every provider by its ID in a concurrent map and fills that map on the orchestration
 * thread: the constructor queues init, which adds the local provider, picks one datasource, adds
 * each provider it reports (marking live ones online), and then installs each service factory's
 * service on the local provider. Later datasource events (discovered, removed, online, offline)
 * are also handed to ServiceOrchestrationThread.invokeLater, while installService and
 * uninstallService run on the caller's thread. The registry listens to each provider's service
 * events and passes them on to its own service listeners, and it tells registry listeners when a
 * provider is added or removed.
 */
package com.belbeno.service.common.registry;

import com.belbeno.service.api.IProvider;
import com.belbeno.service.api.IProviderID;
import com.belbeno.service.api.IProviderPropertyFactory;
import com.belbeno.service.api.IProviderRegistry;
import com.belbeno.service.api.IProviderRegistryListener;
import com.belbeno.service.api.IProviderService;
import com.belbeno.service.api.IServiceAvailabilityListener;
import com.belbeno.service.api.SPILookup;
import com.belbeno.service.api.registry.IProviderDataSource;
import com.belbeno.service.api.registry.IProviderDatasourceListener;
import com.belbeno.service.common.api.IManagedProviderService;
import com.belbeno.service.common.api.IServiceFactory;
import com.belbeno.service.common.concurrent.ServiceOrchestrationThread;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used to track all Providers in the system.
 *
 * A provider represents a unique system that has installed services.
 *
 * The Registry keeps track of all Providers and provides a unique
 * handle to manage them.
 *
 * Providers can be local or remote.
 *
 * The registry provides a unified view of services, their state and location
 * (which provider hosts them and how to get to them)
 */
public class ProviderRegistry implements IProviderRegistry, IServiceAvailabilityListener,IProviderDatasourceListener{

    /**
     * The unique id for the local provider.
     */
    private static final IProviderID ms_localProviderID = new IProviderID(){

        // The local provider is stored and looked up under this one shared instance, so
        // getLocalProvider depends on passing this same object as the key.
        @Override
        public String getName()
        {
            return "LOCAL";
        }
    };

    /**
     * ConcurrentHashMap lets lookups on other threads iterate while the orchestration thread
     * changes the map, and it rejects null keys, so getProvider(null) throws NullPointerException.
     */
    private final Map<IProviderID,Provider> m_providers = new ConcurrentHashMap<IProviderID, Provider>();
    /**
     * Copy-on-write lists give each fire loop a snapshot, so a listener that adds or removes
     * listeners during delivery changes neither the current loop nor causes
     * ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<IProviderRegistryListener> m_listeners = new CopyOnWriteArrayList<IProviderRegistryListener>();
    private final CopyOnWriteArrayList<IServiceAvailabilityListener> m_serviceListeners = new CopyOnWriteArrayList<IServiceAvailabilityListener>();
    private static final Logger LOGGER = LoggerFactory.getLogger(ProviderRegistry.class);

    /**
     * Schedules initialization on the orchestration thread.
     */
    public ProviderRegistry()
    {
        // Because init runs in a later task, the map can still be empty right after construction,
        // and getLocalProvider returns null until that task has run.
        ServiceOrchestrationThread.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                init();
            }
        });
    }

    /**
     * Every provider is asked, whatever its state; providers that return null for the class are
     * skipped, so the result is an empty list when none has the service.
     */
    public <T extends IProviderService> List<T> getServices(final Class<T> serviceClass)
    {
        List<T> services = new ArrayList<T>();
        for(IProvider provider : m_providers.values())
        {
            T service = provider.getService(serviceClass);
            if(null != service)
            {
                services.add(service);
            }
        }
        return services;
    }

    @Override
    public IProvider getProvider(final IProviderID providerID)
    {
        return m_providers.get(providerID);
    }

    @Override
    public IProvider getLocalProvider()
    {
        return getProvider(ms_localProviderID);
    }

    @Override
    public List<IProvider> getAllProviders()
    {
        // Copies the values so callers get a list they can change without touching the registry's
        // map.
        ArrayList<IProvider> rval = new ArrayList<IProvider>();
        rval.addAll(m_providers.values());
        return rval;
    }

    /**
     * Each provider is asked for a property of the argument's runtime class and compared with
     * equals; the first match in map iteration order wins, and a null argument throws
     * NullPointerException.
     */
    public <PP> IProvider getProvider(final PP providerProperty)
    {
        for(IProvider provider : getAllProviders())
        {
            if(providerProperty.equals(provider.getProperty(providerProperty.getClass()))){
                return provider;
            }
        }
        return null;
    }

    /**
     * Unlike getProvider, a matching provider without the service does not end the search; the
     * loop goes on to the next provider whose property matches.
     */
    public <T extends IProviderService,V> T getService(final Class<T> serviceClass, final V providerProperty)
    {
        for(IProvider provider : getAllProviders())
        {
            if(providerProperty.equals(provider.getProperty(providerProperty.getClass())))
            {
                T service = provider.getService(serviceClass);
                if(null != service)
                {
                    return service;
                }
            }
        }
        return null;
    }

    @Override
    public void addListener(final IProviderRegistryListener listener)
    {
        m_listeners.addIfAbsent(listener);
    }

    public void removeListener(final IProviderRegistryListener listener)
    {
        m_listeners.remove(listener);
    }

    public void addServiceListener(final IServiceAvailabilityListener listener)
    {
        m_serviceListeners.addIfAbsent(listener);
    }

    public void removeServiceListener(final IServiceAvailabilityListener listener)
    {
        m_serviceListeners.remove(listener);
    }

    /**
     * Returns before the provider is added; the queued task adds it as a non-local provider.
     */
    public void providerDiscovered(final IProviderID discovered)
    {
        ServiceOrchestrationThread.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                LOGGER.debug("Provider {} discovered.",discovered);
                addProvider(discovered,false);
            }
        });

    }

    public void providerRemoved(final IProviderID removed)
    {
        ServiceOrchestrationThread.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                LOGGER.debug("Provider {} has been removed.  Cleaning up.",removed);
                removeProvider(removed);
            }
        });
    }

    /**
     * The provider is looked up when the task runs, so if it is not in the map by then only an
     * error is logged and the ONLINE state is not kept for later.
     */
    public void providerOnline(final IProviderID onlineProviderID)
    {
        ServiceOrchestrationThread.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                Provider onlineProvider = m_providers.get(onlineProviderID);
                if(null != onlineProvider)
                {
                    onlineProvider.setState(IProvider.State.ONLINE);
                }
                else
                {
                    LOGGER.error("Attempted to set provider {} ONLINE but it did not exist in the registry.",onlineProviderID);
                }
            }
        });
    }

    public void providerOffline(final IProviderID offlineProviderID)
    {
        ServiceOrchestrationThread.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                Provider offlineProvider = m_providers.get(offlineProviderID);
                if(null != offlineProvider)
                {
                    offlineProvider.setState(IProvider.State.OFFLINE);
                }
                else
                {
                    LOGGER.error("Attempted to set provider {} offline but it did not exist in the registry.",offlineProviderID);
                }
            }
        });
    }

    /**
     * The cast requires a Provider created by this registry; any other IProvider implementation
     * throws ClassCastException.
     */
    public void installService(final IProvider provider, IManagedProviderService serviceToInstall)
    {
        //Notice no orchestration thread: the service is installed directly.
        ((Provider) provider).installService(serviceToInstall);
    }

    public void uninstallService(final IProvider provider, IManagedProviderService serviceToUninstall)
    {
      //Notice no orchestration thread: the service is uninstalled directly.
      ((Provider) provider).uninstallService(serviceToUninstall);
    }

    /**
     * The registry subscribes to each provider in addProvider, so a provider's service events
     * arrive here and are forwarded to the service listeners.
     */
    @Override
    public void serviceInstalled(IProvider provider, IProviderService svc)
    {
       fireServiceInstalled(provider,svc);
    }

    @Override
    public void serviceUninstalled(IProvider provider, IProviderService svc)
    {
        fireServiceUninstalled(provider,svc);
    }

    /**
     * Every caller runs inside an invokeLater task, so the check and the later put are not raced
     * by another add; a duplicate ID is only warned about and ignored.
     */
    private void addProvider(final IProviderID providerID, final boolean local)
    {
        if(null != m_providers.get(providerID))
        {
            LOGGER.warn("Was told to add provider {} but it already existed.   Ignoring.",providerID);
            return;
        }
        Provider provider = new Provider(providerID,local);

        //Add the properties supplied by every property factory.
        for(IProviderPropertyFactory providerPropertyFactory : SPILookup.getServices(IProviderPropertyFactory.class))
        {
            // Properties are attached before the provider enters the map, so lookups and the
            // providerAdded listeners never see it without them.
            provider.addProperties(providerPropertyFactory.getProperties(provider));
        }

        m_providers.put(providerID,provider);
        provider.addServiceAvailabilityListener(this);
        fireProviderAdded(provider);
    }

    private void removeProvider(final IProviderID providerID)
    {
        Provider provider = m_providers.get(providerID);
        if(null == provider)
        {
            LOGGER.warn("Out of sync with datasource.  Provider {} was already removed.",providerID);
        }
        else
        {
            // Shutdown runs while the registry is still subscribed, so any service events the
            // provider raises during shutdown are still forwarded before the listener is detached.
            provider.shutdown();
            provider.removeServiceAvailabilityListener(this);
            m_providers.remove(providerID);
            fireProviderRemoved(provider);
        }
    }

    private void init()
    {
        // The local provider is added first so that getLocalProvider returns it when the local
        // services are installed at the end of init.
        addProvider(ms_localProviderID, true);

        //The first datasource found is used unless a later one is of type NX_PRIMARY.
        IProviderDataSource dataSource = null;
        // Example: for candidates A (other type), B (NX_PRIMARY), C (NX_PRIMARY), A is taken
        // first, B replaces it and C replaces B, so the last NX_PRIMARY wins and otherwise the
        // first candidate is kept.
        for(IProviderDataSource candidate : SPILookup.getServices(IProviderDataSource.class))
        {
            if(null != dataSource && candidate.getType() != IProviderDataSource.Type.NX_PRIMARY)
            {
                continue;
            }
            dataSource = candidate;
        }

        if(null == dataSource)
        {
            LOGGER.error("Could not find provider registry datasource.");
        }
        else{
            // Subscribing before reading the provider list means a provider reported in between
            // can arrive twice; addProvider's duplicate check turns the second add into a warning.
            dataSource.addDatasourceListener(this);
            for(Map.Entry<IProviderID,Boolean> entry : dataSource.getAllProviders().entrySet())
            {
                IProviderID providerID = entry.getKey();
                addProvider(providerID,false);
                // The Boolean is unboxed, so a null value throws NullPointerException;
                // providerOnline queues its own task rather than setting the state inline.
                if(entry.getValue())
                {
                    providerOnline(providerID);
                }
            }
        }

        //Install the local services.
        for(IServiceFactory serviceFactory : SPILookup.getServices(IServiceFactory.class))
        {
            // A null result means the factory chose to provide nothing; it is logged and skipped.
            IManagedProviderService managedProviderService = serviceFactory.createService();
            if(null != managedProviderService)
            {
                LOGGER.debug("Service Factory {} was used to create service instance {} for local installation",serviceFactory.getClass().getSimpleName(),managedProviderService);
                // Installed directly on the orchestration thread, which calls the local Provider's
                // installService.
                installService(getLocalProvider(),managedProviderService);
            }
            else
            {
                LOGGER.debug("Service Factory {} was discovered but did not create/return a service instance.  Nothing installed.",serviceFactory.getClass().getSimpleName());
            }
        }
    }

    /**
     * Each listener call is wrapped separately, so one failing listener is logged and the
     * remaining listeners still receive the event.
     */
    private void fireProviderAdded(final IProvider provider)
    {
        for(IProviderRegistryListener listener : m_listeners)
        {
            try
            {
                listener.providerAdded(provider);
            }
            catch(RuntimeException e)
            {
                LOGGER.error("Listener: {} threw exception while adding a provider.",listener,e);
            }
        }
    }

    private void fireProviderRemoved(final IProvider provider)
    {
        for(IProviderRegistryListener listener : m_listeners)
        {
            try
            {
                listener.providerRemoved(provider);
            }
            catch(Exception e)
            {
                LOGGER.error("Listener: {} threw exception while removing a provider.",listener,e);
            }
        }
    }

    private void fireServiceInstalled(final IProvider provider, final IProviderService service)
    {
        for(IServiceAvailabilityListener listener : m_serviceListeners)
        {
            try
            {
                listener.serviceInstalled(provider,service);
            }
            catch(Exception e)
            {
                LOGGER.error("Listener: {} threw exception while installing a service.",listener,e);
            }
        }
    }

    private void fireServiceUninstalled(final IProvider provider, final IProviderService service)
    {
        for(IServiceAvailabilityListener listener : m_serviceListeners)
        {
            try
            {
                listener.serviceUninstalled(provider,service);
            }
            catch(Exception e)
            {
                LOGGER.error("Listener: {} threw exception during event delivery.",listener,e);
            }
        }
    }
}
