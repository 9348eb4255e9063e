/* Stand-in for outside code (the log collector library), which no registry serves: written from its callers in dhcp-common. */
package com.belbeno.razor.collector.api.base;

import com.belbeno.razor.collector.api.IDataSource;
import com.belbeno.razor.collector.api.IDataSourceCallback;

public abstract class AbstractDataSource<C extends AbstractPluginConfiguration> implements IDataSource {
    @Override
    public String getId() {
        return m_id;
    }

    public void setCallback(IDataSourceCallback callback) {
        m_callback = callback;
    }

    public abstract void stop();

    protected IDataSourceCallback m_callback;
    protected String m_id;
}
