/*
 * Tells the remoting layer that it handles DHCPService, reports IDHCPService.SERVICE_ID as its
 * identifier, and wraps a service instance and a connection in a DHCPServiceRemoter.
 */
package com.belbeno.service.dhcp.common.remote;

import com.belbeno.service.common.api.IServiceRemoter;
import com.belbeno.service.common.api.IServiceRemoterFactory;
import com.belbeno.service.common.api.PxyMessageConnection;
import com.belbeno.service.dhcp.api.IDHCPService;
import com.belbeno.service.dhcp.common.DHCPService;

public class DHCPServiceRemoterFactory implements IServiceRemoterFactory<DHCPService>{

    public DHCPServiceRemoterFactory() {
    }

    public boolean canRemoteService(Class serviceClass) {
        // The class must be exactly DHCPService; a subclass returns false, because equals compares
        // the classes themselves.
        return DHCPService.class.equals(serviceClass);
    }

    public String getServiceIdentifier() {
        return IDHCPService.SERVICE_ID;
    }

    @Override
    public IServiceRemoter<DHCPService> createServiceRemoter(DHCPService serviceInstance, PxyMessageConnection messageConnection) {
        // A new remoter is made for each call, tying the given service instance to the given
        // connection.
        return new DHCPServiceRemoter(serviceInstance, messageConnection);
    }
}
