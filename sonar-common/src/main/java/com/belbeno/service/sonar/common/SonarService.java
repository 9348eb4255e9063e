/*
 * Provider service that searches Sonar for DNS records matching a criteria, then hands the chosen
 * records to background gatherers that fetch host details. Credentials come from a
 * SonarConfiguration supplied by a credential store, which is refreshed when the store signals a
 * change; without one, they come from system properties. A domain search goes through a remote
 * lookup, newest-per-hostname date filtering and a substring match. An IP search issues one query
 * per /24 prefix, then filters by range and date. Results are capped at MAX_BASIC_HOSTS. Each
 * gatherer is tracked in a synchronized set until it calls gatheringComplete or stop() ends it.
 */
package com.belbeno.service.sonar.common;

import com.google.common.base.Strings;
import com.google.common.net.InetAddresses;
import com.belbeno.labs.sonar.api.v2.Client;
import com.belbeno.labs.sonar.api.v2.HostRetriever;
import com.belbeno.labs.sonar.api.v2.type.DnsRecord;
import com.belbeno.service.api.IProvider;
import com.belbeno.service.api.IProviderService;
import com.belbeno.service.api.IStateListener;
import com.belbeno.service.api.SPILookup;
import com.belbeno.service.common.AbstractProviderService;
import com.belbeno.service.common.api.IServiceCredentialStore;
import com.belbeno.service.sonar.SonarIPAddressRange;
import com.belbeno.service.sonar.api.ISonarHostGatherer;
import com.belbeno.service.sonar.api.ISonarHostResultListener;
import com.belbeno.service.sonar.api.ISonarSearchCriteria;
import com.belbeno.service.sonar.api.ISonarService;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SonarService extends AbstractProviderService implements ISonarService, IStateListener {

	@Override
	public void installed(IProvider provider) {
		super.installed(provider);
		LOGGER.debug("Sonar service installed.");
		// initialize loads any stored configuration and goes ONLINE if it finds one; the check
		// below also goes ONLINE when only the email system property is set.
		initialize();
		if (!Strings.isNullOrEmpty(SONAR_EMAIL)) {
			setState(IProviderService.State.ONLINE);
		}
	}

	public Collection<DnsRecord> getPotentialResults(ISonarSearchCriteria criteria) {
		Collection<DnsRecord> dnsRecords = new ArrayList<>();
		Date cutoffDate = calculateCutOffDate(criteria);
		LOGGER.debug("Retrieving potential results for criteria: " + criteria);
		LOGGER.debug("   ..with a cutoff date of: " + cutoffDate);

		// Each getter returns a new iterator, so hasNext here does not use up the value that the
		// filter methods read later.
		if (criteria.getSourceDomainCriteria().hasNext()) {
			Collection<DnsRecord> records = filterDNSRecordsByDomain(criteria);
			dnsRecords = filterNonMatchingDnsRecords(criteria, records);
		}

		// When both kinds of criteria are present, the IP result replaces the domain result.
		if (criteria.getIpCriteria().hasNext()) {
			dnsRecords = filterDNSRecordsForIPCriteria(criteria);
		}
		// An empty result gives a shared immutable empty list; otherwise callers get a read-only
		// view.
		return dnsRecords.isEmpty() ? Collections.<DnsRecord>emptyList() : Collections.unmodifiableCollection(dnsRecords);
	}

	public ISonarHostGatherer getHosts(ISonarHostResultListener listener, Collection<DnsRecord> dnsRecords) {
		Objects.requireNonNull(listener, "Listener may not be null.  It is how host results are delivered to the caller.");
		// Host lookups use a client built with strict set to true, while both searches pass false.
		SonarHostGatherer gatherer = new SonarHostGatherer(this, new HostRetriever(getClient(true)), dnsRecords, listener);
		// The gatherer is registered before it starts, so a fast run's gatheringComplete finds it
		// in the set to remove.
		m_hostGatherers.add(gatherer);
		gatherer.startGathering();
		return gatherer;
	}

	public void stop() {
		// Takes a snapshot first because each gatherer.stop() calls gatheringComplete, which
		// removes entries from the set during the loop.
		SonarHostGatherer[] gatherers = m_hostGatherers.toArray(new SonarHostGatherer[0]);
		for (SonarHostGatherer gatherer : gatherers) {
			gatherer.stop();
		}
	}

	public void stateChanged(Object object) {
		if(object instanceof IServiceCredentialStore) {
			// Any notifying store replaces the configuration, which may become null. A non-null
			// configuration sets ONLINE; nothing in this method ever sets another state.
			m_sonarConfiguration = ((IServiceCredentialStore)object).getCredential(SonarConfiguration.class);
		}
		if(Objects.nonNull(m_sonarConfiguration)) {
			setState(IProviderService.State.ONLINE);
		}
	}

	private Set<DnsRecord> filterNonMatchingDnsRecords(ISonarSearchCriteria searchCriteria, Collection<DnsRecord> dnsRecords) {
		Iterator<String> criteria = searchCriteria.getSourceDomainCriteria();
		Set<DnsRecord> dnsRecordSet = new HashSet<>();
		// Only the first domain is used. Matching is a case-insensitive substring test after
		// trimming, so "Example.com" matches "mail.example.com". Records with a null name are
		// dropped, and the Set removes duplicates.
		String domainCriteria = criteria.next();

		for (DnsRecord dnsRecord : dnsRecords) {
			String recordName = dnsRecord.getDomainName();
			if (recordName != null && recordName.toLowerCase().trim().contains(domainCriteria.toLowerCase().trim())) {
				dnsRecordSet.add(dnsRecord);
			}
		}

		return dnsRecordSet;
	}

	protected Client getClient(boolean strict) {
		// A saved configuration takes precedence over the system properties; both client
		// constructors pass the same strict flag through.
		if (Objects.nonNull(m_sonarConfiguration)) {
			LOGGER.trace("Retrieving new sonar client from saved configuration. Email: {}", m_sonarConfiguration.getEmail());
			if (m_sonarConfiguration.useProxy()) {
				return new Client(m_sonarConfiguration.getProxyHost(), m_sonarConfiguration.getCredential(), m_sonarConfiguration.getEmail(), m_sonarConfiguration.getApiKey(), strict);
			}
			return new Client(m_sonarConfiguration.getEmail(), m_sonarConfiguration.getApiKey(), strict);
		}

		LOGGER.trace("Retrieving new sonar client from environment properties. Email: {}", SONAR_EMAIL);
		return new Client(SONAR_EMAIL, SONAR_TOKEN, strict);
	}

	protected void initialize() {
		LOGGER.debug("Initializing.");

		final Collection<IServiceCredentialStore> stores = SPILookup.getServices(IServiceCredentialStore.class);
		// If several stores provide a Sonar credential, the last one's configuration is kept, but
		// this service listens to all of them.
		for(IServiceCredentialStore store: stores) {
			if (store.providesCredentialFor(SonarConfiguration.class)) {
				m_sonarConfiguration = store.getCredential(SonarConfiguration.class);
				store.addStateListener(this);
			}
		}
		// Passing null skips the store branch and only re-evaluates the ONLINE state from the
		// loaded configuration.
		stateChanged(null);
	}

	private Date calculateCutOffDate(ISonarSearchCriteria criteria) {
		Date cutoffDate = null;

		// For example, withinTheLast 30 gives the current time minus 30 days with the time of day
		// kept. A value of 0 or less returns null, meaning no cutoff.
		if (criteria.getWithinTheLast() > 0) {
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DATE, 0 - criteria.getWithinTheLast());
			cutoffDate = calendar.getTime();
		}
		return cutoffDate;
	}

	private Collection<DnsRecord> filterDNSRecordsByDomain(ISonarSearchCriteria criteria) {
		Collection<DnsRecord> dnsRecords = new ArrayList<>();

		Iterator<String> itr = criteria.getSourceDomainCriteria();
		String domain = itr.next();

		try {
			// A null result or an IOException, which is logged, leaves the empty list as the
			// result.
			Iterable<DnsRecord> records = getClient(false).searchForwardDnsRecordsByIp(domain);
			if (records != null) {
				dnsRecords = filterDNSRecordsByDate(records, calculateCutOffDate(criteria));
			}
		} catch (IOException iox) {
			LOGGER.error("Could not retrieve data from Sonar", iox);
		}
		return dnsRecords;
	}

	private Collection<DnsRecord> filterDNSRecordsByDate(final Iterable<DnsRecord> records, final Date cutoffDate) {
		Map<String, List<DnsRecord>> hostnameToRecord = new HashMap<>();
		Collection<DnsRecord>        dnsRecords       = new ArrayList<>();
		// The loop stops once MAX_BASIC_HOSTS records are kept; evictions shrink the count, so the
		// loop can go on past a temporary peak.
		for ( Iterator<DnsRecord> itr = records.iterator() ; itr.hasNext() && dnsRecords.size() < MAX_BASIC_HOSTS ; ) {
			DnsRecord record = itr.next();

			// A record dated exactly at the cutoff is kept, because cutoff.after returns false for
			// equal dates.
			if (cutoffDate == null || !cutoffDate.after(record.getSourceDate())) {
				String hostname = record.getDomainName();
				List<DnsRecord> found = new ArrayList<>();
				// Per hostname, only the records with the newest source date are kept, and ties
				// are all kept. For example, with day 3 kept, a day-2 record is skipped, a day-4
				// record evicts the day-3 entries, and another day-3 record is added alongside.
				// The list in the map is the same object as found, so clearing found updates the
				// map entry.
				if (hostnameToRecord.containsKey(hostname)) {
					found = hostnameToRecord.get(hostname);
					if (record.getSourceDate().before(found.get(0).getSourceDate())) {
						continue; // Skip this one; we have a newer one by date
					}
					else if (record.getSourceDate().after(found.get(0).getSourceDate())) {
						// This one is newer; evict the older and continue
						dnsRecords.removeAll(found);
						found.clear();
					}
				}
				else {
					hostnameToRecord.put(hostname, found);
				}

				found.add(record);
				dnsRecords.add(record);
			}
			else {
				LOGGER.debug("DNS record is too old ({}) {}", record.getSourceDate(), record);
			}
		}
		return dnsRecords.isEmpty() ? Collections.<DnsRecord>emptyList() : Collections.unmodifiableCollection(dnsRecords);
	}

	private Collection<DnsRecord> filterDNSRecordsForIPCriteria(ISonarSearchCriteria criteria) {
		Iterator<SonarIPAddressRange> rangeIterator = criteria.getIpCriteria();
		SonarIPAddressRange               sonarIpAddressRange = rangeIterator.next();
		Collection<DnsRecord>             dnsRecords   = new ArrayList<>();

		boolean searchComplete  = false;
		InetAddress fromAddress = sonarIpAddressRange.getMinimum();
		InetAddress toAddress   = sonarIpAddressRange.getMaximum();
		int comparableTo        = InetAddresses.coerceToInteger(toAddress);
		try {
			String fromIp = InetAddresses.toAddrString(fromAddress);
			while (! searchComplete && dnsRecords.size() < MAX_BASIC_HOSTS) {
				// Query by the /24 prefix of the current start address, e.g. 192.168.1.
				String queryIp = fromIp.substring(0, fromIp.lastIndexOf('.') + 1);
				// Searches by the prefix string, so the results can include addresses outside the
				// requested range in the first and last blocks.
				Iterable<DnsRecord> records = getClient(false).searchIpsByForwardDns(queryIp);
				if (records != null) {
					Collection<DnsRecord> ipFilteredRecords   = filterRecords(records, fromAddress, toAddress);
					Collection<DnsRecord> dateFilteredRecords = filterDNSRecordsByDate(ipFilteredRecords, calculateCutOffDate(criteria));
					for (DnsRecord dnsRecord : dateFilteredRecords) {
						// Records that do not fit under the cap are dropped instead of ending the
						// loop early.
						if (dnsRecords.size() < MAX_BASIC_HOSTS) {
							dnsRecords.add(dnsRecord);
						}
					}
				}

				// Determine if this was the last query
				InetAddress queriedMax = InetAddresses.forString(queryIp + "255");
				int queriedComparable = InetAddresses.coerceToInteger(queriedMax);
				if (Integer.compareUnsigned(queriedComparable, comparableTo) >= 0) {
					searchComplete = true;
				}
				else {
					// Prepare for the next query
					fromAddress = InetAddresses.increment(queriedMax);
					fromIp = InetAddresses.toAddrString(fromAddress);
				}
			}
		} catch (IOException iox) {
			LOGGER.error("Could not retrieve data from Sonar", iox);
		}
		return dnsRecords;
	}

	private Collection<DnsRecord> filterRecords(final Iterable<DnsRecord> dnsRecords, final InetAddress fromAddress, final InetAddress toAddress) {
		int                    comparableFrom   = InetAddresses.coerceToInteger(fromAddress);
		int                    comparableTo     = InetAddresses.coerceToInteger(toAddress);
		Collection<DnsRecord>  filteredRecords  = new ArrayList<>();

		for (DnsRecord record : dnsRecords) {
			// A record whose address does not parse makes forString throw IllegalArgumentException
			// out of this method.
			int recordAddress = InetAddresses.coerceToInteger(InetAddresses.forString(record.getIpAddress()));
			// Both bounds are inclusive.
			if (Integer.compareUnsigned(recordAddress, comparableFrom) >= 0 && Integer.compareUnsigned(recordAddress, comparableTo) <= 0) {
				filteredRecords.add(record);
			}
		}

		return filteredRecords;
	}

	void gatheringComplete(SonarHostGatherer gatherer) {
		// Called from gatherer threads and from stop(); the set is synchronized, so removal and
		// addition share its lock.
		m_hostGatherers.remove(gatherer);
	}

	private Set<SonarHostGatherer> m_hostGatherers  = Collections.synchronizedSet(new HashSet<>());
	private static final int       MAX_BASIC_HOSTS  = 10000;
	/**
	 * Read once at class load; null when the property is unset.
	 */
	private static final String    SONAR_EMAIL      = System.getProperty("rapid7.labs.sonar.email");
	private static final String    SONAR_TOKEN      = System.getProperty("rapid7.labs.sonar.token");
	private SonarConfiguration     m_sonarConfiguration;
	private final static Logger    LOGGER           = LoggerFactory.getLogger(SonarService.class);
}
