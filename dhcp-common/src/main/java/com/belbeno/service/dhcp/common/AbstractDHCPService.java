/*
 * Tracks the status of each DHCP data source and passes configuration results on to listeners.
 * testConfig sends a configuration to one of two subclass checks, chosen by its collection method.
 * Subclasses report outcomes through postConfigurationResult, which stores the status under a
 * DHCPEventSourceKey and then notifies each live listener. isConfigActive reads that shared status
 * map, datasourceRemoved drops one entry and stop clears them all. Listeners are held by weak
 * reference, so one that is no longer otherwise referenced can be collected; its dead entry is
 * pruned on the next add, remove or post pass.
 */
package com.belbeno.service.dhcp.common;

import com.belbeno.service.common.AbstractProviderService;
import com.belbeno.service.dhcp.DHCPConfiguration;
import com.belbeno.service.dhcp.api.IDHCPListener;
import com.belbeno.service.dhcp.api.IDHCPService;
import com.belbeno.service.dhcp.common.impl.DHCPConfigureResult;
import com.belbeno.service.dhcp.common.impl.DHCPEventSourceKey;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDHCPService extends AbstractProviderService implements IDHCPService {

	/**
     * Create an instance of the DHCP service.
     */
    public AbstractDHCPService() {
        super();
    }

    @Override
    public void testConfig(DHCPConfiguration dhcpConfiguration){

        m_logger.debug("Testing dhcp configuration: {}", dhcpConfiguration);

        // Only DIRECTORY_WATCHER goes to the directory check; any other method, including a null
        // one, is tested as a port watcher.
        if (dhcpConfiguration.getDiscoveryCollectionMethod() == DHCPConfiguration.DiscoveryCollectionMethod.DIRECTORY_WATCHER) {
            testDirWatcherConfig(dhcpConfiguration);
        }else {
            testPortWatcherConfig(dhcpConfiguration);
        }
    }

    @Override
    public boolean isConfigActive(DHCPConfiguration config){
        boolean result = false;
        // An unknown key gives a null status and so false. Only AVAILABLE and RUNNING count as
        // active, so any other stored status also gives false.
        DHCPEventSourceKey key = new DHCPEventSourceKey(config);
        DHCPConfiguration.Status status = m_directoriesAndStatus.get(key);
        Set<DHCPConfiguration.Status> goodStatuses = new HashSet<>(2);
        goodStatuses.add(DHCPConfiguration.Status.AVAILABLE);
        goodStatuses.add(DHCPConfiguration.Status.RUNNING);

        if (status != null) {
            if (goodStatuses.contains(status)) {
                result = true;
            }
        }

        return result;
    }
    
    @Override
    public void stop() {
    	// Only the status map is cleared and registered listeners stay. Afterwards isConfigActive
    	// returns false for every configuration until new results are posted.
    	m_directoriesAndStatus.clear();
    }
    
    @Override
    public void addConfigMessageListener(IDHCPListener listener) {
        boolean found = false;
        // Iterating a CopyOnWriteArrayList walks a snapshot, so removing dead references inside
        // the loop does not disturb the walk. Duplicates are found by equals, so a listener that
        // is already registered is not added a second time.
        for (WeakReference<IDHCPListener> ref : m_configListeners) {
            IDHCPListener compare = ref.get();
            if (compare == null)  {
                m_configListeners.remove(ref);
            }else if (compare.equals(listener)) {
                found = true;
            }
        }
        
        if (!found) {
            m_configListeners.add(new WeakReference<>(listener));  
        }
    }

    @Override
    public void removeConfigMessageListener(IDHCPListener listener) {
        // Removes every entry equal to the listener together with any collected reference.
        // Removing a listener that was never added changes nothing beyond that pruning.
        for (WeakReference<IDHCPListener> ref : m_configListeners) {
            IDHCPListener compare = ref.get();
            if (compare == null || compare.equals(listener))  {
                m_configListeners.remove(ref);
            }
        }
    }
    
    protected abstract void testDirWatcherConfig(DHCPConfiguration dhcpConfiguration);
    protected abstract void testPortWatcherConfig(DHCPConfiguration dhcpConfiguration);
    
    protected void postConfigurationResult(DHCPConfigureResult message) {
        if (message != null) {
            
            //update the status
            DHCPEventSourceKey key = new DHCPEventSourceKey(message);
            // The status is stored before any listener is called, so a listener that calls
            // isConfigActive from its callback already sees the new status.
            m_directoriesAndStatus.put(key, message.getStatus());
            
            for (WeakReference<IDHCPListener> ref : m_configListeners) {
                IDHCPListener listener = ref.get();
                if (listener == null) {
                    m_configListeners.remove(ref);
                } else {
                    // An exception from one listener is logged, and delivery continues with the
                    // rest of the snapshot.
                    try {
                        m_logger.debug("  -> posting to listener: {}", listener);
                        listener.configurationResult(message);
                    } catch (Exception e) {
                        m_logger.error("Caught error distributing asset change event.", e);
                    }
                }
            }
            
        }
        
    }

    /**
     * Removes the stored status of a datasource based on its event source key.
     * <p>
     * Implementations can use this method to remove an old key that is no longer in use.
     *
     * @param key
     *        The key of the data source to remove
     */
    protected void datasourceRemoved(DHCPEventSourceKey key) {
    	m_directoriesAndStatus.remove(key);
    }

    //members
    private final Logger m_logger = LoggerFactory.getLogger(this.getClass());
    private final Map<DHCPEventSourceKey, DHCPConfiguration.Status> m_directoriesAndStatus = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList<WeakReference<IDHCPListener>> m_configListeners = new CopyOnWriteArrayList<>();
}
