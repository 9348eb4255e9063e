/*
 * Filters parsed DHCP log events and forwards only those that can describe an asset to the
 * listeners added through registerService. An event passes when its CanonicalValues hold more than
 * one field, an IP, a source hostname and an asset MAC. The IP can be a destination IP or a source
 * address that is an IP address. A passing event is sent on unchanged, and error reports are
 * ignored.
 */
package com.belbeno.service.dhcp.common;

import com.belbeno.razor.common.data.AddressValue;
import com.belbeno.razor.parsing.data.CanonicalField;
import com.belbeno.razor.parsing.data.CanonicalValues;
import com.belbeno.service.common.msg.ICallback;
import com.belbeno.service.common.msg.MessageConnection;

public class LogProcessor implements ICallback<ServicePipelineEvent<CanonicalValues>> {

	@Override
	public void reportError(String description){
		
	}
	@Override
	public void reportError(Throwable t){
		
	}
	@Override
	public void put(ServicePipelineEvent<CanonicalValues> event){
		CanonicalValues canonicalValues = event.getPayload();

		// skip events that carry at most one field
		if (canonicalValues == null || canonicalValues.getFields().size() <= 1){
			return;
		}
		//check to see if the values are enough to create the asset
		boolean hasIp = canonicalValues.hasField(CanonicalField.DESTINATION_IP);
		// The SOURCE_ADDRESS value is cast to AddressValue, and a source address that is not an IP
		// address does not count. For example, an event with SOURCE_HOSTNAME, ASSET_MAC and a
		// non-IP SOURCE_ADDRESS, but no DESTINATION_IP, is dropped.
		hasIp = hasIp || (canonicalValues.hasField(CanonicalField.SOURCE_ADDRESS)
				                    && ((AddressValue)canonicalValues.get(CanonicalField.SOURCE_ADDRESS)).isIpAddress());

		if (hasIp &&
		    canonicalValues.hasField(CanonicalField.SOURCE_HOSTNAME) &&
		    canonicalValues.hasField(CanonicalField.ASSET_MAC)){
			m_messageConnection.sendMessage(event);
		}
		return;   // drop all events that don't contain an ip, hostname and mac

	}

	public void registerService(ICallback<ServicePipelineEvent<CanonicalValues>> service ){
		m_messageConnection.addMessageListener(service);
	}
	public void unregisterService(ICallback<ServicePipelineEvent<CanonicalValues>> service ){
		m_messageConnection.removeMessageListener(service);
	}

	private final MessageConnection<ServicePipelineEvent<CanonicalValues>> m_messageConnection = new MessageConnection<>();
}
