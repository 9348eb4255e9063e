package com.belbeno.service.common.remote.msg;

/**
 * Messages for the proxy connection.
 * 
 *
 */
public class PxyMessage {

	/**
	 * The message type
	 */
	public enum TYPE {
		PXY_CONNECT,
		PXY_CONNECT_RESPONSE,
		PXY_SERVICE_MESSAGE
		
	}
	
	/**
	 * Neither field is checked for null, so getType and getMessage may both return null.
	 */
	private TYPE m_messageType;
	private String m_message;
	
	/**
	 * Our constructor 
	 * 
	 * @param type the message type
	 * @param message the raw JSON message
	 */
	public PxyMessage(TYPE type, String message) {
		m_messageType = type;
		m_message = message;
	}

	/**
	 * Get the raw JSON message 
	 * 
	 * @return the raw JSON message
	 */
	public String getMessage() {
		return m_message;
	}
	
	/**
	 * Get the message Type for pxy messages
	 * 
	 * @return the message type
	 */
	public TYPE getType() {
		return m_messageType;
	}
	
	
}
