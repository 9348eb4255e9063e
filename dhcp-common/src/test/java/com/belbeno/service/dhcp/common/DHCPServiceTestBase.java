/*
 * Gives each test a fresh DHCPService, installed with a provider whose every method returns null
 * and a byte-flipping encryptor, and stops it after the test. Configuration results and events
 * reach this object through the listener interfaces and wait in blocking queues. The assert
 * helpers take them from there in arrival order, with a timeout. Static helpers build directory
 * configurations, epoch times and free port numbers.
 */
package com.belbeno.service.dhcp.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.belbeno.service.api.IEncryptor;
import com.belbeno.service.api.IProvider;
import com.belbeno.service.dhcp.DHCPConfiguration;
import com.belbeno.service.dhcp.api.IDHCPConfigureResult;
import com.belbeno.service.dhcp.api.IDHCPListener;
import com.belbeno.service.event.Event;
import com.belbeno.service.event.api.IEventListener;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;

/** A DHCPService installed as the registry installs it, with this test as its config and event listener. */
public abstract class DHCPServiceTestBase implements IDHCPListener, IEventListener {
    protected DHCPService m_service;
    /**
     * Blocking queues let a test wait, with a timeout, for results delivered after the call has
     * returned.
     */
    private final BlockingQueue<IDHCPConfigureResult> m_results = new LinkedBlockingQueue<>();
    private final BlockingQueue<Event<?>> m_events = new LinkedBlockingQueue<>();

    @Before
    public void installService() {
        m_service = new DHCPService();
        // Every IProvider method called on this proxy returns null.
        m_service.installed((IProvider) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IProvider.class}, (p, m, a) -> null));
        // Its bytes are no valid text in any charset, as a cipher's are.
        m_service.setEncryptor(new IEncryptor() {
            public byte[] encrypt(String plaintext) {
                // getBytes gives a fresh array, so flipping it in place touches no caller data.
                return flip(plaintext.getBytes(StandardCharsets.UTF_8));
            }

            public String decrypt(byte[] ciphertext) {
                // The ciphertext is cloned so the caller's array stays unchanged.
                return new String(flip(ciphertext.clone()), StandardCharsets.UTF_8);
            }

            // XOR with 0x80 flips each byte's top bit, and applying it twice restores the input;
            // for example, 0x61 becomes 0xE1 and then 0x61 again.
            private byte[] flip(byte[] bytes) {
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] ^= 0x80;
                }
                return bytes;
            }
        });
        // Only results are registered here; each test passes itself as the event listener when it
        // starts a configuration.
        m_service.addConfigMessageListener(this);
    }

    @After
    public void stopService() {
        // Ends any configuration the test left running, freeing its ports for the next test.
        m_service.stop();
    }

    @Override
    public void configurationResult(IDHCPConfigureResult result) {
        m_results.add(result);
    }

    @Override
    @SuppressWarnings("rawtypes")
    public void eventOccured(Event event) {
        m_events.add(event);
    }

    /** The next configuration result, checked against the configuration and the status unless that is null. */
    protected IDHCPConfigureResult assertResult(DHCPConfiguration config, DHCPConfiguration.Status status) throws InterruptedException {
        // Waits up to 10 seconds; a missing result fails with the configuration named in the
        // message.
        IDHCPConfigureResult result = m_results.poll(10, TimeUnit.SECONDS);
        assertNotNull("no result for " + config, result);
        assertEquals(config.getID(), result.getID());
        if (status != null) {
            // The result's message becomes the failure text, which shows why the status differed.
            assertEquals(result.getMessage(), status, result.getStatus());
        }
        return result;
    }

    /** The next asset, checked to come for the configuration and to carry these values. */
    protected DiscoveredAssetDTO assertAsset(DHCPConfiguration config, String ip, String host, String mac) throws InterruptedException {
        // Waits up to 12 seconds for the next event.
        Event<?> event = m_events.poll(12, TimeUnit.SECONDS);
        assertNotNull("no asset for " + config, event);
        assertEquals(config.getID(), event.getEventSourceID().getEventID());
        DiscoveredAssetDTO asset = (DiscoveredAssetDTO) event.getWrappedObject();
        // The expected DTO has time 0, so this check relies on DTO equality ignoring the discovery
        // time. The directory test checks that time separately.
        assertEquals(new DiscoveredAssetDTO(ip, host, mac, 0), asset);
        return asset;
    }

    protected void assertNoAsset(long millis) throws InterruptedException {
        assertNull(m_events.poll(millis, TimeUnit.MILLISECONDS));
    }

    protected static long millis(int year, int month, int day, int hour, int minute, int second) {
        // Reads the values as local date and time in the system zone and converts them to epoch
        // milliseconds.
        return LocalDateTime.of(year, month, day, hour, minute, second).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    protected static int freePort() throws IOException {
        // Port 0 lets the OS pick a port. The socket closes before returning, so the number is
        // free but not held.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    protected static DHCPConfiguration dir(String directory, String user, String password) {
        // User and password may be null for a directory that needs no login.
        return new DHCPConfiguration("dir", directory, user, password, UUID.randomUUID());
    }
}
