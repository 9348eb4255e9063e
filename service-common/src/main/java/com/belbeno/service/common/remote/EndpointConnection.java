/*
 * Manages the link to one remote provider: it builds a remoter and an advertisement for each local
 * service that a remoter factory accepts, sends those advertisements in a PxyConnect, and answers
 * the remote side's PxyConnect by building or reusing proxy services. Local route IDs from one
 * counter key a single map of ServiceMessageConnections, shared by remoters and proxies, and every
 * incoming service message is routed through that map. A connect exchange pairs each local route
 * with the peer's route, which moves the matching connection ONLINE. Each side's startup ID
 * travels in every connect message, so a changed ID reveals a restarted peer and resets all
 * connections. init must run before advertising, because it fills the advertisement list that
 * advertise() sends.
 */
package com.belbeno.service.common.remote;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.belbeno.service.api.IProvider;
import com.belbeno.service.api.IProviderRegistry;
import com.belbeno.service.api.IProviderService;
import com.belbeno.service.api.IStateListener;
import com.belbeno.service.api.SPILookup;
import com.belbeno.service.common.api.IProxyService;
import com.belbeno.service.common.api.IProxyServiceFactory;
import com.belbeno.service.common.api.IServiceRemoter;
import com.belbeno.service.common.api.IServiceRemoterFactory;
import com.belbeno.service.common.api.PxyMessageConnection;
import com.belbeno.service.common.registry.ProviderRegistry;
import com.belbeno.service.common.remote.msg.PxyConnect;
import com.belbeno.service.common.remote.msg.PxyConnectResponse;
import com.belbeno.service.common.remote.msg.PxyMessage;
import com.belbeno.service.common.remote.msg.PxyServiceMessage;
import com.belbeno.service.common.remote.msg.ServiceAdvertisement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents the connection to a single remote service provider or endpoint. It is responsible for
 * advertising all local services to that remote provider,
 * and creating/managing the service connections generated based on their advertisements.
 */
class EndpointConnection implements IStateListener<IProvider>{


    /**
     * Called by the remote provider on every state change. ONLINE re-sends the advertisement, so
     * the connect handshake repeats whenever the peer returns. Any other state besides OFFLINE is
     * ignored.
     */
    @Override
    public void stateChanged(IProvider eventSource) {
        switch(eventSource.getState()) {
            case ONLINE:
                advertise();
                break;
            case OFFLINE:
                // If the remote provider is gone, mark all of the service connections as faded, but do not
                // uninstall the services.
                LOGGER.debug("{} Remote Provider is OFFLINE.  Set all connections as FADED.", m_logPrefix);
                // Routes stay in m_messageConnections and proxies stay installed, so a later
                // connect response can look these connections up again and move them from FADED
                // back to ONLINE.
                for(ServiceMessageConnection conn : m_messageConnections.values()) {
                    conn.setRemoteRouteID(null);
                }
                break;
        }
    }

    /**
     * One counter serves both remoters and proxies, so every local route ID within this endpoint
     * is unique and starts at 1.
     */
    private int m_nextServiceRouteID = 1;
    private final IProvider m_remoteEndpoint;
    private final ServiceEndpointManager m_sendConnection;
    /**
     * Construction time in milliseconds, sent in every connect and connect response. The peer
     * treats a different value from before as a restart of this side.
     */
    private final long m_myID;
    /**
     * Stays 0 until the first connect message arrives. The reset checks only fire when it is above
     * 0, so a first contact never resets anything.
     */
    private long m_theirID;
    private List<ServiceAdvertisement> m_serviceAdvertisements = new ArrayList<>();
    /**
     * Keyed by local route ID. Incoming PxyServiceMessage route IDs and the routes inside connect
     * responses are looked up here.
     */
    private final Map<Integer, ServiceMessageConnection> m_messageConnections = new HashMap<>();
    private final Map<IProviderService, ConnectionMeta<IServiceRemoter>> m_remoterServices = new HashMap<>();
    /**
     * Keyed by the service identifier from the remote advertisement. This is how a re-advertised
     * service finds its existing proxy instead of getting a second one.
     */
    private final Map<String, ConnectionMeta<IProxyService>> m_proxiedServices = new HashMap<>();
    private static final IProviderRegistry ms_providerRegistry =  SPILookup.getService(IProviderRegistry.class);
    private static final Gson ms_gson = new GsonBuilder().create();
    private static final Logger LOGGER = LoggerFactory.getLogger(EndpointConnection.class);
    private final String m_logPrefix;
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");


    /**
     * The state listener is registered here, before init runs, so stateChanged can be called from
     * this point on.
     */
    EndpointConnection(IProvider remoteEndpoint, ServiceEndpointManager sendConnection) {
        m_remoteEndpoint = remoteEndpoint;
        m_sendConnection = sendConnection;
        m_myID = System.currentTimeMillis();
        m_remoteEndpoint.addStateListener(this);
        m_logPrefix = "[" + remoteEndpoint.getName() + "]";
    }


    /**
     * Builds the remoters and advertisements first, so that the advertisement sent, now or on a
     * later ONLINE event, is not empty.
     */
    void init() {
        LOGGER.info("{} -------------- ENDPOINT CONNECTION INIT ------------------", m_logPrefix);
        installServiceRemoting();
        if(m_remoteEndpoint.getState() == IProvider.State.ONLINE) {
            advertise();
        } else {
            LOGGER.debug("{} Provider was not online.  Withholding advertisements until remote provider is online.",
                    m_logPrefix);
        }
    }


    private void advertise() {
        LOGGER.debug("{} Sending advertisement to remote endpoint.", m_logPrefix);
        sendMessage(new PxyConnect(m_myID, m_serviceAdvertisements));
    }


    /**
     * Handles the peer's advertisements and replies with a map from each local proxy route to the
     * advertisement it serves. For example, if m_theirID was 1000 and this message carries 2000,
     * every connection goes OFFLINE before the advertisements are handled. When m_theirID is still
     * 0, nothing is reset.
     */
    void connectReceived(PxyConnect receivedMessage) {
        // If the connection on the remote side has been reset, reset all service connections.
        if(receivedMessage.getMyID() != m_theirID && m_theirID > 0) {
            for(ServiceMessageConnection connection : m_messageConnections.values()) {
                connection.endpointReset();
            }
        }
        m_theirID = receivedMessage.getMyID();
        Map<Integer, ServiceAdvertisement> advertisementResponses = handleRemoteAdvertisements(
                receivedMessage.getServiceAdvertisements());
        sendMessage(new PxyConnectResponse(m_myID, m_theirID, advertisementResponses));
    }


    /**
     * Binds our advertised routes to the peer's proxy routes. Each response key is the peer's
     * proxy route, and the advertisement's route is the local route we sent. For example, we
     * advertise route 3 and the peer builds a proxy at its route 7, so the response {7: ad(route
     * 3)} sets connection 3's remote route to 7 and it goes ONLINE.
     */
    void connectResponseReceived(PxyConnectResponse receivedMessage) {
        if(receivedMessage.getMyID() != m_theirID && m_theirID > 0) {
            LOGGER.info("{} Remote Connection went offline and is now online. Resetting connections.", m_logPrefix);
            // We have had a familiar connection before.  Reset all of the service connections.
            m_theirID = receivedMessage.getMyID();
            for(ServiceMessageConnection connection : m_messageConnections.values()) {
                connection.endpointReset();
            }
        } else {
            LOGGER.info("{} Remote Connection newly established. Establishing new connections.", m_logPrefix);
        }
        m_theirID = receivedMessage.getMyID();
        for(Map.Entry<Integer, ServiceAdvertisement> response :
                receivedMessage.getAdvertisementResponses().entrySet()) {
            // Only routes still in the map can be bound; a route removed earlier, or one never
            // advertised, is just logged.
            ServiceMessageConnection connection = m_messageConnections.get(response.getValue().getRoute());
            if(connection != null) {
                connection.setRemoteRouteID(response.getKey());
            } else {
                LOGGER.warn("{} Received advertisement response: {} with route I did not advertise or have forgotten.",
                        m_logPrefix,
                        response);
            }
        }
    }


    void serviceMessageReceived(PxyServiceMessage message) {
        // The route ID here is this side's local route, because the sender wraps messages with the
        // route it was told in the connect exchange.
        ServiceMessageConnection connection = m_messageConnections.get(message.getRouteID());
        if(connection != null) {
            connection.deliverMessage(message.getServiceMessage());
        } else {
            StringBuilder bldr = new StringBuilder(m_logPrefix);
            bldr.append("Received service message from remote with no connection at specified route. rte:").append(
                    message.getRouteID()).append(LINE_SEPARATOR).append(
                    "Existing Route IDs:").append(LINE_SEPARATOR);
            for(Map.Entry<Integer, ServiceMessageConnection> entry : m_messageConnections.entrySet()) {
                bldr.append(entry.getKey()).append(" ");
            }
            LOGGER.warn("{}", bldr);
        }
    }


    /**
     * Returns a map from local proxy route to advertisement for every advertisement that has a
     * proxy. Advertisements that no factory accepts get no entry, so their remoter on the peer is
     * never bound. Proxies that the peer stopped advertising are torn down at the end.
     */
    private Map<Integer, ServiceAdvertisement> handleRemoteAdvertisements(
            List<ServiceAdvertisement> advertisementList) {
        Map<Integer, ServiceAdvertisement> advertisementResponses = new HashMap<>();
        Set<String> existingProxies = new HashSet<>();
        LOGGER.debug("{} Handling: {} Service Advertisements", m_logPrefix, advertisementList.size());

        // Starts as the set of every known proxy. Each re-advertised ID is removed in the loop, so
        // whatever remains was dropped by the peer.
        existingProxies.addAll(m_proxiedServices.keySet());

        // Get all of the available IProxyServiceFactory bindings.  These will be used to handle the incoming
        // service advertisements.
        Collection<IProxyServiceFactory> factories = SPILookup.getServices(IProxyServiceFactory.class);

        for(ServiceAdvertisement advertisement : advertisementList) {
            LOGGER.debug("{} Handling Service Advertisement for: {}", m_logPrefix, advertisement.getServiceIdentifier());
            // First check to see if we have already built a proxied service.
            ConnectionMeta<IProxyService> meta = m_proxiedServices.get(advertisement.getServiceIdentifier());
            // A reused proxy keeps its local route. Only its remote route is refreshed, because
            // the peer may have assigned a new one after a restart.
            if(meta != null) {
                // If we have built a proxy for this already, pass back the advertisement.  The message routes are the same.
                existingProxies.remove(advertisement.getServiceIdentifier());
                advertisementResponses.put(meta.getConnectionRouteID(), advertisement);
                meta.getConnection().setRemoteRouteID(advertisement.getRoute());
            } else {
                boolean found = false;
                // Only the first factory that accepts the identifier is used; the break below
                // stops the search.
                for(IProxyServiceFactory factory : factories) {
                    if(factory.canBuildProxyService(advertisement.getServiceIdentifier())) {
                        found = true;
                        ServiceMessageConnection messageConnection = new ServiceMessageConnection();
                        IProxyService proxyService = factory.buildProxyService(messageConnection);
                        // The proxy's local route comes from the same counter as the remoters, so
                        // it cannot collide with an advertised route.
                        int pxyRouteID = m_nextServiceRouteID++;
                        m_messageConnections.put(pxyRouteID, messageConnection);
                        // Found a proxy factory that knows how to handle this service, build it.
                        ((ProviderRegistry)ms_providerRegistry).installService(ms_providerRegistry.getProvider(m_remoteEndpoint.getID()),
                                proxyService);
                        advertisementResponses.put(pxyRouteID, advertisement);
                        m_proxiedServices.put(advertisement.getServiceIdentifier(),
                                new ConnectionMeta<>(messageConnection, proxyService, pxyRouteID));
                        // Sets the route the proxy sends to and makes it ONLINE; the peer learns
                        // our route for it from the response map.
                        messageConnection.setRemoteRouteID(advertisement.getRoute());
                        break;
                    }
                }
                if (!found) {
                    LOGGER.debug("{} No factory found able to handle advertisement: {}", m_logPrefix, advertisement);
                }
            }
        }
        // Any entries left in existingProxies no longer exist on the remote side.
        // That service needs to be uninstalled.
        for(String serviceID : existingProxies) {
            LOGGER.info("{}: {} is a service ID that was not re-advertised.  Uninstalling associated service.",
                    m_logPrefix, serviceID);
            // The route is removed first, so later messages for it are logged as unrouted. The
            // connection goes OFFLINE before the proxy is uninstalled.
            ConnectionMeta<IProxyService> meta = m_proxiedServices.remove(serviceID);
            m_messageConnections.remove(meta.getConnectionRouteID());
            meta.getConnection().endpointReset();
            ((ProviderRegistry)ms_providerRegistry).uninstallService(ms_providerRegistry.getProvider(m_remoteEndpoint.getID()),
                    meta.getConnectionUser());
        }
        return advertisementResponses;
    }


    /**
     * Serializes twice: first the inner message, then a PxyMessage that carries a type tag and the
     * inner JSON as a string. The receiving manager reads the tag to choose the class for the
     * inner JSON. A null or any other type is only logged and nothing is sent.
     */
    private void sendMessage(Object toSend) {
        String message = ms_gson.toJson(toSend);
        if(toSend instanceof PxyServiceMessage) {
            m_sendConnection.sendMessage(m_remoteEndpoint.getID(),
                    ms_gson.toJson(new PxyMessage(PxyMessage.TYPE.PXY_SERVICE_MESSAGE, message)));
        } else if(toSend instanceof PxyConnect) {
            m_sendConnection.sendMessage(m_remoteEndpoint.getID(),
                    ms_gson.toJson(new PxyMessage(PxyMessage.TYPE.PXY_CONNECT, message)));
        } else if(toSend instanceof PxyConnectResponse) {
            m_sendConnection.sendMessage(m_remoteEndpoint.getID(),
                    ms_gson.toJson(new PxyMessage(PxyMessage.TYPE.PXY_CONNECT_RESPONSE, message)));
        } else {
            LOGGER.error("{} Unknown message type {}.  Cannot send.", m_logPrefix, toSend == null ? "NULL" : toSend.getClass());
        }
    }

    /**
     * Iterates through all of the local services and builds a remoter for any that are able to be remoted.
     * Creates an advertisement for all locally available services which are remotable.
     */
    private void installServiceRemoting() {
        // Replaces the advertisement list, so calling this again would give new route IDs to the
        // same services. A service accepted by several factories gets one advertisement and route
        // per factory. m_remoterServices keeps only the last of these because the key is the
        // service.
        m_serviceAdvertisements = new ArrayList<>();
        for(IProviderService localService : ms_providerRegistry.getLocalProvider().getServices()) {
            LOGGER.debug("{} Looking for remoter for local service: {}", m_logPrefix, localService);
            for(IServiceRemoterFactory factory :  SPILookup.getServices(IServiceRemoterFactory.class)) {
                // Factories are matched on the service's runtime class, not on an interface it is
                // registered under.
                if(factory.canRemoteService(localService.getClass())) {
                    int serviceRouteID = m_nextServiceRouteID++;
                    ServiceAdvertisement advertisement =
                            new ServiceAdvertisement(factory.getServiceIdentifier(), serviceRouteID);
                    m_serviceAdvertisements.add(advertisement);
                    ServiceMessageConnection connection = new ServiceMessageConnection();
                    IServiceRemoter serviceRemoter = factory.createServiceRemoter(localService, connection);
                    m_remoterServices.put(localService, new ConnectionMeta<>(connection, serviceRemoter, serviceRouteID));
                    m_messageConnections.put(serviceRouteID, connection);
                }
            }
        }
    }


    /**
     * This connection wraps outgoing messages into PxyServiceMessages carrying the remote route ID, allowing
     * them to be passed to the correct service.
     */
    private final class ServiceMessageConnection extends PxyMessageConnection {

        /**
         * The peer's route for this connection. It is null while FADED or OFFLINE, and outgoing
         * messages are stamped with it.
         */
        private Integer m_remoteRouteID;

        private ServiceMessageConnection() {
            resetLogPrefix();
        }

        /**
         * Drops any message while the state is OFFLINE or FADED and logs it with password values
         * masked. Otherwise it hands the message to the enclosing sendMessage, which wraps it for
         * transport.
         */
        @Override
        public void sendMessage(String message) {
            if(getState() == State.OFFLINE) {
                LOGGER.error("{} Attempt to send message {} while connection is offline.",
                        m_logPrefix, stripPasswordFromMessage(message));
                return;
            }
            if(getState() == State.FADED) {
                LOGGER.error("{} Attempt to send message {} while connection is faded.",
                        m_logPrefix, stripPasswordFromMessage(message));
                return;
            }
            EndpointConnection.this.sendMessage(new PxyServiceMessage(m_remoteRouteID, message));
        }

        @Override
        public String getRemoteID() {
            return m_remoteEndpoint.getName();
        }

        /**
         * A null route means the peer is known but unreachable (FADED); any value makes the
         * connection usable (ONLINE). The log prefix is rebuilt so log lines show the current
         * route.
         */
        private void setRemoteRouteID(Integer routeID) {
            m_remoteRouteID = routeID;
            resetLogPrefix();
            setState(m_remoteRouteID == null ? State.FADED : State.ONLINE);
        }

        /**
         * Unlike FADED, OFFLINE marks a connection whose peer restarted or whose proxy is being
         * uninstalled. It stays in that state until a new route is set.
         */
        private void endpointReset() {
            m_remoteRouteID = null;
            resetLogPrefix();
            setState(State.OFFLINE);
        }

        private void resetLogPrefix() {
            // Includes the remote route in every log line, so it shows "null" while the connection
            // is faded or offline.
            super.setLogPrefix(m_remoteEndpoint.getName() + ", RRID: " + m_remoteRouteID);
        }

        // Make this method accessible by the enclosing class.
        @Override
        protected void deliverMessage(String message) {
            super.deliverMessage(message);
        }

    }


    /**
     * Class to hold together the service remoter, the connection and the meta-information about the
     * condition of the connection.
     * @param <ConnectionUser> This is the service user, either a remoter or a proxy.
     */
    private static final class ConnectionMeta<ConnectionUser> {
        /**
         * All three fields are set only in the constructor and are never reassigned in this class.
         */
        private ServiceMessageConnection m_connection;
        private Integer m_connectionRouteID;
        private ConnectionUser m_connectionUser;

        private ConnectionMeta(ServiceMessageConnection connection, ConnectionUser connectionUser,
                               Integer connectionRouteID) {
            m_connection = connection;
            m_connectionUser = connectionUser;
            m_connectionRouteID = connectionRouteID;
        }


        private ConnectionUser getConnectionUser() {
            return m_connectionUser;
        }


        private ServiceMessageConnection getConnection() {
            return m_connection;
        }


        private Integer getConnectionRouteID() {
            return m_connectionRouteID;
        }
    }

    /**
     * A cheap, case-insensitive search for "password" skips the regex in most messages. When the
     * word is present, the quoted value that follows a password key is replaced with a fixed mask.
     * The key text and any backslashes before the quotes are kept, so keys inside nested, escaped
     * JSON are matched too.
     */
    private static String stripPasswordFromMessage(String originalMessage) {
        if (originalMessage.toLowerCase().indexOf("password") < 0) {// Performance Optimization, to Avoid Further RegEx
            return originalMessage;
        } else {
            return Pattern.compile("(password)(\\\\*)\":(\\\\*)\"[^(\\\")]*\\\"", Pattern.CASE_INSENSITIVE)
                    .matcher(originalMessage)
                    .replaceAll("$1$2\":$3\"xxxxxxxxxx\\\\\\\\\\\\\"");
        }
    }
}
