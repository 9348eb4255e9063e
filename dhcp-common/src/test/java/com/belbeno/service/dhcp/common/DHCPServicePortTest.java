/*
 * Starts port configurations on free loopback ports, sends syslog text over UDP datagrams or TCP
 * connections, and checks the assets and configuration results the service reports. The source
 * picks the parser: INFOBLOX_TRINZIC reads ISC dhcpd lines, MICROSOFT_DHCP reads audit records
 * behind a syslog prefix, and lines in the other format give nothing. Further tests cover how
 * validation, testing and starting treat taken, zero and out-of-range ports. They also check that
 * stopping a configuration, removing the listener or stopping the service closes the sockets.
 */
package com.belbeno.service.dhcp.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belbeno.service.dhcp.DHCPConfiguration.Protocol;
import com.belbeno.service.dhcp.DHCPConfiguration.Source;
import com.belbeno.service.dhcp.DHCPConfiguration.Status;
import com.belbeno.service.dhcp.DHCPConfiguration;

import java.io.IOException;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Year;
import java.util.UUID;

import org.junit.Test;

/** Syslog lines received on TCP and UDP ports. */
public class DHCPServicePortTest extends DHCPServiceTestBase {
    /**
     * A DHCPACK that names the IP, a colon-separated MAC and the host in parentheses. Its syslog
     * stamp has no year.
     */
    static final String ISC_ACK = "<30>Dec 14 09:15:02 dhcp1 dhcpd[812]: DHCPACK on 10.20.0.15 to 00:1a:2b:3c:4d:5e (printer-3) via eth1";

    static DHCPConfiguration port(String name, Protocol protocol, int port, Source source) {
        return new DHCPConfiguration(name, port, protocol, source, UUID.randomUUID());
    }

    /**
     * All the text goes into one datagram, so several newline-separated lines arrive together.
     */
    static void sendUdp(int port, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), port));
        }
    }

    /**
     * The connection is closed right after the write, which ends the stream.
     */
    static void sendTcp(int port, String text) throws IOException {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            socket.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Each start asks for a fresh free port and consumes the RUNNING result before returning.
     */
    DHCPConfiguration start(Protocol protocol, Source source) throws Exception {
        DHCPConfiguration config = port("p", protocol, freePort(), source);
        m_service.startConfiguration(config, this);
        assertResult(config, Status.RUNNING);
        return config;
    }

    @Test
    public void udpDatagramsInIscFormatGiveAssets() throws Exception {
        DHCPConfiguration config = start(Protocol.UDP, Source.INFOBLOX_TRINZIC);
        m_service.testConfig(config);
        assertResult(config, Status.RUNNING);
        sendUdp(config.getPort(), ISC_ACK + "\n"
                + "<30>Dec 14 09:15:03 dhcp1 dhcpd[812]: DHCPREQUEST for 10.20.0.16 (10.20.0.1) from 00:1a:2b:3c:4d:5f (cam-2) via eth1\n"
                + "<30>Dec 14 09:15:04 dhcp1 dhcpd[812]: DHCPOFFER on 10.20.0.17 to 00:1a:2b:3c:4d:60 via eth1");
        DiscoveredAssetDTO printer = assertAsset(config, "10.20.0.15", "printer-3", "001A2B3C4D5E");
        // The stamp has no year, so the current year is used, in the local zone.
        assertEquals(millis(Year.now().getValue(), 12, 14, 9, 15, 2), printer.getTimeDiscovered());
        assertAsset(config, "10.20.0.16", "cam-2", "001A2B3C4D5F");
        assertNoAsset(300);
    }

    @Test
    public void tcpLinesInMicrosoftFormatGiveAssets() throws Exception {
        DHCPConfiguration config = start(Protocol.TCP, Source.MICROSOFT_DHCP);
        // Only the first line carries a syslog prefix. The ISC line is not in Microsoft format, so
        // exactly two assets are expected.
        sendTcp(config.getPort(), "<134>Dec 14 09:15:02 dhcpsrv MSDHCP: " + DHCPServiceDirectoryTest.LAPTOP
                + DHCPServiceDirectoryTest.PHONE + ISC_ACK + "\n");
        assertAsset(config, "192.168.10.21", "laptop-7.corp.example", "00155D0A1B2C");
        assertAsset(config, "192.168.10.30", "phone-1.corp.example", "00155D0A1B30");
        assertNoAsset(300);
    }

    @Test
    public void validateConfigBindsThePortBriefly() throws Exception {
        DHCPConfiguration free = port("free", Protocol.TCP, freePort(), Source.MICROSOFT_DHCP);
        m_service.validateConfig(free);
        // A port that can be bound validates as AVAILABLE.
        assertResult(free, Status.AVAILABLE);
        // While this socket holds the UDP port, validation cannot bind it and reports FATAL_ERROR.
        try (DatagramSocket held = new DatagramSocket()) {
            DHCPConfiguration used = port("used", Protocol.UDP, held.getLocalPort(), Source.MICROSOFT_DHCP);
            m_service.validateConfig(used);
            assertResult(used, Status.FATAL_ERROR);
        }
        // Port 0 is refused by both validation and test, even though a bind to 0 would take any
        // free port.
        DHCPConfiguration zero = port("zero", Protocol.UDP, 0, Source.MICROSOFT_DHCP);
        m_service.validateConfig(zero);
        assertResult(zero, Status.FATAL_ERROR);
        m_service.testConfig(zero);
        assertResult(zero, Status.FATAL_ERROR);
    }

    @Test
    public void startIsRefusedOnATakenOrInvalidPort() throws Exception {
        DHCPConfiguration first = start(Protocol.UDP, Source.INFOBLOX_TRINZIC);
        // A second configuration on a port the first still holds is refused, whatever its source.
        DHCPConfiguration second = port("second", Protocol.UDP, first.getPort(), Source.MICROSOFT_DHCP);
        m_service.startConfiguration(second, this);
        assertResult(second, Status.FATAL_ERROR);
        try (ServerSocket held = new ServerSocket(0)) {
            DHCPConfiguration taken = port("taken", Protocol.TCP, held.getLocalPort(), Source.MICROSOFT_DHCP);
            m_service.startConfiguration(taken, this);
            assertResult(taken, Status.FATAL_ERROR);
        }
        // 70000 lies above the highest port number, 65535.
        DHCPConfiguration outOfRange = port("outOfRange", Protocol.TCP, 70000, Source.MICROSOFT_DHCP);
        m_service.startConfiguration(outOfRange, this);
        assertResult(outOfRange, Status.FATAL_ERROR);
    }

    @Test
    public void stoppedSourcesFallSilent() throws Exception {
        DHCPConfiguration udp = start(Protocol.UDP, Source.INFOBLOX_TRINZIC);
        DHCPConfiguration tcp = start(Protocol.TCP, Source.MICROSOFT_DHCP);
        m_service.stopConfiguration(udp.getID());
        assertFalse(m_service.isConfigActive(udp));
        // Once stopped, the configuration tests as FATAL_ERROR.
        m_service.testConfig(udp);
        assertResult(udp, Status.FATAL_ERROR);
        // The datagram goes to a closed port, so nothing arrives.
        sendUdp(udp.getPort(), ISC_ACK);
        assertNoAsset(500);
        assertTrue(m_service.isConfigActive(tcp));
        // Removing this listener also closes the TCP configuration started with it, so connections
        // are refused.
        m_service.removeEventListener(this);
        assertRefused(tcp.getPort());

        DHCPConfiguration again = start(Protocol.TCP, Source.MICROSOFT_DHCP);
        // stop() ends every configuration that is still active.
        m_service.stop();
        assertFalse(m_service.isConfigActive(again));
        assertRefused(again.getPort());
    }

    /**
     * A successful connect means the port still listens. Only a ConnectException counts as closed;
     * other IOExceptions propagate.
     */
    static void assertRefused(int port) throws IOException {
        try {
            sendTcp(port, DHCPServiceDirectoryTest.LAPTOP);
            fail("port " + port + " still listens");
        } catch (ConnectException expected) {
            // closed
        }
    }
}
