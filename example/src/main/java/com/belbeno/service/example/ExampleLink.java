/*
 * Connects this host to peer hosts over loopback TCP and reports each peer to the registry as a
 * provider. Every connection, accepted or dialled, runs on its own daemon thread: it exchanges
 * names, then passes each line it receives to the message listeners. m_peers records every peer
 * ever linked together with its online flag, and m_links holds the writer for each live link,
 * which sendMessage uses. start wires the SPI instance into the communication handler and defers
 * open to the orchestration thread.
 */
package com.belbeno.service.example;

import com.belbeno.service.api.IProviderID;
import com.belbeno.service.api.SPILookup;
import com.belbeno.service.api.registry.IProviderDataSource;
import com.belbeno.service.api.registry.IProviderDatasourceListener;
import com.belbeno.service.api.remote.ICommunicationHandler;
import com.belbeno.service.api.remote.IProviderMessageConnection;
import com.belbeno.service.api.remote.IProviderMessageListener;
import com.belbeno.service.common.concurrent.ServiceOrchestrationThread;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The host's link to other example hosts and its provider data source (found by the registry
 * through SPI). Settings: example.name (this host's provider name), example.port (a loopback port
 * to listen on) and example.peers (comma separated loopback ports to connect to, retried every
 * second while the link is down). Each link is one TCP connection carrying one message a line both
 * ways; the first line names the sender. A peer is discovered and online while its link is up,
 * offline once it drops.
 */
public class ExampleLink implements IProviderDataSource, IProviderMessageConnection {

    /** Hands the link to the communication handler and opens it once the handler listens. */
    static void start() {
        // The cast assumes the SPI lookup returns this class for IProviderDataSource. Any other
        // implementation throws ClassCastException here.
        ExampleLink link = (ExampleLink) SPILookup.getService(IProviderDataSource.class);
        SPILookup.getService(ICommunicationHandler.class).setMessageConnection(link);
        ServiceOrchestrationThread.invokeLater(link::open);
    }

    @Override
    public Type getType() {
        return Type.NX_PRIMARY;
    }

    @Override
    public void addDatasourceListener(IProviderDatasourceListener listener) {
        m_sourceListeners.addIfAbsent(listener);
    }

    @Override
    public void removeDatasourceListener(IProviderDatasourceListener listener) {
        m_sourceListeners.remove(listener);
    }

    @Override
    public Map<IProviderID, Boolean> getAllProviders() {
        // Returns a copy, so the caller's snapshot does not change as links come and go. A value
        // of true means the peer is online.
        return new HashMap<>(m_peers);
    }

    @Override
    public void addMessageListener(IProviderMessageListener listener) {
        m_messageListeners.addIfAbsent(listener);
    }

    @Override
    public void removeMessageListener(IProviderMessageListener listener) {
        m_messageListeners.remove(listener);
    }

    @Override
    public void sendMessage(IProviderID id, Object message) {
        // Only live links are in m_links. A message to an offline or unknown peer is logged and
        // dropped, never queued.
        Writer out = m_links.get(id);
        if (out == null) {
            LOGGER.warn("No link to {}, message dropped.", id);
            return;
        }
        try {
            // The message's string form is sent as one line, so a message containing a newline
            // arrives as several messages.
            send(out, String.valueOf(message));
        } catch (IOException e) {
            LOGGER.warn("Could not send to {}: {}", id, e.toString());
        }
    }

    private void open() {
        // With no port set, this host only dials out and accepts no connections.
        String port = System.getProperty("example.port", "");
        if (!port.isEmpty()) {
            try {
                // Binds to loopback only, with a backlog of 50. A non-numeric port throws
                // NumberFormatException, which the IOException catch here does not handle.
                ServerSocket server = new ServerSocket(Integer.parseInt(port), 50, InetAddress.getLoopbackAddress());
                daemon(() -> {
                    // The loop runs until accept throws, and daemon's catch then ends the thread.
                    while (true) {
                        Socket socket = server.accept();
                        // Each accepted socket gets its own thread, so several peers can be linked
                        // at once.
                        daemon(() -> serve(socket));
                    }
                });
            } catch (IOException e) {
                System.out.println("Cannot listen on port " + port + ": " + e);
            }
        }
        for (String peer : System.getProperty("example.peers", "").split(",")) {
            if (!peer.isBlank()) {
                daemon(() -> {
                    while (true) {
                        try {
                            // serve blocks for the whole life of a link, so this loop redials only
                            // after the link drops or the connect fails. For example, with peers
                            // "7001,7002", two threads each redial their own port one second after
                            // every drop.
                            serve(new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(peer.trim())));
                        } catch (IOException e) {
                            // Not up yet, or gone: try again.
                        }
                        // An InterruptedException from sleep is not caught here, so it ends the
                        // thread through daemon's catch.
                        Thread.sleep(1000);
                    }
                });
            }
        }
    }

    /** Runs one link until it drops. */
    private void serve(Socket socket) throws IOException {
        // try-with-resources closes the socket on every exit path, including when the peer never
        // sends a name.
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            // Both sides write their name before reading, so neither waits on the other. Then each
            // blocks until the peer's name arrives.
            send(out, m_name);
            String name = in.readLine();
            if (name == null) {
                return;
            }
            // Ids compare by name, so a peer that reconnects maps to the same entries in both
            // maps.
            ExampleProviderID peer = new ExampleProviderID(name);
            // The writer is stored before listeners are told, so a listener can send to the peer
            // straight away.
            m_links.put(peer, out);
            System.out.println("link up: " + name);
            // put returns null only on the first link with this name. Discovery is therefore
            // reported once per name, while online is reported on every link.
            boolean known = m_peers.put(peer, true) != null;
            for (IProviderDatasourceListener listener : m_sourceListeners) {
                if (!known) {
                    listener.providerDiscovered(peer);
                }
                listener.providerOnline(peer);
            }
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    for (IProviderMessageListener listener : m_messageListeners) {
                        listener.messageReceived(peer, line);
                    }
                }
            } finally {
                // The two-argument remove deletes the entry only if this link's writer is still
                // mapped. A newer link from the same name that has already replaced it stays in
                // place.
                m_links.remove(peer, out);
                // The peer stays in m_peers, marked offline, so getAllProviders keeps reporting
                // it.
                m_peers.put(peer, false);
                System.out.println("link down: " + name);
                for (IProviderDatasourceListener listener : m_sourceListeners) {
                    listener.providerOffline(peer);
                }
            }
        }
    }

    private static void send(Writer out, String line) throws IOException {
        // Locking on the writer stops lines sent from different threads from interleaving on one
        // link.
        synchronized (out) {
            out.write(line + "\n");
            out.flush();
        }
    }

    /**
     * Daemon threads do not keep the JVM running. Any exception, including an I/O error on a
     * closed link, ends the thread with only a debug log.
     */
    private static void daemon(Loop body) {
        Thread thread = new Thread(() -> {
            try {
                body.run();
            } catch (Exception e) {
                LOGGER.debug("Link thread ended: {}", e.toString());
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Like Runnable, except that run may throw checked exceptions.
     */
    private interface Loop {
        void run() throws Exception;
    }

    /**
     * Read once at construction. Peers are identified only by this name.
     */
    private final String m_name = System.getProperty("example.name", "example");
    /**
     * Every peer ever linked, mapped to whether its link is up right now.
     */
    private final Map<IProviderID, Boolean> m_peers = new ConcurrentHashMap<>();
    private final Map<IProviderID, Writer> m_links = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList<IProviderDatasourceListener> m_sourceListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<IProviderMessageListener> m_messageListeners = new CopyOnWriteArrayList<>();
    private static final Logger LOGGER = LoggerFactory.getLogger(ExampleLink.class);
}
