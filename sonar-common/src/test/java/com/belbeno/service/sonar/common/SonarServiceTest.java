/*
 * Tests SonarService end to end against a Sonar client that reads its records from a CSV file
 * named by the system property sonar.data. The first test wires a credential store and an
 * authorizer into SPILookup, obtains the service through ProviderRegistry, and waits for it to
 * move from INSTALLED to ONLINE once the store publishes a configuration. The other tests build a
 * service directly with configuredService, write the data file with data(), and check two things:
 * how getPotentialResults filters records, and how getHosts delivers hosts to a listener,
 * including when it is aborted or stopped. The sonar.data property and the SPILookup overrides are
 * global, so each test sets what it needs before the service searches.
 */
package com.belbeno.service.sonar.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belbeno.labs.sonar.api.v2.type.DnsRecord;
import com.belbeno.labs.sonar.api.v2.type.Host;
import com.belbeno.service.api.ICredential;
import com.belbeno.service.api.IEncryptor;
import com.belbeno.service.api.IProviderRegistry;
import com.belbeno.service.api.IProviderService;
import com.belbeno.service.api.IStateListener;
import com.belbeno.service.api.SPILookup;
import com.belbeno.service.common.api.IServiceAuthorizer;
import com.belbeno.service.common.api.IServiceCredentialStore;
import com.belbeno.service.common.registry.ProviderRegistry;
import com.belbeno.service.sonar.api.ISonarHostGatherer;
import com.belbeno.service.sonar.api.ISonarHostResultListener;
import com.belbeno.service.sonar.api.ISonarSearchCriteria;
import com.belbeno.service.sonar.api.ISonarService;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SonarServiceTest {
    /**
     * Gives each test a fresh directory for its data files, which JUnit deletes after the test.
     */
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    @Test
    public void configurationFromStoreBringsServiceOnlineAndProxyGetsDecryptedCredentials() throws Exception {
        Store store = new Store();
        SPILookup.setOverride(IServiceCredentialStore.class, store);
        // The cast makes the method reference an IServiceAuthorizer, which approves only an
        // argument equal to "SONAR-1".
        SPILookup.setOverride(IServiceAuthorizer.class, (IServiceAuthorizer) "SONAR-1"::equals);
        IProviderRegistry registry = new ProviderRegistry();
        // The local provider can still be null here, so await retries instead of dereferencing it
        // at once.
        ISonarService service = await(() -> registry.getLocalProvider() == null ? null : registry.getLocalProvider().getService(ISonarService.class));
        assertEquals(IProviderService.State.INSTALLED, service.getState());

        // Store.set calls stateChanged on every listener the service has registered. The
        // Credential holds its domain, login and password in reversed (encrypted) form.
        store.set(new SonarConfiguration("me@example.org", "key", "proxy.test", 3128, new Credential("CORP", "alice", "secret"), REVERSE));
        await(() -> service.getState() == IProviderService.State.ONLINE ? service : null);
        // The expected text has "CORP\alice" read forwards, so this fails if the service hands the
        // client the stored, reversed values instead of decrypting them with REVERSE.
        assertEquals("Sonar client for me@example.org through proxy proxy.test:3128 as CORP\\alice",
                ((SonarService) service).getClient(true).toString());
    }

    @Test
    public void domainSearchKeepsNewestRecordPerNameWithinDayLimit() throws Exception {
        data("www.example.com,10.0.0.1," + daysAgo(3),
             "www.example.com,10.0.0.2," + daysAgo(1),
             "www.example.com,10.0.0.3," + daysAgo(1),
             "ftp.example.com,10.0.0.4," + daysAgo(2),
             "ftp.example.com,10.0.0.5," + daysAgo(4),
             "mail.example.com,10.0.0.6," + daysAgo(30),
             "www.example.org,10.0.0.7," + daysAgo(1));
        ISonarSearchCriteria criteria = SonarSearchCriteria.builder(null).addSourceDomainCriteria("example.com").addWithinTheLastDays(7).build();
        assertEquals("[10.0.0.2, 10.0.0.3, 10.0.0.4]", addresses(configuredService().getPotentialResults(criteria)));
    }

    @Test
    public void rangeSearchAcrossTwoBlocksIsTrimmedToRange() throws Exception {
        data("a.test,192.168.1.199," + daysAgo(1),
             "b.test,192.168.1.200," + daysAgo(1),
             "c.test,192.168.1.255," + daysAgo(1),
             "d.test,192.168.2.10," + daysAgo(1),
             "e.test,192.168.2.11," + daysAgo(1),
             "f.test,192.168.3.1," + daysAgo(1));
        ISonarSearchCriteria criteria = SonarSearchCriteria.builder(null).addIPCriteria("192.168.2.10", "192.168.1.200").build();
        assertEquals("[192.168.1.200, 192.168.1.255, 192.168.2.10]", addresses(configuredService().getPotentialResults(criteria)));
    }

    @Test
    public void getHostsDeliversHostsThenTaskComplete() throws Exception {
        data("a.example.com,10.0.0.1," + daysAgo(1),
             "b.example.com,10.0.0.1," + daysAgo(1),
             "c.example.com,10.0.0.2," + daysAgo(1));
        SonarService service = configuredService();
        Listener listener = new Listener(null);
        service.getHosts(listener, service.getPotentialResults(SonarSearchCriteria.builder(null).addSourceDomainCriteria("example.com").build()));
        assertTrue(listener.m_complete.await(5, TimeUnit.SECONDS));
        // "complete" must arrive only after all three hosts.
        assertEquals(Arrays.asList("host", "host", "host", "complete"), kinds(listener.m_events));
        List<String> hosts = new ArrayList<>(listener.m_events.subList(0, 3));
        // Hosts may arrive in any order, so only the sorted list is compared.
        Collections.sort(hosts);
        assertEquals(Arrays.asList("10.0.0.1 [a.example.com, b.example.com]", "10.0.0.1 [a.example.com, b.example.com]", "10.0.0.2 [c.example.com]"), hosts);
    }

    @Test
    public void abortAndStopEndARunningGathererReportingCompletionOnce() throws Exception {
        data("a.example.com,10.0.0.1," + daysAgo(1), "b.example.com,10.0.0.2," + daysAgo(1));
        SonarService service = configuredService();
        Collection<DnsRecord> records = service.getPotentialResults(SonarSearchCriteria.builder(null).addSourceDomainCriteria("example.com").build());

        // Each listener holds the gatherer in its first hostReceived until released.
        CountDownLatch release = new CountDownLatch(1);
        // The release latch lets the test decide when the first hostReceived may return, so
        // abort() is called while the gatherer is known to be inside it.
        Listener aborted = new Listener(release);
        ISonarHostGatherer gatherer = service.getHosts(aborted, records);
        aborted.m_holding.await(5, TimeUnit.SECONDS);
        gatherer.abort();
        release.countDown();
        assertTrue(aborted.m_complete.await(5, TimeUnit.SECONDS));
        // Only one host means abort() kept the second record from being delivered, and completion
        // is still reported exactly once.
        assertEquals(Arrays.asList("host", "complete"), kinds(aborted.m_events));

        // This latch is never counted down, so hostReceived waits until stop() interrupts it, or
        // for at most 5 seconds.
        Listener stopped = new Listener(new CountDownLatch(1));
        service.getHosts(stopped, records);
        stopped.m_holding.await(5, TimeUnit.SECONDS);
        service.stop();
        // Gives the interrupted hostReceived time to record its host before the events are read.
        Thread.sleep(300);
        // The interrupted hostReceived may end before or after stop() reports completion.
        List<String> kinds = kinds(stopped.m_events);
        Collections.sort(kinds);
        assertEquals(Arrays.asList("complete", "host"), kinds);
    }

    @Test
    public void missingDataFileGivesEmptyResults() {
        // The client reads the file on every call, so a nonexistent path makes both searches fail.
        // The service must answer each with an empty collection rather than throw.
        System.setProperty("sonar.data", new File(m_folder.getRoot(), "missing.csv").getPath());
        SonarService service = configuredService();
        assertTrue(service.getPotentialResults(SonarSearchCriteria.builder(null).addSourceDomainCriteria("example.com").build()).isEmpty());
        assertTrue(service.getPotentialResults(SonarSearchCriteria.builder(null).addIPCriteria("10.0.0.0", "10.0.1.9").build()).isEmpty());
    }

    /**
     * Calls stateChanged directly, the same call Store.set makes on its listeners, so the service
     * gets its configuration without the registry or SPILookup. A null proxy and credential mean
     * the client connects directly.
     */
    private static SonarService configuredService() {
        Store store = new Store();
        store.set(new SonarConfiguration("me@example.org", "key", null, 0, null, REVERSE));
        SonarService service = new SonarService();
        service.stateChanged(store);
        return service;
    }

    /**
     * Writes one record per line to a new temporary file and points sonar.data at it; the last
     * value set stays in force for the whole JVM.
     */
    private void data(String... lines) throws Exception {
        File file = m_folder.newFile();
        Files.write(file.toPath(), Arrays.asList(lines));
        System.setProperty("sonar.data", file.getPath());
    }

    /**
     * Returns the ISO yyyy-MM-dd form the data file uses; for example, daysAgo(3) is the date
     * three days before today.
     */
    private static String daysAgo(int days) {
        return LocalDate.now().minusDays(days).toString();
    }

    private static String addresses(Collection<DnsRecord> records) {
        TreeSet<String> addresses = new TreeSet<>();
        records.forEach(record -> addresses.add(record.getIpAddress()));
        return addresses.toString();
    }

    /**
     * Maps every event other than "complete" to "host", so tests can check the order of events
     * without the host texts.
     */
    private static List<String> kinds(List<String> events) {
        List<String> kinds = new ArrayList<>();
        events.forEach(event -> kinds.add(event.equals("complete") ? event : "host"));
        return kinds;
    }

    /**
     * Polls up to 100 times, 50 ms apart (about 5 seconds), and returns the first non-null value.
     * The supplier returns null to mean "not yet".
     */
    private static <T> T await(Supplier<T> condition) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            T value = condition.get();
            if (value != null) {
                return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** Reverses text: enough to show that values are decrypted before they reach the client. */
    private static final IEncryptor REVERSE = new IEncryptor() {
        // For example, encrypt("alice") gives the bytes of "ecila", and decrypt of those bytes
        // gives "alice" again.
        public byte[] encrypt(String plaintext) {
            return new StringBuilder(plaintext).reverse().toString().getBytes();
        }

        public String decrypt(byte[] ciphertext) {
            return new StringBuilder(new String(ciphertext)).reverse().toString();
        }
    };

    /**
     * Each value is stored already encrypted, so getLogin() for "alice" returns "ecila". The getId
     * value "proxy" is fixed whatever the arguments.
     */
    private static class Credential implements ICredential {
        Credential(String name, String login, String password) {
            m_values = new String[] { new String(REVERSE.encrypt(name)), new String(REVERSE.encrypt(login)), new String(REVERSE.encrypt(password)) };
        }
        public String getId() { return "proxy"; }
        public String getName() { return m_values[0]; }
        public String getLogin() { return m_values[1]; }
        public String getPassword() { return m_values[2]; }
        private final String[] m_values;
    }

    /**
     * Holds a single configuration. getCredential returns null while none is set, and throws
     * ClassCastException if another class is requested while one is held.
     */
    private static class Store implements IServiceCredentialStore {
        public boolean providesCredentialFor(Class credentialClass) { return credentialClass == SonarConfiguration.class; }
        public <T> T getCredential(Class<T> credentialClass) { return credentialClass.cast(m_configuration); }
        public void addStateListener(IStateListener listener) { m_listeners.add(listener); }
        public void removeStateListener(IStateListener listener) { m_listeners.remove(listener); }

        /**
         * The value is replaced before the listeners run, so a listener that reads getCredential
         * inside stateChanged sees the new configuration. Notification is synchronous on the
         * calling thread.
         */
        void set(SonarConfiguration configuration) {
            m_configuration = configuration;
            m_listeners.forEach(listener -> listener.stateChanged(this));
        }

        private SonarConfiguration m_configuration;
        private final List<IStateListener> m_listeners = new ArrayList<>();
    }

    /** Records "complete" and each host; with a latch, holds the first host until it is released or interrupted. */
    private static class Listener implements ISonarHostResultListener {
        /**
         * A null latch means hostReceived never blocks.
         */
        Listener(CountDownLatch release) {
            m_release = release;
        }

        /**
         * Only the first call can block, because m_holding drops from 1 to 0 here. It counts down
         * before waiting so the test thread knows the gatherer is inside. An interrupt only ends
         * the wait early, and the host is still recorded.
         */
        public void hostReceived(Host host) {
            if (m_release != null && m_holding.getCount() > 0) {
                m_holding.countDown();
                try {
                    m_release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // stop() interrupts the gatherer
                }
            }
            m_events.add(host.toString());
        }

        public void taskComplete() {
            m_events.add("complete");
            m_complete.countDown();
        }

        private final CountDownLatch m_release;
        private final CountDownLatch m_holding = new CountDownLatch(1);
        private final CountDownLatch m_complete = new CountDownLatch(1);
        /**
         * Synchronized because the gatherer thread appends events while the test thread reads
         * them.
         */
        private final List<String> m_events = Collections.synchronizedList(new ArrayList<>());
    }
}
