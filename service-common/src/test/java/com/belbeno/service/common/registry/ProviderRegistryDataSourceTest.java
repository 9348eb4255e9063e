/*
 * Drives a ProviderRegistry through stub data sources and checks how it follows the NX_PRIMARY
 * one. It covers which source the registry picks and how snapshot states map to provider states.
 * It also covers how repeated or unknown reports are handled, and that removing a provider
 * uninstalls its services first. Events go in through the listener the registry registered on the
 * stub, and sync lets the orchestration thread process them before each round of assertions. The
 * listeners record events as strings, so the final list fixes both which events fire and their
 * order.
 */
package com.belbeno.service.common.registry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belbeno.service.api.IProvider;
import com.belbeno.service.api.IProviderID;
import com.belbeno.service.api.IProviderRegistryListener;
import com.belbeno.service.api.IProviderService;
import com.belbeno.service.api.IServiceAvailabilityListener;
import com.belbeno.service.api.SPILookup;
import com.belbeno.service.api.registry.IProviderDataSource;
import com.belbeno.service.api.registry.IProviderDatasourceListener;
import com.belbeno.service.common.AbstractProviderService;
import com.belbeno.service.common.concurrent.ServiceOrchestrationThread;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ProviderRegistryDataSourceTest {
    @Test
    public void registryFollowsThePrimaryDataSource() throws Exception {
        // Each lambda supplies getName but does not override equals, so these ids compare by
        // identity and p3 must be reused rather than rebuilt.
        IProviderID p1 = () -> "P1", p2 = () -> "P2", p3 = () -> "P3";
        Source secondary = new Source(IProviderDataSource.Type.NX_SECONDARY, Map.of());
        Source primary = new Source(IProviderDataSource.Type.NX_PRIMARY, Map.of(p1, true, p2, false));
        // Both stubs come through the SPI override, secondary first.
        SPILookup.setOverride(IProviderDataSource.class, secondary, primary);
        ProviderRegistry registry = new ProviderRegistry();
        sync();

        // The NX_PRIMARY source after the first one wins; its snapshot is taken in with its states.
        assertNull(secondary.m_listener);
        assertEquals(IProvider.State.ONLINE, registry.getProvider(p1).getState());
        // A false in the snapshot leaves p2's state null rather than OFFLINE.
        assertNull(registry.getProvider(p2).getState());
        assertFalse(registry.getProvider(p1).isLocal());
        assertTrue(registry.getLocalProvider().isLocal());

        List<String> heard = new CopyOnWriteArrayList<>();
        registry.addListener(new IProviderRegistryListener() {
            public void providerAdded(IProvider provider) {
                heard.add("added " + provider.getName());
            }

            public void providerRemoved(IProvider provider) {
                heard.add("removed " + provider.getName());
            }
        });
        registry.addServiceListener(new IServiceAvailabilityListener() {
            public void serviceInstalled(IProvider provider, IProviderService service) {
                heard.add("installed on " + provider.getName());
            }

            public void serviceUninstalled(IProvider provider, IProviderService service) {
                heard.add("uninstalled from " + provider.getName());
            }
        });

        IProviderDatasourceListener source = primary.m_listener;
        source.providerDiscovered(p3);
        // A repeated discovery adds nothing, so "added P3" appears only once.
        source.providerDiscovered(p3);
        source.providerOnline(p3);
        sync();
        assertEquals(IProvider.State.ONLINE, registry.getProvider(p3).getState());
        source.providerOffline(p3);
        // Reports for an id the registry does not hold are dropped, not turned into providers.
        source.providerOnline(() -> "ghost");
        source.providerOffline(() -> "ghost");
        sync();
        assertEquals(IProvider.State.OFFLINE, registry.getProvider(p3).getState());
        // Four providers: the local one, P1, P2 and P3. The ghost id was not added.
        assertEquals(4, registry.getAllProviders().size());

        // Removal uninstalls the provider's services before the provider leaves the registry.
        AbstractProviderService service = new AbstractProviderService() {
        };
        // Installed directly, so the listener records "installed on P3".
        registry.installService(registry.getProvider(p3), service);
        source.providerRemoved(p3);
        // The second removal finds no provider and produces no further events.
        source.providerRemoved(p3);
        sync();
        assertNull(registry.getProvider(p3));
        // The removed provider's service ends in COMPLETE.
        assertEquals(IProviderService.State.COMPLETE, service.getState());
        assertEquals(List.of("added P3", "installed on P3", "uninstalled from P3", "removed P3"), heard);
    }

    /** Waits for the orchestration thread's queue, and for tasks those tasks queue. */
    private static void sync() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The outer task runs after everything already queued, and the inner task lands behind
        // whatever those tasks queued in turn. The test fails if this takes more than five
        // seconds.
        ServiceOrchestrationThread.invokeLater(() -> ServiceOrchestrationThread.invokeLater(done::countDown));
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    private static final class Source implements IProviderDataSource {
        Source(Type type, Map<IProviderID, Boolean> providers) {
            m_type = type;
            m_providers = providers;
        }

        public Type getType() {
            return m_type;
        }

        public void addDatasourceListener(IProviderDatasourceListener listener) {
            // Keeps only the latest listener, which is the one the test drives.
            m_listener = listener;
        }

        public void removeDatasourceListener(IProviderDatasourceListener listener) {
        }

        public Map<IProviderID, Boolean> getAllProviders() {
            return m_providers;
        }

        private final Type m_type;
        private final Map<IProviderID, Boolean> m_providers;
        /**
         * volatile, so a listener registered from another thread is visible to the test thread.
         */
        private volatile IProviderDatasourceListener m_listener;
    }
}
