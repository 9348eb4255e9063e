/*
 * Parses the words after "sonar" and drives the local provider's Sonar service. configure builds a
 * SonarConfiguration and hands it to the credential store. domain and range run a search, then
 * print and keep its records. hosts gathers hosts for the kept records and reports them back
 * through hostReceived and taskComplete. The latest records and the latest gatherer are held
 * between commands, so hosts uses the most recent search and abort applies to the most recent
 * gatherer.
 */
package com.belbeno.service.example;

import com.belbeno.labs.sonar.api.v2.type.DnsRecord;
import com.belbeno.labs.sonar.api.v2.type.Host;
import com.belbeno.service.api.ICredential;
import com.belbeno.service.api.IProviderRegistry;
import com.belbeno.service.api.IProviderService;
import com.belbeno.service.api.IStateListener;
import com.belbeno.service.api.SPILookup;
import com.belbeno.service.common.api.IServiceCredentialStore;
import com.belbeno.service.sonar.api.ISonarHostGatherer;
import com.belbeno.service.sonar.api.ISonarHostResultListener;
import com.belbeno.service.sonar.api.ISonarService;
import com.belbeno.service.sonar.common.SonarConfiguration;
import com.belbeno.service.sonar.common.SonarSearchCriteria;

import java.util.Collection;
import java.util.Collections;

/**
 * The `sonar` commands, on the LOCAL provider's Sonar service. A search prints its records and keeps
 * them for `sonar hosts`; this object hears the hosts and the service's state.
 */
public class SonarCommands implements ISonarHostResultListener, IStateListener<IProviderService> {
    SonarCommands(IProviderRegistry registry) {
        m_registry = registry;
    }

    void run(String[] args) {
        // The service is looked up again on every command, so a service installed or removed later
        // is picked up.
        ISonarService service = m_registry.getService(ISonarService.class, "LOCAL");
        String command = args.length == 0 ? "" : args[0];
        if (service == null) {
            System.out.println("No Sonar service on LOCAL");
        } else if (command.equals("configure") && (args.length == 3 || args.length == 8)) {
            configure(service, args);
        } else if (command.equals("domain") && (args.length == 2 || args.length == 3)) {
            // The day count is optional at index 2. For example, "domain D 30" is three words and
            // sets a 30-day limit.
            search(service, SonarSearchCriteria.builder(null).addSourceDomainCriteria(args[1]), args, 2);
        } else if (command.equals("range") && (args.length == 3 || args.length == 4)) {
            // For range, FROM and TO take indexes 1 and 2, so the optional day count sits at index
            // 3.
            search(service, SonarSearchCriteria.builder(null).addIPCriteria(args[1], args[2]), args, 3);
        } else if (command.equals("hosts") && args.length == 1) {
            System.out.println("Gathering hosts for " + m_records.size() + " records");
            // Before any search m_records is empty, so this gathers for zero records.
            m_gatherer = service.getHosts(this, m_records);
        } else if (command.equals("abort") && args.length == 1 && m_gatherer != null) {
            m_gatherer.abort();
            System.out.println("Abort requested");
        } else if (command.equals("stop") && args.length == 1) {
            service.stop();
            System.out.println("Sonar gatherers stopped");
        } else {
            System.out.println("Usage: sonar configure EMAIL APIKEY [PROXYHOST PROXYPORT DOMAIN USER PASSWORD] | sonar domain DOMAIN [DAYS]"
                    + " | sonar range FROM TO [DAYS] | sonar hosts | sonar abort (after hosts) | sonar stop");
        }
    }

    private void configure(ISonarService service, String[] args) {
        boolean proxy = args.length == 8;
        // With a proxy, the domain, user and password become a credential whose fields the shared
        // encryptor encrypts.
        ICredential credential = proxy ? new ExampleCredential("sonar-proxy", args[5], args[6], args[7]) : null;
        SonarConfiguration configuration = new SonarConfiguration(args[1], args[2], proxy ? args[3] : null,
                proxy ? Integer.parseInt(args[4]) : 0, credential, ExampleHost.ENCRYPTOR);
        // The listener is added before the store is updated, so any state change the new
        // configuration causes is printed.
        service.addStateListener(this);
        ((ExampleCredentialStore) SPILookup.getService(IServiceCredentialStore.class)).setSonarConfiguration(configuration);
        System.out.println("Sonar configured for " + args[1] + (proxy ? " through proxy " + args[3] + ":" + args[4] : ""));
    }

    private void search(ISonarService service, SonarSearchCriteria.SonarSearchCriteriaBuilder builder, String[] args, int daysIndex) {
        Collection<DnsRecord> records = service.getPotentialResults(
                builder.addWithinTheLastDays(args.length > daysIndex ? Integer.valueOf(args[daysIndex]) : null).build());
        records.forEach(record -> System.out.println("record " + record));
        System.out.println(records.size() + " records");
        // Replaces the records kept for the next hosts command, even when the search found none.
        m_records = records;
    }

    @Override
    public void hostReceived(Host host) {
        System.out.println("host " + host);
    }

    @Override
    public void taskComplete() {
        System.out.println("hosts complete");
    }

    @Override
    public void stateChanged(IProviderService service) {
        System.out.println("Sonar service " + service.getState());
    }

    private final IProviderRegistry m_registry;
    private Collection<DnsRecord> m_records = Collections.emptyList();
    private ISonarHostGatherer m_gatherer;
}
