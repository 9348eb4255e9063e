package com.belbeno.service.common.remote;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.belbeno.service.api.IProvider;
import com.belbeno.service.api.IProviderID;
import com.belbeno.service.api.IProviderRegistry;
import com.belbeno.service.api.IProviderRegistryListener;
import com.belbeno.service.api.SPILookup;
import com.belbeno.service.api.remote.ICommunicationHandler;
import com.belbeno.service.api.remote.IProviderMessageConnection;
import com.belbeno.service.api.remote.IProviderMessageListener;
import com.belbeno.service.common.concurrent.ServiceOrchestrationThread;
import com.belbeno.service.common.remote.msg.PxyConnect;
import com.belbeno.service.common.remote.msg.PxyConnectResponse;
import com.belbeno.service.common.remote.msg.PxyMessage;
import com.belbeno.service.common.remote.msg.PxyServiceMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class sets up service proxies as new providers join the service cloud.  It only starts handling
 * providers once an {@link com.belbeno.service.api.remote.IProviderMessageConnection} has been set.
 * <p>
 * New and existing providers are gleaned from the provider registry, and an {@link EndpointConnection} is
 * created for each remote one.  Setting the connection and processing received messages are switched onto the
 * Service Orchestration event thread, freeing up the thread that delivered them.
 */
public class ServiceEndpointManager implements ICommunicationHandler, IProviderRegistryListener,
        IProviderMessageListener {

    /**
     * Null until SetMessageConnection runs on the event thread. EndpointConnections, the only
     * callers of sendMessage, are created only after it is set, because both listeners are
     * registered afterwards.
     */
    private IProviderMessageConnection m_messageConnection;
    private final IProviderRegistry m_providerRegistry = SPILookup.getService(IProviderRegistry.class);
    /**
     * Keyed by provider ID. Entries are never removed, so a provider that returns keeps its
     * EndpointConnection and its reset detection.
     */
    private final Map<IProviderID, EndpointConnection> m_endpoints = new HashMap<>();
    private static final Gson ms_gson = new GsonBuilder().create();
    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceEndpointManager.class);


    public void setMessageConnection(IProviderMessageConnection messageConnection) {
        // Checked on the caller's thread, so a null fails where it is passed rather than later on
        // the event thread.
        Objects.requireNonNull(messageConnection, "A null message connection is invalid.");
        // Invoke this on the main event thread.
        ServiceOrchestrationThread.invokeLater(new SetMessageConnection(messageConnection));
    }

    @Override
    public void providerAdded(IProvider provider) {
        handleNewProvider(provider);
    }

    @Override
    public void providerRemoved(IProvider provider) {
        // Ignored; the endpoint connection reacts to the provider's state changes.
    }

    @Override
    public void messageReceived(IProviderID from, Object message) {
        // Messages must be Strings, or the cast throws ClassCastException. The envelope is parsed
        // on the delivering thread and the payload on the event thread.
        String stringMessage = (String) message;
        // The guard skips the masking work when trace logging is off.
        if(LOGGER.isTraceEnabled()) {
            LOGGER.trace("Received from {}, message: {}", from.getName(), stripPasswordFromMessage(stringMessage));
        }
        PxyMessage pxyMessage = ms_gson.fromJson(stringMessage, PxyMessage.class);
        ServiceOrchestrationThread.invokeLater(new ProcessMessageReceived(from, pxyMessage));
    }


    /**
     * Synchronized so concurrent senders reach the message connection one at a time.
     */
    synchronized void sendMessage(IProviderID destination, String message) {
        if(LOGGER.isTraceEnabled()) {
            LOGGER.trace("Sending to: {}, message: {}", destination, stripPasswordFromMessage(message));
        }
        m_messageConnection.sendMessage(destination, message);
    }


    /**
     * Creates and initializes an endpoint connection for newProvider, which advertises the local services to
     * it.  Nothing is done if newProvider is local or already has an endpoint connection.
     *
     * @param newProvider The provider found on the available message bus.
     */
    private void handleNewProvider(IProvider newProvider) {
        LOGGER.info("New Provider {} discovered.", newProvider.getID());
        if(newProvider.isLocal()) {
            LOGGER.debug("Provider was local. Nothing to proxy.");
            return;
        }
        LOGGER.debug("Provider is remote, advertise services.");
        // This also prevents duplicates when a provider is both reported to the listener and
        // listed by getAllProviders during setup.
        if(m_endpoints.containsKey(newProvider.getID())) {
            LOGGER.warn("Was already managing a connection for provider: {}", newProvider.getID());
            return;
        }
        EndpointConnection connection = new EndpointConnection(newProvider, this);
        // Stored before init, so the map already holds the endpoint when its advertisement goes
        // out.
        m_endpoints.put(newProvider.getID(), connection);
        connection.init();
    }


    private class SetMessageConnection implements Runnable {

        private final IProviderMessageConnection m_providerMessageConnection;

        public SetMessageConnection(IProviderMessageConnection messageConnection) {
            m_providerMessageConnection = messageConnection;
        }


        @Override
        public void run() {
            // A second connection is rejected; the Throwable only puts the caller's stack trace in
            // the log.
            if(m_messageConnection != null) {
                LOGGER.error("Message connection is not expected to be reset.", new Throwable());
            } else {
                LOGGER.debug("Messaging connection has been set on Service Proxy.");
                m_messageConnection = m_providerMessageConnection;
                // The order matters: messages can be received first, then new providers are
                // reported, then already-known ones are handled. The duplicate check in
                // handleNewProvider covers providers that reach both paths.
                m_messageConnection.addMessageListener(ServiceEndpointManager.this);
                // Now that the service proxy messaging connection is ready, hooking up to providers
                // can finally happen
                m_providerRegistry.addListener(ServiceEndpointManager.this);
                // After hooking up as a listener to the provider registry, handle any providers that were already
                // in the system.
                for (IProvider existingProvider : m_providerRegistry.getAllProviders()) {
                    handleNewProvider(existingProvider);
                }
            }
        }
    }


    /**
     * Sort incoming messages into the proper buckets that correspond to message types.  These can be
     * either service messages or connect or connect response messages.  If no endpoint was previously found
     * that corresponds with the originator of the message, that provider will be re-fetched from the provider
     * registry, and if found, its endpoint will be set up.
     */
    private class ProcessMessageReceived implements Runnable {
        private final IProviderID m_from;
        private final PxyMessage m_proxyMessage;

        public ProcessMessageReceived(IProviderID from, PxyMessage proxyMessage) {
            m_from = from;
            m_proxyMessage = proxyMessage;
        }

        @Override
        public void run() {
            // A message can come from a provider with no endpoint yet. The endpoint is created on
            // demand if the registry knows the provider; otherwise the message is dropped.
            EndpointConnection originator = m_endpoints.get(m_from);
            if (originator == null) {
                LOGGER.warn("Received a message from an unknown endpoint. Attempting to create a new one.");
                IProvider unhandledProvider = m_providerRegistry.getProvider(m_from);
                if (unhandledProvider == null) {
                    LOGGER.error("Provider did not exist in provider registry.  Ignoring message: {}", m_proxyMessage);
                    return;
                }
                handleNewProvider(unhandledProvider);
                originator = m_endpoints.get(m_from);
            }
            switch (m_proxyMessage.getType()) {
                case PXY_CONNECT:
                    originator.connectReceived(ms_gson.fromJson(m_proxyMessage.getMessage(), PxyConnect.class));
                    break;
                case PXY_CONNECT_RESPONSE:
                    originator.connectResponseReceived(ms_gson.fromJson(m_proxyMessage.getMessage(), PxyConnectResponse.class));
                    break;
                case PXY_SERVICE_MESSAGE:
                    originator.serviceMessageReceived(ms_gson.fromJson(m_proxyMessage.getMessage(), PxyServiceMessage.class));
                    break;
                default:
                    LOGGER.error("Unhandled message type: {}", m_proxyMessage.getType());
            }
        }
    }


    private static String stripPasswordFromMessage(String originalMessage) {
        if (originalMessage.toLowerCase().indexOf("password") < 0)  {// Performance Optimization, to Avoid Further RegEx
            return originalMessage;
        } else {
            return Pattern.compile("(password)(\\\\*)\":(\\\\*)\"[^(\\\")]*\\\"", Pattern.CASE_INSENSITIVE)
                    .matcher(originalMessage)
                    .replaceAll("$1$2\":$3\"xxxxxxxxxx\\\\\\\\\\\\\"");
        }
    }
}
