package com.belbeno.service.dhcp.common;

import com.google.common.net.InetAddresses;
import com.belbeno.service.event.ValidationResult;
import com.belbeno.service.event.api.IValidator;

/**
 * Checks run in a fixed order: IP present, MAC present, IP syntax, host name present, MAC format.
 * The first failure is returned.
 */
public class DHCPDiscoveredAssetValidator implements IValidator<DiscoveredAssetDTO> {

    @Override
    public ValidationResult validate(DiscoveredAssetDTO discoveredAsset) {
    	String ipAddress = discoveredAsset.getIp();
        String macAddress = discoveredAsset.getMacAddress();
        
        //make sure we have an IP
        if (ipAddress == null || ipAddress.isEmpty())
        	return ValidationResult.validationFailed("The IP is missing");
        //next check the mac address
        else if (macAddress == null || macAddress.isEmpty())
        	return ValidationResult.validationFailed("The MAC is missing");
        else if (!InetAddresses.isInetAddress(ipAddress))
        	return ValidationResult.validationFailed("The IP address is not valid: " + ipAddress);

        //Make sure we have a host name
        String hostName = discoveredAsset.getHostName();
    	if (hostName == null || hostName.isEmpty()) {
    		return ValidationResult.validationFailed("The hostname is empty");

    	} else if (!isValidMACAddress(macAddress)){
    		return ValidationResult.validationFailed("The MAC address is invalid " + macAddress);
    	}
        return ValidationResult.validationPassed();
    }

    /**
     * Checks if in the string contains a valid MAC address
     * @param mac - MAC address in any format
     * @return Returns true if correct false otherwise
     */
    private boolean isValidMACAddress (String mac){
    	
    	// Callers have already rejected empty input, but this keeps the method correct when used
    	// on its own.
    	if (mac.isEmpty()){
    		return false;
    	}
    	
    	// Spaces, colons, hyphens and dots are removed first. For example, "00-1A-2B-3C-4D-5E"
    	// becomes "001A2B3C4D5E", which has 12 hex digits and passes; 16 hex digits also pass.
    	String tempMac = mac.replaceAll("[ :\\-\\.]","");    	
    	    	
    	if (!tempMac.matches("^[0-9a-fA-F]{12}([0-9a-fA-F]{4})?$")){
        	return false;
        }
    	
    	return true;
    	
    }
}
