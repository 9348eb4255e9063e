/* Stand-in for outside code (the log collector library), which no registry serves: written from its callers in dhcp-common. */
package com.belbeno.razor.collector.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/** A file or directory, local or on a file share. */
public abstract class AbstractFileWrapper {
    public abstract boolean exists() throws IOException;

    public abstract boolean isDirectory() throws IOException;

    public abstract List<AbstractFileWrapper> getChildFiles() throws IOException;

    public abstract String getName();

    public abstract long length() throws IOException;

    public abstract InputStream openInputStream() throws IOException;
}
