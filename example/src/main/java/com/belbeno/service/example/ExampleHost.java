/*
 * Runs an interactive console. The constructor fetches the provider registry through SPI,
 * subscribes to provider and service events (printed as they arrive), starts the peer link and
 * maps command words to handlers. run then reads lines and sends each first word to its handler,
 * passing the rest as arguments. It exits the process on quit or at the end of input.
 */
package com.belbeno.service.example;

import com.belbeno.service.api.IProvider;
import com.belbeno.service.api.IProviderRegistry;
import com.belbeno.service.api.IProviderRegistryListener;
import com.belbeno.service.api.IProviderService;
import com.belbeno.service.api.IServiceAvailabilityListener;
import com.belbeno.service.api.SPILookup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The host program's part, and no more: gets the registry through SPI, prints what it reports and
 * reads typed commands from standard input.
 */
public class ExampleHost implements IProviderRegistryListener, IServiceAvailabilityListener {
    public static void main(String[] args) throws IOException {
        new ExampleHost().run(new BufferedReader(new InputStreamReader(System.in)));
    }

    ExampleHost() {
        m_registry = SPILookup.getService(IProviderRegistry.class);
        // Listeners are registered before the link starts, so events from peers that connect
        // afterwards reach them.
        m_registry.addListener(this);
        m_registry.addServiceListener(this);
        ExampleLink.start();
        m_commands.put("providers", args -> printProviders());
        // Each command object is created once, so state such as the last Sonar search carries over
        // from one line to the next.
        m_commands.put("sonar", new SonarCommands(m_registry)::run);
        m_commands.put("dhcp", new DhcpCommands(m_registry)::run);
    }

    void run(BufferedReader input) throws IOException {
        System.out.println("Commands: " + String.join(", ", m_commands.keySet()) + ", quit");
        // The line is trimmed before the quit test, so "quit" surrounded by spaces also ends the
        // loop.
        for (String line; (line = input.readLine()) != null && !line.trim().equals("quit"); ) {
            // A blank line trims to an empty string, which splits into a single empty word. No
            // handler has that key, so the console prints an empty line.
            String[] words = line.trim().split("\\s+");
            Consumer<String[]> command = m_commands.get(words[0]);
            if (command == null) {
                System.out.println(words[0].isEmpty() ? "" : "Unknown command: " + words[0]);
                continue;
            }
            try {
                // Handlers receive only the words after the command. For example, "sonar domain D
                // 7" passes {"domain", "D", "7"}.
                command.accept(Arrays.copyOfRange(words, 1, words.length));
            } catch (RuntimeException e) {
                System.out.println("Failed: " + e);
            }
        }
        // Exits the whole JVM, which ends any threads still running, rather than just returning.
        System.exit(0);
    }

    private void printProviders() {
        // Prints each provider with its local or remote flag and its state, then each of its
        // services by simple class name and state.
        for (IProvider provider : m_registry.getAllProviders()) {
            System.out.println("provider " + provider.getName() + (provider.isLocal() ? " local " : " remote ") + provider.getState());
            for (IProviderService service : provider.getServices()) {
                System.out.println("  service " + service.getClass().getSimpleName() + " " + service.getState());
            }
        }
    }

    @Override
    public void providerAdded(IProvider provider) {
        System.out.println("provider added: " + provider.getName());
    }

    @Override
    public void providerRemoved(IProvider provider) {
        System.out.println("provider removed: " + provider.getName());
    }

    @Override
    public void serviceInstalled(IProvider provider, IProviderService service) {
        System.out.println("service installed: " + service.getClass().getSimpleName() + " on " + provider.getName());
    }

    @Override
    public void serviceUninstalled(IProvider provider, IProviderService service) {
        System.out.println("service uninstalled: " + service.getClass().getSimpleName() + " on " + provider.getName());
    }

    /** The host's one encryptor, set on the local DHCPService and used for Sonar credentials. */
    static final ExampleEncryptor ENCRYPTOR = new ExampleEncryptor();

    private final IProviderRegistry m_registry;
    /**
     * A HashMap, so the command list in the greeting has no fixed order.
     */
    private final Map<String, Consumer<String[]>> m_commands = new HashMap<>();
}
