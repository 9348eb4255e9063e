package com.belbeno.service.dhcp.common;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.belbeno.collector.datasource.dirwatcher.impl.DirectoryWatcherDataSourceFactory;
import com.belbeno.collector.datasource.dirwatcher.impl.SharedDirectoryWatcher;
import com.belbeno.razor.collector.api.ConfigurationException;
import com.belbeno.razor.collector.api.IDataSource;
import com.belbeno.razor.collector.api.PluginStatus;
import com.belbeno.razor.collector.api.data.DataFormat;
import com.belbeno.razor.collector.api.data.IpProtocol;
import com.belbeno.razor.collector.common.AbstractFileWrapper;
import com.belbeno.razor.collector.common.FileShareConfig;
import com.belbeno.razor.collector.common.FileWrapperFactory;
import com.belbeno.razor.collector.common.portwatcher.PortWatcherConfig;
import com.belbeno.razor.collector.datasource.dirwatcher.impl.DirectoryWatcherConfig;
import com.belbeno.razor.collector.datasource.dirwatcher.impl.DirectoryWatcherDataSourceImpl;
import com.belbeno.razor.collector.datasource.portwatcher.impl.PortWatcherDataSourceImpl;
import com.belbeno.razor.collector.protocol.Credential;
import com.belbeno.razor.collector.protocol.EncryptedCredential;
import com.belbeno.razor.common.data.AddressValue;
import com.belbeno.razor.common.data.HostNameValue;
import com.belbeno.razor.common.data.IpAddressValue;
import com.belbeno.razor.common.data.MacAddressValue;
import com.belbeno.razor.common.data.Product;
import com.belbeno.razor.parsing.data.CanonicalField;
import com.belbeno.razor.parsing.data.CanonicalValues;
import com.belbeno.service.api.IEncryptor;
import com.belbeno.service.api.IProvider;
import com.belbeno.service.common.msg.ICallback;
import com.belbeno.service.dhcp.DHCPConfiguration;
import com.belbeno.service.dhcp.api.IDHCPService;
import com.belbeno.service.dhcp.common.impl.DHCPConfigureResult;
import com.belbeno.service.dhcp.common.impl.DHCPEventSourceKey;
import com.belbeno.service.dhcp.common.impl.LogParser;
import com.belbeno.service.event.Event;
import com.belbeno.service.event.EventSourceID;
import com.belbeno.service.event.api.IEventListener;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service that discovers assets from DHCP logs.
 *
 */
public class DHCPService extends AbstractDHCPService implements IDHCPService
{
    /**
     * Supported products for this service
     */
    public enum SUPPORTED_PRODUCT {
        MICROSOFT("Microsoft", "DHCP", "", Product.Type.DHCP),
        /**
         * Logs from this product are described as ISC DHCPD.
         */
        INFOBLOX("ISC", "DHCPD", "", Product.Type.DHCP);

        private Product m_product;

        SUPPORTED_PRODUCT(String vendor, String category, String version, Product.Type productType) {
            m_product = new Product(vendor, category, version, productType);
        }

        public Product getProduct() {
            return m_product;
        }
    }


    /** Log parsers for microsoft and infoblox **/
    private LogParser m_msLogParser;
    private LogParser m_ibLogParser;

    /** Log processor that receives the parsed log events and forwards them to the service callback **/
    private LogProcessor m_logProcessor;

    /** Callback that handles events from the processor as canonical values and forwards them to the listeners **/
    private DHCPServiceCallback m_serviceCallback;


    /** Maps the plugin ID from the generated directory watchers to the user-entered directory strings. */
    private final Map<String,String> m_pluginIdtoDirectory = new ConcurrentHashMap<>();

    /** All of the listeners that want to be notified when we discover an asset and the list of configurations they registered for on the given source. */
    private final Map<String,Map<IEventListener,Set<UUID>>> m_listenersByEventSource = new ConcurrentHashMap<>();

    /** All of the "simple" event listeners that have been registered into the service. */
    private final CopyOnWriteArrayList<WeakReference<IEventListener>> m_eventListeners = new CopyOnWriteArrayList<>();

    /** Creates and manages the directory watchers for the DHCP log file directories **/
    private DirectoryWatcherDataSourceFactory m_dwDataSourceFactory;

    /** Stores the username/password credentials for remote DHCP log directories. */
    private final DHCPCredentialsStore m_credentialsStore = new DHCPCredentialsStore();

    /** Keeps track of the port watchers we have started. */
    private final Map<PortKey, WatcherContainer> m_usedPorts = new ConcurrentHashMap<>();


    /** time, in seconds, between filesystem scans for new DHCP activity */
    private static final int SCAN_INTERVAL = 5;

    /** The largest port number anyone could use. */
    private static final int MAX_PORT_NUMBER = 65535;
    /** When overriding {@link Object#hashCode()}, use this for the seed number for hashing. */
    private static final int HASH_CODE_SEED = 31;

    private static final Logger ms_logger = LoggerFactory.getLogger(DHCPService.class);
    /**
     * Writes IpProtocol and DataFormat as their getName() string instead of Gson's default
     * field-by-field object form.
     */
    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(IpProtocol.class, new JsonSerializer<IpProtocol>()
            {
                @Override
                public JsonElement serialize(IpProtocol ipProtocol, Type type, JsonSerializationContext jsonSerializationContext)
                {
                    return new JsonPrimitive(ipProtocol.getName());
                }
            })
            .registerTypeAdapter(DataFormat.class, new JsonSerializer<DataFormat>()
            {
                @Override
                public JsonElement serialize(DataFormat dataFormat, Type type, JsonSerializationContext jsonSerializationContext)
                {
                    return new JsonPrimitive(dataFormat.getName());
                }
            })
            .setPrettyPrinting()
            .create();

    public void validateConfig(DHCPConfiguration dhcpConfiguration)
    {
        if (dhcpConfiguration.getDiscoveryCollectionMethod() == DHCPConfiguration.DiscoveryCollectionMethod.DIRECTORY_WATCHER) {
            testDirWatcherConfig(dhcpConfiguration);
        } else {
            // Non-directory configurations are checked by binding the port briefly. The finally
            // block closes the socket so the probe does not keep the port that a later port
            // watcher needs. AVAILABLE only means the port could be bound at that moment.
            int port = dhcpConfiguration.getPort();
            // Accepts only the valid port range 1 to 65535; anything else, including 0 or negative
            // values, is reported as invalid.
            if (port >= 1 && port <= MAX_PORT_NUMBER) {
                ServerSocket tcpSocket = null;
                DatagramSocket udpSocket = null;
                try {
                    switch (dhcpConfiguration.getProtocol()) {
                        case TCP:
                            tcpSocket = new ServerSocket(port);
                            tcpSocket.setReuseAddress(true);
                            break;
                        case UDP:
                            udpSocket = new DatagramSocket(port);
                            udpSocket.setReuseAddress(true);
                            break;
                    }

                    postConfigurationResult(new DHCPConfigureResult(dhcpConfiguration, DHCPConfiguration.Status.AVAILABLE, "Available"));
                } catch (IOException e) {
                    postConfigurationResult(new DHCPConfigureResult(dhcpConfiguration, DHCPConfiguration.Status.FATAL_ERROR, "Unavailable: " + e.getMessage()));
                } finally {
                    if (udpSocket != null) {
                        udpSocket.close();
                    }
                    if (tcpSocket != null) {
                        try {
                            tcpSocket.close();
                        } catch (IOException ex) {
                            ms_logger.error("Problem closing the socket", ex);
                        }
                    }
                }
            } else {
                postConfigurationResult(new DHCPConfigureResult(dhcpConfiguration, DHCPConfiguration.Status.FATAL_ERROR, "Invalid Port: " + port));
            }
        }
    }

    public synchronized void startConfiguration(final DHCPConfiguration dhcpConfiguration, IEventListener eventListener)
    {
        Objects.requireNonNull(dhcpConfiguration, "The Configuration object cannot be null");
        Objects.requireNonNull(eventListener, "The Event listener cannot be null");

        if (dhcpConfiguration.getDiscoveryCollectionMethod() == DHCPConfiguration.DiscoveryCollectionMethod.DIRECTORY_WATCHER) {
            startDirWatcherConfiguration(dhcpConfiguration, eventListener);
        } else {
            startPortWatcherConfiguration(dhcpConfiguration, eventListener);
        }
    }

    @Override
    public synchronized void stop()
    {
        // Port watchers are stopped before m_usedPorts is cleared, since clearing first would lose
        // the only references used to stop them.
        super.stop();
        m_dwDataSourceFactory.stopAll();
        m_listenersByEventSource.clear();
        m_credentialsStore.clear();

        for (Map.Entry<PortKey, WatcherContainer> watcherEntry : m_usedPorts.entrySet()) {
            watcherEntry.getValue().m_portWatcher.stop();
        }

        m_usedPorts.clear();
    }

    public synchronized void stopConfiguration(UUID uuid)
    {
        ms_logger.info("Stopping DHCP Configuration: {}", uuid);
        //look for configuration in active listeners
        for (Map.Entry<String, Map<IEventListener, Set<UUID>>> sourceEntry : m_listenersByEventSource.entrySet()) {
            for (Map.Entry<IEventListener, Set<UUID>> listenerEntry : sourceEntry.getValue().entrySet()) {
                if (listenerEntry.getValue().contains(uuid)) {
                    ms_logger.debug("Configuration: {} is being removed from datasource: {} on behalf of listener: {}", uuid, sourceEntry.getKey(), listenerEntry.getKey());
                    listenerEntry.getValue().remove(uuid);
                    //If this listener is no longer listening to anything, remove it
                    if (listenerEntry.getValue().isEmpty()) {
                        sourceEntry.getValue().remove(listenerEntry.getKey());
                        //If no one is listening to this event source anymore, stop the event source
                        if (sourceEntry.getValue().isEmpty()) {
                            String dataSourceID = sourceEntry.getKey();
                            ms_logger.debug("No more configurations for datasource: {}.  Shutting it down.", dataSourceID);
                            m_listenersByEventSource.remove(dataSourceID);

                            // The DirectoryWatcherDataSourceImpl is unique per config, so no need to worry about other sources using the plugin.
                            IDataSource dataSource = m_dwDataSourceFactory.getPluginForID(dataSourceID);
                            // A null result means the ID does not belong to a directory watcher,
                            // so the port watchers are searched by comparing their getId() with
                            // the event source ID.
                            if (dataSource == null) {
                                // Try the port watchers.
                                for (Iterator<Map.Entry<PortKey, WatcherContainer>> iterator = m_usedPorts.entrySet().iterator(); iterator.hasNext(); ) {
                                    Map.Entry<PortKey, WatcherContainer> watcherEntry = iterator.next();
                                    if (watcherEntry.getValue().m_portWatcher.getId().equals(dataSourceID)) {
                                        // Stop the port watcher.
                                        watcherEntry.getValue().m_portWatcher.stop();
                                        super.datasourceRemoved(new DHCPEventSourceKey(new DHCPConfiguration(null, watcherEntry.getKey().m_port, watcherEntry.getKey().m_protocol, null, uuid)));
                                        iterator.remove();
                                        // Return straight after iterator.remove() because the
                                        // source has been located and stopped;
                                        // m_pluginIdtoDirectory holds only directory-watcher IDs,
                                        // so there is nothing more to clean up.
                                        return;
                                    }
                                }
                                // The source is in neither the directory factory nor m_usedPorts,
                                // so the bookkeeping entries removed above are the only cleanup
                                // done.
                                return;
                            }
                            ms_logger.info("DHCP Event datasource {} has no more listeners.  Shutting it down.", dataSource.getId());

                            // Only directory watchers have an entry here. The factory is stopped
                            // by the directory string the user entered, while the base class is
                            // told about the removal by the plugin's own directory.
                            if (!m_pluginIdtoDirectory.isEmpty() && m_pluginIdtoDirectory.containsKey(dataSource.getId())) {
                                String directory = m_pluginIdtoDirectory.get(dataSource.getId());
                                m_dwDataSourceFactory.stop(new File(directory));
                                // Every plugin returned by the directory factory is a
                                // DirectoryWatcherDataSourceImpl, which makes this cast hold.
                                super.datasourceRemoved(new DHCPEventSourceKey(((DirectoryWatcherDataSourceImpl) dataSource).getPluginDirectory()));
                                m_pluginIdtoDirectory.remove(dataSource.getId());
                            }
                        }
                    }
                    // Every branch that reaches here has just removed this UUID, so the loops are
                    // left at once. Only the first listener found holding this UUID is removed; a
                    // configuration UUID is expected under one source only.
                    return; //We made a match and found the configuration
                }
            }
        }
    }

    public void removeEventListener(IEventListener eventListener)
    {
        // Removing from the simple list first means fireAssetEvent stops delivering to this
        // listener before its configurations are torn down.
        removeSimpleEventListener(eventListener);
        for (Map<IEventListener, Set<UUID>> listeners : m_listenersByEventSource.values()) {
            Set<UUID> configs = listeners.get(eventListener);
            if (configs != null) {
                // Iterate over a copy, stopConfiguration removes the id from this set
                for (UUID id : new ArrayList<>(configs)) {
                    stopConfiguration(id);
                }
            }
        }
    }

    @Override
    public void installed(IProvider provider)
    {
        // These steps must run before any configuration is started or stopped, because those paths
        // dereference the factory and the parsers created here. Both parsers feed the same
        // processor, which feeds the single service callback.
        super.installed(provider);
        m_dwDataSourceFactory = new DirectoryWatcherDataSourceFactory();
        m_msLogParser = new LogParser(SUPPORTED_PRODUCT.MICROSOFT.getProduct());
        m_ibLogParser = new LogParser(SUPPORTED_PRODUCT.INFOBLOX.getProduct());
        m_logProcessor = new LogProcessor();
        m_serviceCallback = new DHCPServiceCallback();

        m_msLogParser.registerService(m_logProcessor);
        m_ibLogParser.registerService(m_logProcessor);

        m_logProcessor.registerService(m_serviceCallback);
    }

    /**
     * Sets the encryptor for the DHCP service.
     *
     * @param encryptor The encryptor to set.
     */
    public void setEncryptor(IEncryptor encryptor)
    {
        m_credentialsStore.setEncryptor(encryptor);
    }

    /**
     * Method that handles testing the given DHCP configuration via the directory watcher and reporting the result.
     *
     * @param dhcpConfiguration The configuration object.
     */
    @Override
    protected void testDirWatcherConfig(DHCPConfiguration dhcpConfiguration) {
        String directoryPath = dhcpConfiguration.getDirectory();
        //A permanently stopped watcher for this directory means its credentials were rejected
        SharedDirectoryWatcher dirWatcher = m_dwDataSourceFactory.getDirectoryWatcher(directoryPath);
        if (dirWatcher == null) {
            ms_logger.warn("Cannot find the directory watcher for {}", directoryPath);
        } else if (dirWatcher.isPermanentlyStopped()) {
            postConfigurationResult(new DHCPConfigureResult(dhcpConfiguration, DHCPConfiguration.Status.FATAL_ERROR_NO_RETRY, "Credential problem"));
            return;
        }

        Credential credential = null;
        // SMB access is used only when a non-empty user name and a non-null password are both
        // given; otherwise the path is opened as a plain file.
        if (!Strings.isNullOrEmpty(dhcpConfiguration.getUserName()) && dhcpConfiguration.getPassword() != null) {
            credential = new Credential(new EncryptedCredential("", "", dhcpConfiguration.getUserName(), null, new byte[0]),
                    dhcpConfiguration.getPassword());
        }

        DHCPConfigureResult result = null;
        // The directory must be non-empty here. A trailing slash is added, e.g. //host/share/logs
        // becomes //host/share/logs/.
        if (directoryPath.charAt(directoryPath.length() - 1) != '/') {
            directoryPath = directoryPath + '/';
        }

        try {
            AbstractFileWrapper file;
            if (credential == null) {
                file = FileWrapperFactory.createFile(directoryPath, null, null);
            } else {
                file = FileWrapperFactory.createSmbFile(directoryPath, credential);
            }

            try {
                if (!file.exists() || !file.isDirectory()) {
                    // This IllegalArgumentException is caught by the RuntimeException handler
                    // below and reported as FATAL_ERROR with its message.
                    throw new IllegalArgumentException("Directory " + directoryPath + " is not well-formed");
                }
            } catch (IOException e) {
                throw new IllegalArgumentException("Cannot reach directory " + directoryPath, e);
            }

            try {
                // The listing is discarded. It is done only to prove the directory can be read
                // with the given access, not just that it exists.
                file.getChildFiles();
                result = new DHCPConfigureResult(dhcpConfiguration, DHCPConfiguration.Status.RUNNING, "Successfully accessed the target directory");
            } catch (IOException ex) {
                ms_logger.error("Cannot reach directory {}", directoryPath, ex);
                result = new DHCPConfigureResult(dhcpConfiguration, DHCPConfiguration.Status.FATAL_ERROR, ex.getMessage());
            }
        } catch (ConfigurationException|RuntimeException e){
            ms_logger.debug("Exception thrown: {} {}", e, e.getMessage());
            result = new DHCPConfigureResult(dhcpConfiguration, DHCPConfiguration.Status.FATAL_ERROR, e.getMessage());
        }

        postConfigurationResult(result);
    }

    /**
     * Method that handles testing the given DHCP configuration via the port watcher and reporting the result.
     *
     * @param dhcpConfiguration The configuration object.
     */
    @Override
    protected void testPortWatcherConfig(DHCPConfiguration dhcpConfiguration)
    {
        DHCPConfigureResult result;
        // RUNNING is reported only for a port in range that isConfigActive accepts.
        if (dhcpConfiguration.getPort() > 0 && dhcpConfiguration.getPort() <= MAX_PORT_NUMBER) {
            if (isConfigActive(dhcpConfiguration)) {
                result = new DHCPConfigureResult(dhcpConfiguration, DHCPConfiguration.Status.RUNNING, "");
            } else {
                result = new DHCPConfigureResult(dhcpConfiguration, DHCPConfiguration.Status.FATAL_ERROR, "Was not able to start listener on port.");
            }
        } else {
            result = new DHCPConfigureResult(dhcpConfiguration, DHCPConfiguration.Status.FATAL_ERROR, "Invalid target port");
        }

        postConfigurationResult(result);
    }

    /**
     * Method that handles building and starting directory watchers based on the given DHCP configuration.
     *
     * @param dhcpConfiguration The configuration object.
     * @param eventListener The listener that is listening for discovered assets.
     */
    private void startDirWatcherConfiguration(final DHCPConfiguration dhcpConfiguration, IEventListener eventListener) {
        FileShareConfig fsConfig = null;

        boolean hasLogin = dhcpConfiguration.getUserName() != null && !dhcpConfiguration.getUserName().isEmpty() && dhcpConfiguration.getPassword() != null; //Handle credentials if this config requires it
        // One random ID per configuration serves three purposes: the credentials-store key, the
        // FileShareConfig reference and the plugin ID. The password itself is kept only in
        // m_credentialsStore.
        String dirWatcherID = UUID.randomUUID().toString();
        if (hasLogin) {
            m_credentialsStore.setCredential(dirWatcherID, dhcpConfiguration.getUserName(), dhcpConfiguration.getPassword());
            fsConfig = new FileShareConfig(dirWatcherID);
        }

        DirectoryWatcherConfig dwConfig = new DirectoryWatcherConfig(SCAN_INTERVAL, dhcpConfiguration.getDirectory(), "", fsConfig);
        DirectoryWatcherDataSourceImpl directoryWatcher = m_dwDataSourceFactory.createPlugin(new File(dhcpConfiguration.getDirectory()), dwConfig, dirWatcherID);
        // stopConfiguration reads this entry to turn the plugin ID back into the directory the
        // factory was started with.
        m_pluginIdtoDirectory.put(directoryWatcher.getId(), dhcpConfiguration.getDirectory()); //for stopping later
        // Directory sources are always handed to the Microsoft-format parser; the configuration's
        // source is not consulted here.
        directoryWatcher.setCallback(new DirOrPortWatcherListener<>(m_msLogParser, directoryWatcher, m_credentialsStore));

        registerConfigurationListener(dhcpConfiguration, directoryWatcher, eventListener);

        DHCPConfiguration.Status status = DHCPConfiguration.Status.RUNNING;
        String messageText = "";

        // The plugin status right after creation decides the reported status. STOPPED and
        // FATAL_ERROR are passed through, and any other status is reported as RUNNING.
        if (directoryWatcher.getStatus() == PluginStatus.STOPPED) {
            messageText = "Timed out `initializing connection to the DHCP server";
            status = DHCPConfiguration.Status.STOPPED;
        } else if (directoryWatcher.getStatus() == PluginStatus.FATAL_ERROR) {
            messageText = "Failed to connect to the DHCP server";
            status = DHCPConfiguration.Status.FATAL_ERROR;
        }

        postConfigurationResult(new DHCPConfigureResult(dhcpConfiguration, status, messageText));
    }

    /**
     * Method that handles building and starting port watchers based on the given DHCP configuration.
     *
     * @param dhcpConfiguration The configuration object.
     * @param eventListener The listener that is listening for discovered assets.
     */
    private void startPortWatcherConfiguration(final DHCPConfiguration dhcpConfiguration, IEventListener eventListener) {
        String portWatcherID = UUID.randomUUID().toString();
        PortKey portKey = new PortKey(dhcpConfiguration);
        // Duplicates are detected by port and protocol together. For example, TCP 514 and UDP 514
        // can both be open, but a second UDP 514 is refused.
        if (m_usedPorts.containsKey(portKey)) {
            String msg = "Port: " + portKey.m_port + " and Protocol: " + portKey.m_protocol + " were already in use.  Could not open new connection.";
            ms_logger.warn(msg);
            postConfigurationResult(new DHCPConfigureResult(dhcpConfiguration, DHCPConfiguration.Status.FATAL_ERROR, msg));

        } else {
            ms_logger.info("No listener on port {}, starting new one.", dhcpConfiguration.getPort());

            PortWatcherConfig portWatcherConfig = new PortWatcherConfig(dhcpConfiguration.getPort(),
                    IpProtocol.valueOf(dhcpConfiguration.getProtocol().name()), DataFormat.TEXT);

            PortWatcherDataSourceImpl portWatcher = new PortWatcherDataSourceImpl();
            try {
                // The config is passed as JSON. The type adapters on gson write IpProtocol and
                // DataFormat by their getName() strings.
                portWatcher.updated(portWatcherID, gson.toJson(portWatcherConfig));
            } catch (Exception e) {
                ms_logger.error("Could not start " + dhcpConfiguration.getProtocol() + " configuration on port: " + dhcpConfiguration.getPort(), e);
                postConfigurationResult(new DHCPConfigureResult(dhcpConfiguration, DHCPConfiguration.Status.FATAL_ERROR, e.getMessage()));
                return;
            }
            // The Microsoft parser is used only for MICROSOFT_DHCP sources; every other source is
            // parsed with the ISC-format parser.
            if (dhcpConfiguration.getSource() == DHCPConfiguration.Source.MICROSOFT_DHCP) {
                portWatcher.setCallback(new DirOrPortWatcherListener<>(m_msLogParser, portWatcher, m_credentialsStore));
            } else {
                portWatcher.setCallback(new DirOrPortWatcherListener<>(m_ibLogParser, portWatcher, m_credentialsStore));
            }
            // The watcher is recorded in m_usedPorts only after start() succeeds. A
            // ConfigurationException therefore leaves the port unclaimed, so a later configuration
            // on the same port and protocol is not rejected as a duplicate.
            try {
                portWatcher.updateConfiguration(portWatcherConfig);
                portWatcher.start();
                m_usedPorts.put(portKey, new WatcherContainer(portWatcher));
                // Registering under portWatcher's ID lets stopConfiguration later find this
                // watcher in m_usedPorts by matching getId().
                registerConfigurationListener(dhcpConfiguration, portWatcher, eventListener);
                postConfigurationResult(new DHCPConfigureResult(dhcpConfiguration, DHCPConfiguration.Status.RUNNING, ""));

            } catch (ConfigurationException e) {
                ms_logger.warn("Could not start dhcp configuration: {}", e.getMessage());
                postConfigurationResult(new DHCPConfigureResult(dhcpConfiguration, DHCPConfiguration.Status.FATAL_ERROR, e.getMessage()));
            }
        }
    }

    /**
     * Helper function that handles bookkeeping of listeners and their configurations on the given event source.
     *
     * @param dhcpConfiguration The DHCP configuration.
     * @param dataSource The associated event source.
     * @param eventListener The listener that's listening for discovered assets.
     */
    private void registerConfigurationListener(final DHCPConfiguration dhcpConfiguration, IDataSource dataSource, IEventListener eventListener) {
        // Callers are start*Configuration, reached only through the synchronized
        // startConfiguration, so this check-then-put runs under the service lock. The maps and
        // sets are concurrent, as fireAssetEvent reads them on watcher threads without the lock.
        // Adding the same configuration UUID twice leaves a single entry.
        String eventSource = dataSource.getId();
        Map<IEventListener, Set<UUID>> listenersForEventSource = m_listenersByEventSource.get(eventSource);
        if (listenersForEventSource == null) {
            listenersForEventSource = new ConcurrentHashMap<>();
            m_listenersByEventSource.put(eventSource, listenersForEventSource);
        }
        Set<UUID> dhcpConfigsForListener = listenersForEventSource.get(eventListener);
        if (dhcpConfigsForListener == null) {
            dhcpConfigsForListener = ConcurrentHashMap.newKeySet();
            listenersForEventSource.put(eventListener, dhcpConfigsForListener);
        }
        dhcpConfigsForListener.add(dhcpConfiguration.getID());
        addSimpleEventListener(eventListener); //also keep the listener in the simple list that fireAssetEvent walks
    }

    /**
     * Fires an event to subscribed listeners when a new asset is discovered.
     *
     * @param eventSourceID The ID string for the datasource that generated the data.
     * @param discoveredAsset The discovered asset to be broadcast to subscribers.
     */
    private void fireAssetEvent(String eventSourceID, DiscoveredAssetDTO discoveredAsset) {
        // A listener receives one event per configuration UUID it registered on this source, and
        // each event carries that configuration's UUID, not the datasource ID. A listener with no
        // configuration on this source receives nothing.
        for (IEventListener listener : listEventListeners()) {
            Map<IEventListener, Set<UUID>> listenersForEventSource = m_listenersByEventSource.get(eventSourceID);
            if (listenersForEventSource != null) {
                Set<UUID> set = listenersForEventSource.get(listener);
                if (set != null) {
                    for (UUID uuid : set) {
                        // A listener that throws is only logged, so the remaining configurations
                        // and listeners still get the event.
                        try {
                            listener.eventOccured(new Event(new EventSourceID(uuid), discoveredAsset));
                        } catch (Exception e) {
                            ms_logger.error("Caught error distributing event. CfgID={}", uuid.toString(), e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds the given event listeners to the list.
     *
     * @param eventListener The event listener to add.
     */
    private void addSimpleEventListener(IEventListener eventListener)
    {
        boolean found = false;
        // CopyOnWriteArrayList iterates over a snapshot, so removing cleared references during the
        // loop is allowed. Listeners are compared with equals, so an equal listener is never added
        // twice.
        for (WeakReference<IEventListener> ref : m_eventListeners) {
            IEventListener listener = ref.get();
            if (listener == null) {
                m_eventListeners.remove(ref);
            } else if (listener.equals(eventListener)) {
                found = true;
            }
        }

        if (!found) {
            m_eventListeners.add(new WeakReference<>(eventListener));
        }
    }

    /**
     * Removes the given event listeners from the list.
     *
     * @param eventListener The event listener to remove.
     */
    private void removeSimpleEventListener(IEventListener eventListener)
    {
        for (WeakReference<IEventListener> ref : m_eventListeners) {
            IEventListener listener = ref.get();
            if (listener == null || listener.equals(eventListener)) {
                m_eventListeners.remove(ref);
            }
        }
    }

    /**
     * Retrieves a copy of the list of active event listeners.
     *
     * @return A collection of the active event listeners.
     */
    @SuppressWarnings("Convert2streamapi")
    protected Collection<IEventListener> listEventListeners()
    {
        // A snapshot copy, so callers can iterate while listeners are added or removed. Collected
        // references are pruned along the way.
        Collection<IEventListener> listeners = new ArrayList<>();
        for (WeakReference<IEventListener> ref : m_eventListeners) {
            IEventListener listener = ref.get();
            if (listener != null) {
                listeners.add(listener);
            } else {
                m_eventListeners.remove(ref);
            }
        }
        return listeners;
    }

    /**
     * A method to get access to the service callback for testing.
     *
     * @return The callback used for the DHCP service test.
     */
    @VisibleForTesting
    ICallback<ServicePipelineEvent<CanonicalValues>> getCallback() {
        return m_serviceCallback;
    }

    /**
     * Returns all running port watchers.
     *
     * @return A collection of running port watchers.
     */
    @VisibleForTesting
    Collection<PortWatcherDataSourceImpl> getPortWatchers()
    {
        Collection<WatcherContainer> watchers = m_usedPorts.values();
        return watchers.stream().map(watcher -> watcher.m_portWatcher).collect(Collectors.toList());
    }

    /**
     * Simple callback that handles canonical values received from the DHCP log processor.
     */
    private class DHCPServiceCallback implements ICallback<ServicePipelineEvent<CanonicalValues>> {

        public void reportError(String message) {
            ms_logger.error("Received an error from the parser: {}", message);
        }

        public void reportError(Throwable throwable) {
            ms_logger.error("Received an error from the parser: {}", throwable.getMessage());
        }

        @Override
        public void put(ServicePipelineEvent<CanonicalValues> pipelineEvent) {
            CanonicalValues msg = pipelineEvent.getPayload();
            ms_logger.debug("canonical value received: {}", msg.toString());
            DiscoveredAssetDTO discoveredAsset = buildDiscoveredAsset(msg);
            fireAssetEvent(pipelineEvent.getEventSourceID(), discoveredAsset);
        }
    }

    /**
     * Converts a canonical-value object into a DiscoveredAssetDTO.
     *
     * @param event The canonical values to use when building the DiscoveredAssetDTO.
     * @return The DiscoveredAssetDTO object associated with the given values.
     */
    private DiscoveredAssetDTO buildDiscoveredAsset(CanonicalValues event) {
        String ipStringValue = null;
        String hostNameStringValue = null;
        String macAddressStringValue = null;
        long timeDiscovered = -1;
        // The IP comes from DESTINATION_IP first. It falls back to SOURCE_ADDRESS only when that
        // holds an IP address, and is otherwise null.
        IpAddressValue ipAddressValue = event.hasField(CanonicalField.DESTINATION_IP) ? (IpAddressValue) event.get(CanonicalField.DESTINATION_IP) : null;
        if (ipAddressValue != null) {
            ipStringValue = ipAddressValue.toString();
        } else {
            ipStringValue = event.hasField(CanonicalField.SOURCE_ADDRESS) && ((AddressValue) event.get(CanonicalField.SOURCE_ADDRESS)).isIpAddress() ?
                    ((AddressValue) event.get(CanonicalField.SOURCE_ADDRESS)).getIpAddress().toString() : null;
        }

        if (event.hasField(CanonicalField.SOURCE_HOSTNAME)) {
            HostNameValue hostNameValue = (HostNameValue) event.get(CanonicalField.SOURCE_HOSTNAME);
            if (hostNameValue != null) {
                hostNameStringValue = hostNameValue.toString();
            }
        }
        if (event.hasField(CanonicalField.ASSET_MAC)) {
            MacAddressValue macAddressValue = (MacAddressValue) event.get(CanonicalField.ASSET_MAC);
            if (macAddressValue != null) {
                // Colons are stripped, e.g. 00:1A:2B:3C:4D:5E becomes 001A2B3C4D5E.
                macAddressStringValue = macAddressValue.toString().replaceAll(":", "");
            }
        }
        // DATETIME must be stored as a Long or this cast throws. When it is absent, the asset
        // keeps the time -1.
        Long timeStamp = (Long) event.get(CanonicalField.DATETIME);
        if (timeStamp != null) {
            timeDiscovered = timeStamp;
        }
        return new DiscoveredAssetDTO(ipStringValue, hostNameStringValue, macAddressStringValue, timeDiscovered);
    }

    /**
     * Key object for keeping track of ports in use.
     */
    private static final class PortKey {

        private final int m_port;
        private final DHCPConfiguration.Protocol m_protocol;

        private PortKey(DHCPConfiguration configuration) {
            m_port = configuration.getPort();
            m_protocol = configuration.getProtocol();
        }

        @SuppressWarnings("SimplifiableIfStatement")
		@Override
        public boolean equals(Object o)
        {
            if (this == o) {
                return true;
            }

            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            PortKey portKey = (PortKey) o;

            if (m_port != portKey.m_port) {
                return false;
            }
            // Protocol is an enum, so comparing by identity is enough for equality.
            if (m_protocol != portKey.m_protocol) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode()
        {
            // For example, port 67 gives 31 * 67 + the protocol's hashCode, that is 2077 plus that
            // hash. The protocol must be non-null, or this line throws.
            int result = m_port;
            result = HASH_CODE_SEED * result + m_protocol.hashCode();
            return result;
        }
    }

    /**
     * Container class for port watchers consisting of the watcher itself.
     */
    private static final class WatcherContainer {

        private final PortWatcherDataSourceImpl m_portWatcher;

        private WatcherContainer(PortWatcherDataSourceImpl portWatcher) {
            m_portWatcher = portWatcher;
        }
    }
}
