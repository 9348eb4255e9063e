/* Stand-in for outside code (the log collector library), which no registry serves: written from its callers in 004_common. */
package com.belbeno.razor.collector.common;

import com.belbeno.razor.collector.api.ConfigurationException;
import com.belbeno.razor.collector.protocol.Credential;

public class FileWrapperFactory {
    public static AbstractFileWrapper createFile(String path, Object unused1, Object unused2) throws ConfigurationException {
        throw new UnsupportedOperationException("Not yet written");
    }

    public static AbstractFileWrapper createSmbFile(String path, Credential credential) throws ConfigurationException {
        throw new UnsupportedOperationException("Not yet written");
    }

    private FileWrapperFactory() {
    }
}
