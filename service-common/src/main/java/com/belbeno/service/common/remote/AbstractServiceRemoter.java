/*
 * Holds one service and one PxyMessageConnection for a subclass that makes the service reachable
 * over that connection. The constructor subscribes the object to the connection, and
 * connectionStateChanged maps the ONLINE, FADED and OFFLINE states onto three abstract hooks.
 * Subclasses send text through sendMessage.
 */
package com.belbeno.service.common.remote;

import com.belbeno.service.api.IProviderService;
import com.belbeno.service.common.api.IServiceRemoter;
import com.belbeno.service.common.api.PxyMessageConnection;
import com.belbeno.service.common.remote.msg.IPxyConnectionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractServiceRemoter<T extends IProviderService> implements IServiceRemoter, IPxyConnectionListener
{

    private final T m_remotedService;
    private final PxyMessageConnection m_messageConnection;
    
    public AbstractServiceRemoter(final T serviceToRemote, final PxyMessageConnection messageConnection)
    {
        m_remotedService = serviceToRemote;
        m_messageConnection = messageConnection;
        // Subscribing here means each subclass receives state changes without registering itself.
        m_messageConnection.addMessageListener(this);
    }
    

    @Override
    public T getService()
    {
        return m_remotedService;
    }

    @Override
    public void connectionStateChanged(PxyMessageConnection.State newState)
    {
        ms_logger.info("{}'s connection state to {} changed to {}",getClass().getSimpleName(),m_messageConnection.getRemoteID(),newState);
        // A state other than the three below is only logged; a null state is logged and then
        // throws NullPointerException at equals.
        if(newState.equals(PxyMessageConnection.State.ONLINE))
        {
            connectionEstablished();
            
        }
        else if (newState.equals(PxyMessageConnection.State.FADED))
        {
            connectionFaded();
        }
        else if(newState.equals(PxyMessageConnection.State.OFFLINE))
        {
            connectionLost();
        }        
    }
    

    public PxyMessageConnection.State getConnectionState()
    {
        // Read from the connection on each call rather than cached from the last callback.
        return m_messageConnection.getState();
    }
    
    protected void sendMessage(final String messageToDeliver)
    {
        m_messageConnection.sendMessage(messageToDeliver);
    }
    
    protected abstract void connectionEstablished();
    
    protected abstract void connectionLost();
    
    protected abstract void connectionFaded();
    
    
    private static final Logger ms_logger = LoggerFactory.getLogger(AbstractServiceRemoter.class);
}
