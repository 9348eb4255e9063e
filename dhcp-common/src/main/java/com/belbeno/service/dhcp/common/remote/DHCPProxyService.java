package com.belbeno.service.dhcp.common.remote;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.belbeno.service.api.IProvider;
import com.belbeno.service.api.IProviderService;
import com.belbeno.service.common.api.IProxyService;
import com.belbeno.service.common.api.PxyMessageConnection;
import com.belbeno.service.common.remote.msg.IPxyConnectionListener;
import com.belbeno.service.dhcp.DHCPConfiguration;
import com.belbeno.service.dhcp.api.IDHCPService;
import com.belbeno.service.dhcp.common.AbstractDHCPService;
import com.belbeno.service.dhcp.common.DiscoveredAssetDTO;
import com.belbeno.service.dhcp.common.impl.DHCPConfigureResult;
import com.belbeno.service.dhcp.common.impl.DHCPEventSourceKey;
import com.belbeno.service.dhcp.common.remote.msg.DHCPServiceMessage;
import com.belbeno.service.event.Event;
import com.belbeno.service.event.api.IEventListener;

import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The DHCPProxyService forwards configuration requests as DHCPServiceMessages to the remote DHCPServiceRemoter
 * and dispatches the results and events it receives back to the registered listeners.
 */
public class DHCPProxyService extends AbstractDHCPService implements IDHCPService, IProxyService, IPxyConnectionListener {

    /**
     * Used both to send requests and, because the constructor registers this object as a listener,
     * to receive replies and state changes.
     */
    private PxyMessageConnection m_messageConnection;

    /**
     * Creates a ProxyService instance
     *
     * @param messageConnection The MessageConnection that will be used to communicate with the remote ServiceRemoter
     */
    public DHCPProxyService(PxyMessageConnection messageConnection) {
        this.m_messageConnection = messageConnection;
        // Registering here means messageReceived and connectionStateChanged start receiving calls
        // as soon as the object exists.
        m_messageConnection.addMessageListener(this);
    }

    @Override
    public void installed(IProvider provider) {
        super.installed(provider);
    }

    /**
     * Mirrors the connection state onto the service state. A state other than ONLINE, FADED or
     * OFFLINE leaves the service state unchanged.
     */
    public void connectionStateChanged(PxyMessageConnection.State newState) {

        if (newState == PxyMessageConnection.State.ONLINE) {
            ms_logger.debug("Message connection for service: {} is now online", this.getClass().getSimpleName());
            this.setState(IProviderService.State.ONLINE);
        } else if (newState == PxyMessageConnection.State.FADED) {
            ms_logger.debug("Message connection for service: {} is now faded", this.getClass().getSimpleName());
            this.setState(IProviderService.State.FADED);
        } else if (newState == PxyMessageConnection.State.OFFLINE) {
            ms_logger.debug("Message connection for service: {} is now offline", this.getClass().getSimpleName());
            this.setState(IProviderService.State.OFFLINE);
        }
    }

    @Override
    protected void testDirWatcherConfig(DHCPConfiguration dhcpConfiguration) {
        sendTestMessage(dhcpConfiguration);
    }

    @Override
    protected void testPortWatcherConfig(DHCPConfiguration dhcpConfiguration) {
        sendTestMessage(dhcpConfiguration);
    }

    private void sendTestMessage(DHCPConfiguration dhcpConfiguration) {
        // The configuration is serialized twice: once on its own, then again as a string field
        // inside the message envelope.
        m_messageConnection.sendMessage(gson.toJson(new DHCPServiceMessage(DHCPServiceMessage.TYPE.CONFIGURE_TEST, gson.toJson(dhcpConfiguration))));
    }

    /**
     * The request is sent and the source key stored before the listener is registered. If a
     * listener already exists for this ID, addEventListener logs an error and keeps the old one,
     * but the message and key remain.
     */
    public void startConfiguration(DHCPConfiguration dhcpConfiguration, IEventListener listener) {
        m_messageConnection.sendMessage(gson.toJson(new DHCPServiceMessage(DHCPServiceMessage.TYPE.CONFIGURE, gson.toJson(dhcpConfiguration))));
        m_sourceKeys.put(dhcpConfiguration.getID(), new DHCPEventSourceKey(dhcpConfiguration));
        addEventListener(dhcpConfiguration, listener);
    }

    public void validateConfig(DHCPConfiguration dhcpConfiguration) {
        m_messageConnection.sendMessage(gson.toJson(new DHCPServiceMessage(DHCPServiceMessage.TYPE.VALIDATE, gson.toJson(dhcpConfiguration))));
    }

    public void messageReceived(String message) {

        // The envelope is parsed first, then its inner message string is parsed according to the
        // type. Types other than CONFIGURE_RESULT and CANONICAL_VALUE are ignored.
        DHCPServiceMessage unwrappedMessage = gson.fromJson(message, DHCPServiceMessage.class);
        switch (unwrappedMessage.getType()) {

            case CONFIGURE_RESULT:
                postConfigurationResult(gson.fromJson(unwrappedMessage.getMessage(), DHCPConfigureResult.class));
                break;
            case CANONICAL_VALUE:
                // A TypeToken keeps the generic parameter, so Gson builds DiscoveredAssetDTO
                // payloads rather than generic maps.
                Type eventType = new TypeToken<Event<DiscoveredAssetDTO>>() {
                }.getType();
                Event event = gson.fromJson(unwrappedMessage.getMessage(), eventType);
                if (event == null) {
                    ms_logger.warn("Received a null event");
                    break;
                }
                fireEvent(event);
                break;
        }
    }

    @Override
    public void stop() {
        // The stored statuses and listeners are cleared as the remote service clears its own.
        super.stop();
        // Both maps are cleared inside one lock, so no listener can be half-registered between
        // them.
        synchronized (m_sourceToListener) {
            m_sourceToListener.clear();
            m_listenerToSource.clear();
        }
        // STOP_ALL carries an empty body, and it is sent only after the local state has been
        // cleared.
        m_messageConnection.sendMessage(gson.toJson(new DHCPServiceMessage(DHCPServiceMessage.TYPE.STOP_ALL, "")));
    }

    public void stopConfiguration(UUID uuid) {
        // The remote side receives the configuration ID as plain text, not JSON.
        m_messageConnection.sendMessage(gson.toJson(new DHCPServiceMessage(DHCPServiceMessage.TYPE.STOP, uuid.toString())));
        // The remote service drops the stopped source's status and listener, and so does the proxy.
        DHCPEventSourceKey key = m_sourceKeys.remove(uuid);
        if (key != null) {
            // Runs only when the ID had been started through startConfiguration, since that is
            // where the key is stored.
            datasourceRemoved(key);
        }
        synchronized (m_sourceToListener) {
            IEventListener listener = m_sourceToListener.remove(uuid);
            Set<UUID> configs = listener == null ? null : m_listenerToSource.get(listener);
            // The listener's reverse entry is dropped once it has no configurations left. For
            // example, a listener on {A,B} keeps {B} after A stops and is removed entirely after B
            // stops.
            if (configs != null && configs.remove(uuid) && configs.isEmpty()) {
                m_listenerToSource.remove(listener);
            }
        }
    }

    /**
     * Registers a listener with this configuration. Currently we only allow
     * one event listener to be registered with a configuration. The event
     * listener will only receive events created by the specified configuration.
     *
     * @param config the configuration that uniquely identifies the event generator
     * @param listener the object that is to be informed on events created by the
     * specified generator
     */
    private void addEventListener(DHCPConfiguration config, IEventListener listener) {
        // m_sourceToListener is the lock that guards both maps, so every compound update to them
        // synchronizes on it.
        synchronized (m_sourceToListener) {
            IEventListener existing = m_sourceToListener.get(config.getID());
            if (existing != null) {
                ms_logger.error("Currently, only one listener can listen to events by configuration.  Config: {} ExistingListener: {}, New Listener: {}", new Object[]{config, existing, listener});
                return;
            }
            m_sourceToListener.put(config.getID(), listener);
            Set<UUID> configs = m_listenerToSource.get(listener);
            if (configs == null) {
                // A listener's ID set is created the first time it registers, and it collects
                // every configuration ID attached to that listener.
                configs = new HashSet<>();
                m_listenerToSource.put(listener, configs);
            }
            configs.add(config.getID());
        }
    }

    public void removeEventListener(IEventListener listener) {
        synchronized (m_sourceToListener) {
            // Walks every configuration entry, because one listener can be attached to several
            // IDs. Removal goes through the iterator so the map is not changed in the middle of
            // the loop.
            Iterator<Map.Entry<UUID, IEventListener>> iter = m_sourceToListener.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<UUID, IEventListener> entry = iter.next();
                if (entry.getValue().equals(listener)) {
                    ms_logger.debug("Removing Listener: {} for Event Source: {}", listener, entry.getKey());
                    iter.remove();
                }
            }
            m_listenerToSource.remove(listener);
        }
    }

    /**
     * Fires an event to the listener registered for its event source.
     *
     * @param event the event to distribute
     */
    private void fireEvent(Event event) {
        // The listener is looked up by the event source's ID. When none is registered, calling it
        // throws a NullPointerException, which the catch below logs as an error.
        UUID eventSourceID = event.getEventSourceID().getEventID();
        IEventListener listener = m_sourceToListener.get(eventSourceID);
        try {
            if (ms_logger.isTraceEnabled()) {
                ms_logger.trace("Fire to: {} the event: {}", listener, event);
            }
            // Any exception from the listener is caught, so a failing listener does not stop
            // message handling.
            listener.eventOccured(event);
        } catch (Exception e) {
            ms_logger.error("Caught error distributing event.", e);
        }
    }

    /**
     * Maps each configuration ID to its one listener, and serves as the lock for both listener
     * maps.
     */
    private final ConcurrentHashMap<UUID, IEventListener> m_sourceToListener = new ConcurrentHashMap<>();
    /**
     * Reverse index from each listener to the configuration IDs it listens to, which lets
     * stopConfiguration drop empty entries.
     */
    private final ConcurrentHashMap<IEventListener, Set<UUID>> m_listenerToSource = new ConcurrentHashMap<>();
    /**
     * Holds event source keys from startConfiguration until stopConfiguration removes them.
     */
    private final ConcurrentHashMap<UUID, DHCPEventSourceKey> m_sourceKeys = new ConcurrentHashMap<>();

    /**
     * One Gson instance is shared by every proxy for all serialization.
     */
    private static final Gson gson = new GsonBuilder().create();
    private static final Logger ms_logger = LoggerFactory.getLogger(DHCPProxyService.class);
}
