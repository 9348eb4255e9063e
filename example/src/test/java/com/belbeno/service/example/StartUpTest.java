/*
 * Checks the real SPI start-up path with only DHCP-1 authorised. It expects a local provider, the
 * DHCP service installed on it, no Sonar service, and exactly one provider-added and one
 * service-installed event. A latch holds the orchestration thread while the test fetches the
 * registry and attaches listeners. The test then releases the thread and waits for a task queued
 * later, so its assertions run after the start-up work.
 */
package com.belbeno.service.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belbeno.service.api.IProvider;
import com.belbeno.service.api.IProviderRegistry;
import com.belbeno.service.api.IProviderRegistryListener;
import com.belbeno.service.api.IProviderService;
import com.belbeno.service.api.IServiceAvailabilityListener;
import com.belbeno.service.api.SPILookup;
import com.belbeno.service.common.concurrent.ServiceOrchestrationThread;
import com.belbeno.service.dhcp.api.IDHCPService;
import com.belbeno.service.sonar.api.ISonarService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class StartUpTest {
    @Test
    public void registryInstallsOnlyAuthorisedServicesOnLocalAndTellsListeners() throws Exception {
        // Set before the registry is first looked up, so that only DHCP-1 passes the authorizer
        // during start-up.
        System.setProperty("example.services", "DHCP-1");
        List<String> heard = new CopyOnWriteArrayList<>();
        // Hold the orchestration thread so the listeners are in place before the registry starts.
        CountDownLatch release = new CountDownLatch(1);
        // This task is queued first and holds the orchestration thread until release.countDown()
        // is called.
        ServiceOrchestrationThread.invokeLater(() -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        IProviderRegistry registry = SPILookup.getService(IProviderRegistry.class);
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
                heard.add("installed " + service.getClass().getSimpleName() + " on " + provider.getName());
            }

            public void serviceUninstalled(IProvider provider, IProviderService service) {
                heard.add("uninstalled " + service.getClass().getSimpleName());
            }
        });
        release.countDown();
        CountDownLatch started = new CountDownLatch(1);
        // Queued behind the registry's start-up work, so once it counts down, that work has
        // already run.
        ServiceOrchestrationThread.invokeLater(started::countDown);
        started.await();

        IProvider local = registry.getLocalProvider();
        assertTrue(local.isLocal());
        // The local provider is addressed by the name LOCAL.
        assertEquals(IProviderService.State.INSTALLED, registry.getService(IDHCPService.class, "LOCAL").getState());
        assertNull(local.getService(ISonarService.class));
        assertEquals(1, registry.getServices(IDHCPService.class).size());
        assertNotNull(registry.getProvider("LOCAL"));
        // An exact list: any extra provider or service event, or a different order, fails the
        // test.
        assertEquals(List.of("added LOCAL", "installed DHCPService on LOCAL"), heard);
    }
}
