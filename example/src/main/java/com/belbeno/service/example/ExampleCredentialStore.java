/*
 * Serves one SonarConfiguration to callers that ask for it by class, and tells registered state
 * listeners each time the configuration is replaced. The field is volatile, so readers on other
 * threads see the latest value without locking. The copy-on-write list lets listeners be added or
 * removed while a notification loop is running.
 */
package com.belbeno.service.example;

import com.belbeno.service.api.IStateListener;
import com.belbeno.service.common.api.IServiceCredentialStore;
import com.belbeno.service.sonar.common.SonarConfiguration;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host's credential store: provides the SonarConfiguration the user gives with
 * `sonar configure` (none before that) and tells its state listeners when it changes.
 */
public class ExampleCredentialStore implements IServiceCredentialStore {
    @Override
    public boolean providesCredentialFor(Class credentialClass) {
        return credentialClass == SonarConfiguration.class;
    }

    @Override
    public <T> T getCredential(Class<T> credentialClass) {
        // Any other class returns null. So does SonarConfiguration before setSonarConfiguration
        // has been called.
        return credentialClass == SonarConfiguration.class ? credentialClass.cast(m_sonarConfiguration) : null;
    }

    @Override
    public void addStateListener(IStateListener listener) {
        m_listeners.addIfAbsent(listener);
    }

    @Override
    public void removeStateListener(IStateListener listener) {
        m_listeners.remove(listener);
    }

    /**
     * Listeners run on the caller's thread after the field is written, so a listener that calls
     * getCredential sees the new value. Setting null, or the same configuration again, still
     * notifies every listener.
     */
    void setSonarConfiguration(SonarConfiguration configuration) {
        m_sonarConfiguration = configuration;
        for (IStateListener listener : m_listeners) {
            listener.stateChanged(this);
        }
    }

    private volatile SonarConfiguration m_sonarConfiguration;
    private final CopyOnWriteArrayList<IStateListener> m_listeners = new CopyOnWriteArrayList<>();
}
