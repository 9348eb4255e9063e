/*
 * Parses one dhcp command line and finds the named provider's IDHCPService. It then either defines
 * a configuration in a local name map or calls the service with a configuration taken from that
 * map. A definition keeps the name with a fresh UUID, and later verbs look the configuration up by
 * name. Results and asset events come back to this object, which prints them with the
 * configuration's name, found by the event's source ID, and the validator's verdict on the asset.
 */
package com.belbeno.service.example;

import com.belbeno.service.api.IProviderRegistry;
import com.belbeno.service.dhcp.DHCPConfiguration;
import com.belbeno.service.dhcp.api.IDHCPConfigureResult;
import com.belbeno.service.dhcp.api.IDHCPListener;
import com.belbeno.service.dhcp.api.IDHCPService;
import com.belbeno.service.dhcp.common.DHCPDiscoveredAssetValidator;
import com.belbeno.service.dhcp.common.DHCPService;
import com.belbeno.service.dhcp.common.DiscoveredAssetDTO;
import com.belbeno.service.event.Event;
import com.belbeno.service.event.ValidationResult;
import com.belbeno.service.event.api.IEventListener;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The dhcp commands, each naming the provider first:
 * {@code dhcp PROVIDER dir NAME DIRECTORY [USER PASSWORD]} and
 * {@code dhcp PROVIDER port NAME TCP|UDP PORT MICROSOFT_DHCP|INFOBLOX_TRINZIC} define a configuration by name;
 * {@code dhcp PROVIDER validate|test|start|active|stop NAME}, {@code dhcp PROVIDER stop all} and
 * {@code dhcp PROVIDER remove} call the provider's IDHCPService. This object is the config listener
 * and the event listener the services hold weakly; the host keeps it.
 */
class DhcpCommands implements IDHCPListener, IEventListener {
    DhcpCommands(IProviderRegistry registry) {
        m_registry = registry;
    }

    void run(String[] args) {
        // Every form needs at least the provider and a verb.
        if (args.length < 2) {
            System.out.println(USAGE);
            return;
        }
        IDHCPService service = m_registry.getService(IDHCPService.class, args[0]);
        if (service == null) {
            System.out.println("No DHCP service on provider " + args[0]);
            return;
        }
        // Only a local DHCPService takes the encryptor; other implementations are used as they
        // are.
        if (service instanceof DHCPService) {
            ((DHCPService) service).setEncryptor(ExampleHost.ENCRYPTOR);
        }
        // Registered before any call, so a result from this command gets printed.
        service.addConfigMessageListener(this);
        String verb = args[1];
        // For example, "P dir logs /var/log/dhcp" is four arguments with no login, six add a user
        // and password, and five fall through to usage.
        if (verb.equals("dir") && (args.length == 4 || args.length == 6)) {
            define(new DHCPConfiguration(args[2], args[3], args.length == 6 ? args[4] : null, args.length == 6 ? args[5] : null, UUID.randomUUID()));
        } else if (verb.equals("port") && args.length == 6) {
            // A non-numeric port, or an unknown protocol or source, makes parseInt or valueOf
            // throw out of run.
            define(new DHCPConfiguration(args[2], Integer.parseInt(args[4]), DHCPConfiguration.Protocol.valueOf(args[3]),
                    DHCPConfiguration.Source.valueOf(args[5]), UUID.randomUUID()));
        } else if (verb.equals("remove") && args.length == 2) {
            // remove only drops this event listener; configurations stay defined here.
            service.removeEventListener(this);
        } else if (verb.equals("stop") && args.length == 3 && args[2].equals("all")) {
            service.stop();
        } else if (args.length == 3 && m_configs.containsKey(args[2])) {
            DHCPConfiguration config = m_configs.get(args[2]);
            switch (verb) {
                case "validate": service.validateConfig(config); break;
                case "test": service.testConfig(config); break;
                case "start": service.startConfiguration(config, this); break;
                case "active": System.out.println("dhcp " + config.getName() + " active: " + service.isConfigActive(config)); break;
                case "stop": service.stopConfiguration(config.getID()); break;
                default: System.out.println(USAGE);
            }
        } else {
            // Three arguments here mean an unknown name; any other shape gets usage.
            System.out.println(args.length == 3 ? "No configuration named " + args[2] : USAGE);
        }
    }

    private void define(DHCPConfiguration config) {
        // Defining a name again replaces the old entry, whose ID then no longer maps back to a
        // name in eventOccured.
        m_configs.put(config.getName(), config);
        System.out.println("dhcp configuration " + config);
    }

    @Override
    public void configurationResult(IDHCPConfigureResult result) {
        System.out.println("dhcp result " + result.getName() + ": " + result.getStatus() + " " + result.getMessage());
    }

    @Override
    @SuppressWarnings("rawtypes")
    public void eventOccured(Event event) {
        // Searches linearly for the configuration whose ID is the event's source; without a match,
        // the source ID's text is printed instead.
        String name = m_configs.values().stream().filter(c -> c.getID().equals(event.getEventSourceID().getEventID()))
                .map(DHCPConfiguration::getName).findFirst().orElse(String.valueOf(event.getEventSourceID()));
        Object asset = event.getWrappedObject();
        String validation = "";
        if (asset instanceof DiscoveredAssetDTO) {
            // The verdict is only printed; an invalid asset is still shown.
            ValidationResult result = m_validator.validate((DiscoveredAssetDTO) asset);
            validation = result.isValid() ? " valid" : " invalid: " + result.getReason();
        }
        System.out.println("dhcp asset " + name + ": " + asset + validation);
    }

    private static final String USAGE = "dhcp PROVIDER dir NAME DIRECTORY [USER PASSWORD] | port NAME TCP|UDP PORT MICROSOFT_DHCP|INFOBLOX_TRINZIC"
            + " | validate|test|start|active|stop NAME | stop all | remove";

    private final IProviderRegistry m_registry;
    /**
     * Read by the listener callbacks as well as written by run.
     */
    private final Map<String, DHCPConfiguration> m_configs = new ConcurrentHashMap<>();
    private final DHCPDiscoveredAssetValidator m_validator = new DHCPDiscoveredAssetValidator();
}
