/*
 * Holds the Sonar account details and optional proxy settings, and turns them into the HTTP client
 * objects needed to reach Sonar. The email and API key are required. The proxy counts as in use
 * whenever an address was given. The proxy credential is kept encrypted and is decrypted again on
 * every call to getCredential.
 */
package com.belbeno.service.sonar.common;

import com.belbeno.service.api.ICredential;
import com.belbeno.service.api.IEncryptor;

import java.util.Objects;

import org.apache.http.HttpHost;
import org.apache.http.auth.NTCredentials;

public class SonarConfiguration {

	public SonarConfiguration(final String email, final String apiKey, final String proxyAddress,
							  final int port, final ICredential proxyCredential, final IEncryptor encryptor) {
		// Only the address decides proxy use, so the port is stored but ignored when the address
		// is null.
		m_useProxy      = proxyAddress != null;
		m_proxyAddress  = proxyAddress;
		m_proxyPort     = port;
		m_credential	= proxyCredential;
		m_encryptor		= encryptor;
		m_email         = Objects.requireNonNull(email, "The email address cannot be null.");
		m_apiKey        = Objects.requireNonNull(apiKey, "The apiKey cannot be null.");
	}

	public String getEmail() {
		return m_email;
	}

	public String getApiKey() {
		return m_apiKey;
	}

	public boolean useProxy() {
		return m_useProxy;
	}

	/**
	 * Returns null when no credential was supplied. Otherwise the login, password and name are
	 * each decrypted, and the name is passed as the NT domain with no workstation set.
	 */
	public NTCredentials getCredential() {
		return Objects.nonNull(m_credential) ? new NTCredentials(
				m_encryptor.decrypt(m_credential.getLogin().getBytes()),
				m_encryptor.decrypt(m_credential.getPassword().getBytes()),
				null,
				m_encryptor.decrypt(m_credential.getName().getBytes())) : null;
	}

	/**
	 * Builds a host even when no proxy address exists; SonarService calls this only after
	 * useProxy() returns true.
	 */
	public HttpHost getProxyHost() {
		return new HttpHost(m_proxyAddress, m_proxyPort);
	}

	private final String				m_email;
	private final String				m_apiKey;
	private final IEncryptor      		m_encryptor;
	private final ICredential			m_credential;
	private final String				m_proxyAddress;
	private final int					m_proxyPort;
	private final boolean				m_useProxy;
}
