package com.belbeno.service.dhcp.common;

import com.google.common.base.MoreObjects;

import java.util.Objects;

/**
 * This class keeps the data for a discovered asset by the parser from the dhcp log file.
 */
public class DiscoveredAssetDTO{

	/**
	 * Construct a new DiscoveredAssetDTO.
	 * 
	 * @param ipAddress
	 *        The IP address of this asset
	 * @param hostName
	 * 			The host name for this device
	 * @param macAddress
	 * 			The MAC address for this device
	 * @param timeDiscovered
	 * 			The discovered time for this asset in milliseconds
	 */
	public DiscoveredAssetDTO(String ipAddress, String hostName, String macAddress, long timeDiscovered){
	
		// Fields are trimmed so that surrounding whitespace from the log cannot fail validation or
		// split equality; null stays null.
		m_ip = ipAddress == null ? null : ipAddress.trim();
		m_hostName = hostName == null ? null : hostName.trim();
		m_macAddress = macAddress == null ? null : macAddress.trim();
		m_timeDiscovered = timeDiscovered;

	}

	//getters
	public String getIp() {
		return m_ip;
	}

	public String getHostName() {
		return m_hostName;
	}

	public String getMacAddress() {
		return m_macAddress;
	}
	
	public long getTimeDiscovered() {
		return m_timeDiscovered;
	}
	
	@Override
	public int hashCode(){
		// timeDiscovered is left out, so the same asset seen at different times is equal. Keep
		// hashCode and equals on the same three fields.
		return Objects.hash(m_ip, m_hostName, m_macAddress);
	}
	@Override
	public boolean equals(Object obj){
		if (obj == this)  {
			return true;
		}
		if (!(obj instanceof DiscoveredAssetDTO)) {
			return false;
		}
		
		DiscoveredAssetDTO other = (DiscoveredAssetDTO)obj;

		return Objects.equals(m_ip, other.m_ip)
				&& Objects.equals(m_hostName, other.m_hostName)
				&& Objects.equals(m_macAddress, other.m_macAddress);
	}
	@Override
	public String toString(){
		return MoreObjects.toStringHelper(this)
				.add("IP", m_ip)
				.add("Name", m_hostName)
				.add("MAC", m_macAddress)
				.add("Time Discovered", m_timeDiscovered)
				.toString();
		
	}

	//Members
	private final String m_ip;
	private final String m_hostName;
	private final String m_macAddress;
	private final long m_timeDiscovered;
}
