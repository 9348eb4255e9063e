/*
 * Runs a DHCPProxyService against a DHCPServiceRemoter that wraps a real DHCPService, joined by
 * two in-memory link ends that hand each message straight to the other. One test walks a UDP
 * configuration through start, test, asset delivery, a faded link, stop, restart with a new
 * listener, stop of all, validation and a reset link. Binding the port again after a stop is how
 * the test shows that the remote service released it.
 */
package com.belbeno.service.dhcp.common.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belbeno.service.common.api.PxyMessageConnection;
import com.belbeno.service.common.registry.Provider;
import com.belbeno.service.dhcp.DHCPConfiguration;
import com.belbeno.service.dhcp.api.IDHCPConfigureResult;
import com.belbeno.service.dhcp.api.IDHCPListener;
import com.belbeno.service.dhcp.common.DHCPService;
import com.belbeno.service.dhcp.common.DiscoveredAssetDTO;
import com.belbeno.service.event.Event;
import com.belbeno.service.event.api.IEventListener;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class DHCPProxyServiceRemoterTest {
    @Test
    public void proxyDrivesARemoteServiceThroughItsRemoter() throws Exception {
        End proxyEnd = new End();
        End remoterEnd = new End();
        // Each end must know the other before any message is sent, because sendMessage follows
        // m_other.
        proxyEnd.m_other = remoterEnd;
        remoterEnd.m_other = proxyEnd;
        DHCPService service = new DHCPService();
        service.installed(new Provider(() -> "B", true));
        // The remoter serves the real service on one end, and the proxy talks through the other.
        DHCPServiceRemoter remoter = new DHCPServiceRemoter(service, remoterEnd);
        DHCPProxyService proxy = new DHCPProxyService(proxyEnd);
        // Both ends go ONLINE before the first call through the proxy.
        remoterEnd.state(PxyMessageConnection.State.ONLINE);
        proxyEnd.state(PxyMessageConnection.State.ONLINE);

        BlockingQueue<IDHCPConfigureResult> results = new LinkedBlockingQueue<>();
        BlockingQueue<Event> events = new LinkedBlockingQueue<>();
        // Results and events go into queues so each step can wait up to five seconds.
        IDHCPListener resultListener = results::add;
        IEventListener eventListener = events::add;
        proxy.addConfigMessageListener(resultListener);

        // The port is only picked and released here, for the service to bind.
        int port = freeUdpPort();
        DHCPConfiguration config = new DHCPConfiguration("udp", port, DHCPConfiguration.Protocol.UDP,
                DHCPConfiguration.Source.MICROSOFT_DHCP, UUID.randomUUID());
        // The start travels over the link, and its RUNNING result comes back to the proxy's
        // listener.
        proxy.startConfiguration(config, eventListener);
        IDHCPConfigureResult result = results.poll(5, TimeUnit.SECONDS);
        assertEquals(DHCPConfiguration.Status.RUNNING, result.getStatus());
        assertEquals(config.getID(), result.getID());
        assertTrue(proxy.isConfigActive(config));
        proxy.testConfig(config);
        assertEquals(DHCPConfiguration.Status.RUNNING, results.poll(5, TimeUnit.SECONDS).getStatus());

        // A bare Microsoft audit record that ends after the MAC column is enough for an asset.
        sendLine(port, "10,06/15/24,10:00:00,Assign,192.168.1.20,host1.example.com,001A2B3C4D5E,");
        Event event = events.poll(5, TimeUnit.SECONDS);
        // The event keeps the configuration's ID as its source across the link.
        assertEquals(config.getID(), event.getEventSourceID().getEventID());
        DiscoveredAssetDTO asset = (DiscoveredAssetDTO) event.getWrappedObject();
        assertEquals("192.168.1.20", asset.getIp());
        assertEquals("001A2B3C4D5E", asset.getMacAddress());

        // A faded link loses events instead of queueing them.
        remoterEnd.state(PxyMessageConnection.State.FADED);
        sendLine(port, "10,06/15/24,10:00:01,Assign,192.168.1.21,host2.example.com,001A2B3C4D5F,");
        // One second with no event shows that the faded link dropped it.
        assertNull(events.poll(1, TimeUnit.SECONDS));
        remoterEnd.state(PxyMessageConnection.State.ONLINE);

        // STOP and STOP_ALL free the port on B, and the proxy no longer holds the configuration active
        // nor its listener: a new start's listener gets the events.
        proxy.stopConfiguration(config.getID());
        assertFalse(proxy.isConfigActive(config));
        // Binding the port succeeds only if the remote service closed it; otherwise the
        // BindException fails the test.
        new DatagramSocket(port, InetAddress.getLoopbackAddress()).close();
        BlockingQueue<Event> restartEvents = new LinkedBlockingQueue<>();
        // Restarts with a different listener queue, and the events must reach that queue.
        proxy.startConfiguration(config, restartEvents::add);
        assertEquals(DHCPConfiguration.Status.RUNNING, results.poll(5, TimeUnit.SECONDS).getStatus());
        sendLine(port, "10,06/15/24,10:00:02,Assign,192.168.1.22,host3.example.com,001A2B3C4D60,");
        assertEquals(config.getID(), restartEvents.poll(5, TimeUnit.SECONDS).getEventSourceID().getEventID());
        // stop() on the proxy stops every configuration, after which the proxy holds none active.
        proxy.stop();
        assertFalse(proxy.isConfigActive(config));
        // After the stop, validation finds the port free and reports AVAILABLE.
        proxy.validateConfig(config);
        assertEquals(DHCPConfiguration.Status.AVAILABLE, results.poll(5, TimeUnit.SECONDS).getStatus());

        // A reset link (the peer came back as a new instance) stops what the peer had started.
        proxy.startConfiguration(config, eventListener);
        assertEquals(DHCPConfiguration.Status.RUNNING, results.poll(5, TimeUnit.SECONDS).getStatus());
        // Going OFFLINE acts as the reset, and the bind that follows checks that the port was
        // freed.
        remoterEnd.state(PxyMessageConnection.State.OFFLINE);
        new DatagramSocket(port, InetAddress.getLoopbackAddress()).close();
    }

    private static int freeUdpPort() throws Exception {
        // Port 0 on loopback lets the OS pick a port; the socket closes on return.
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /**
     * Appends a newline and sends the line as one datagram to the loopback port.
     */
    private static void sendLine(int port, String line) throws Exception {
        byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), port));
        }
    }

    /** One end of an in-memory link: what it sends is delivered at the other end. */
    private static final class End extends PxyMessageConnection {
        @Override
        public void sendMessage(String message) {
            m_other.deliverMessage(message);
        }

        @Override
        public String getRemoteID() {
            return "peer";
        }

        /**
         * Exposes the protected setState so the test can move each end between states.
         */
        void state(State state) {
            setState(state);
        }

        /**
         * Set after both ends exist; a message sent before that has no target.
         */
        private End m_other;
    }
}
