/* Stand-in for outside code (the log collector library), which no registry serves: written from its callers in dhcp-common. */
package com.belbeno.razor.collector.datasource.portwatcher.impl;

import com.belbeno.razor.collector.api.ConfigurationException;
import com.belbeno.razor.collector.api.Event;
import com.belbeno.razor.collector.api.base.AbstractDataSource;
import com.belbeno.razor.collector.api.data.IpProtocol;
import com.belbeno.razor.collector.common.portwatcher.PortWatcherConfig;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives syslog text on a port: over TCP each line is an event, over UDP each datagram. This
 * stand-in listens on the loopback address only.
 */
public class PortWatcherDataSourceImpl extends AbstractDataSource<PortWatcherConfig> {
    public void updated(String id, String jsonConfig) {
        m_id = id;
        m_config = new Gson().fromJson(jsonConfig, PortWatcherConfig.class);
    }

    public void updateConfiguration(PortWatcherConfig config) throws ConfigurationException {
        if (config.getPort() < 1 || config.getPort() > 65535) {
            throw new ConfigurationException("Invalid port: " + config.getPort());
        }
        m_config = config;
    }

    public synchronized void start() throws ConfigurationException {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), m_config.getPort());
        try {
            if (m_config.getProtocol() == IpProtocol.TCP) {
                ServerSocket server = new ServerSocket();
                m_open.add(server);
                server.bind(address);
                m_listener = listen("TCP", () -> acceptLoop(server));
            } else {
                DatagramSocket socket = new DatagramSocket(null);
                m_open.add(socket);
                socket.bind(address);
                m_listener = listen("UDP", () -> receiveLoop(socket));
            }
        } catch (IOException e) {
            stop();
            throw new ConfigurationException("Cannot listen on " + m_config.getProtocol() + " port " + m_config.getPort() + ": " + e.getMessage(), e);
        }
    }

    @Override
    public synchronized void stop() {
        for (Closeable closeable : m_open) {
            try {
                closeable.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
        m_open.clear();
        // A socket closed while a thread waits on it is released only once that thread wakes up
        try {
            if (m_listener != null && m_listener != Thread.currentThread()) {
                m_listener.join(1000);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private Thread listen(String kind, Runnable loop) {
        Thread thread = new Thread(loop, "PortWatcher-" + kind + "-" + m_config.getPort());
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private void acceptLoop(ServerSocket server) {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                m_open.add(client);
                listen("TCP", () -> readLines(client));
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void readLines(Socket client) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                m_callback.put(new Event(m_id, line));
            }
        } catch (IOException e) {
            // connection closed
        } finally {
            m_open.remove(client);
        }
    }

    private void receiveLoop(DatagramSocket socket) {
        byte[] buffer = new byte[65535];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                m_callback.put(new Event(m_id, new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8)));
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private PortWatcherConfig m_config;
    private Thread m_listener;
    private final List<Closeable> m_open = new CopyOnWriteArrayList<>();
}
