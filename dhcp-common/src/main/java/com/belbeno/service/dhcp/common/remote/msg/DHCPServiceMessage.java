/*
 * Pairs a message kind from TYPE with a text payload, both fixed when constructed and read through
 * getters.
 */
package com.belbeno.service.dhcp.common.remote.msg;

import java.util.Objects;

public class DHCPServiceMessage {
    public enum TYPE {VALIDATE,CONFIGURE,CONFIGURE_TEST, CONFIGURE_RESULT,STOP,STOP_ALL,CANONICAL_VALUE};
    private String m_message;
    private TYPE m_messageType;


    public DHCPServiceMessage(TYPE messageType, String message){
        // Either null argument throws NullPointerException, so neither getter returns null.
        m_messageType = Objects.requireNonNull(messageType);
        m_message = Objects.requireNonNull(message);
    }

    public String getMessage() {
        return m_message;
    }

    public TYPE getType() {
        return m_messageType;
    }


}
