/* Stand-in for outside code (the log collector library), which no registry serves: written from its callers in dhcp-common. */
package com.belbeno.razor.collector.api;

import com.belbeno.razor.collector.protocol.Credential;

public interface IDataSourceCallback {
    void put(Event event);

    void put(BinaryEvent event);

    void put(Blob blob);

    void flush();

    void reportRun();

    Credential lookupCredential(String id);

    void reportError(String desc);

    void reportError(String desc, Throwable t);

    String getAgentKey();

    String getFingerprint();

    String decryptConfigurationValue(String value);
}
