/*
 * Looks up host details for each DNS record on its own daemon thread and passes each non-null host
 * to a listener. When it is done, it tells both the listener and the owning SonarService. The
 * records are copied into an array at construction, and nothing runs until startGathering is
 * called. abort and stop set a volatile flag that the loop checks after each record. stop also
 * interrupts a live thread and reports completion at once, and the m_reported guard keeps that
 * from producing a second report.
 */
package com.belbeno.service.sonar.common;

import com.belbeno.labs.sonar.api.v2.HostRetriever;
import com.belbeno.labs.sonar.api.v2.type.DnsRecord;
import com.belbeno.labs.sonar.api.v2.type.Host;
import com.belbeno.service.sonar.api.ISonarHostGatherer;
import com.belbeno.service.sonar.api.ISonarHostResultListener;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SonarHostGatherer implements ISonarHostGatherer, Runnable {

	/**
	 * Only sets the flag, so the current lookup finishes and the worker thread then reports
	 * completion itself.
	 */
	public void abort() {
		if (!m_done) {
			m_done = true;
		}
	}

	@Override
	public void run() {
		ms_logger.info("Retrieving " + m_dnsRecords.length + " assets from Sonar.");
		for (DnsRecord dnsRecord : m_dnsRecords) {
			Host host = m_hostRetriever.getHost(dnsRecord);
			ms_logger.trace("From DNS record: {} host: {}", dnsRecord, host);
			if (host != null) {
				m_resultListener.hostReceived(host);
			}
			// The flag is checked after delivery, so a host that was already fetched is still
			// passed to the listener before the loop stops.
			if (m_done) {
				break;
			}
		}
		reportComplete();
	}

	SonarHostGatherer(SonarService sonarService, HostRetriever retriever, Collection<DnsRecord> dnsRecords, ISonarHostResultListener listener) {
		m_resultListener = listener;
		m_sonarService   = sonarService;
		m_hostRetriever  = retriever;
		m_dnsRecords     = dnsRecords.toArray(new DnsRecord[dnsRecords.size()]);
		m_thread         = new Thread(this);
		// As a daemon thread, the worker does not keep the JVM running.
		m_thread.setDaemon(true);
	}

	synchronized void startGathering() {
		m_thread.start();
	}

	synchronized void stop() {
		m_done = true;
		// A thread that has already finished reports for itself, so completion is only forced here
		// while it is still running.
		if (m_thread.isAlive()) {
			m_thread.interrupt();
			reportComplete();
		}
	}

	/**
	 * Once only: a run that stop() interrupted leaves its loop and would report again.
	 */
	private synchronized void reportComplete() {
		if (!m_reported) {
			m_reported = true;
			m_resultListener.taskComplete();
			m_sonarService.gatheringComplete(this);
		}
	}

	private final Thread                  m_thread;
	private final ISonarHostResultListener m_resultListener;
	private final SonarService            m_sonarService;
	private final HostRetriever           m_hostRetriever;
	private final DnsRecord[]             m_dnsRecords;

	private volatile boolean              m_done                   = false;
	/**
	 * Read and written only inside the synchronized reportComplete.
	 */
	private boolean                       m_reported               = false;

	private static final Logger          ms_logger = LoggerFactory.getLogger(SonarHostGatherer.class);
}
