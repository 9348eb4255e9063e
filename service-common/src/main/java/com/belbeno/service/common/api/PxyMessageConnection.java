/*
 * Abstract message channel: subclasses implement sending and the remote ID, and call
 * deliverMessage and setState when messages arrive or the link changes. Both paths fan out to the
 * same strongly held listeners, and each listener's exceptions are logged and contained. The
 * connection starts OFFLINE, and a state change is announced only when the new state differs.
 */
package com.belbeno.service.common.api;

import com.belbeno.service.common.remote.msg.IPxyConnectionListener;

import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class denoting a means to send messages and deliver received messages to listeners.
 */
public abstract class PxyMessageConnection
   {
   public enum State
      {
      FADED,
      OFFLINE,
      ONLINE,
      }

   public abstract void sendMessage(String message);

   /**
    * @return the remote identifier for the connection
    */
   public abstract String getRemoteID();

   public State getState()
      {
      return m_state;
      }

   /**
    * Sets a logging prefix that will be added to log messages.
    * @param logPrefix
    */
   protected void setLogPrefix(String logPrefix)
      {
      // Normalises the prefix: null gives an empty prefix, a value that already starts with "[" is
      // kept as is, and anything else is bracketed, so "conn1" becomes "[conn1]".
      if (logPrefix == null)
         m_logPrefix = "";
      else if (logPrefix.startsWith("["))
         m_logPrefix = logPrefix;
      else
         m_logPrefix = "[" + logPrefix + "]";
      }

   protected void deliverMessage(String message)
      {
      // With no listeners the message is only logged as a warning; it is dropped, not queued.
      if (m_messageListeners.isEmpty())
         ms_logger.warn("{} Message {} was not delivered because there were no listeners", m_logPrefix, message);
      for (IPxyConnectionListener listener : m_messageListeners)
         {
         // Each listener is isolated, so a failing listener does not block later ones.
         try
            {
            listener.messageReceived(message);
            }
         catch (Exception e)
            {
            ms_logger.error(m_logPrefix + " Caught exception delivering message " + message + " to listener", e);
            }
         }
      }

   protected void setState(State newState)
      {
      // Repeating the current state is ignored, so listeners see only real transitions.
      if (m_state != newState)
         {
         ms_logger.debug("{} Proxy Message Connection State Change: {} -> {}", m_logPrefix, m_state, newState);
         m_state = newState;
         fireStateChanged(newState);
         }
      }

   public void addMessageListener(IPxyConnectionListener messageListener)
      {
      // addIfAbsent compares with equals, so adding the same listener twice keeps one entry.
      // Listeners here are strongly referenced and stay until removed.
      m_messageListeners.addIfAbsent(messageListener);
      }

   public void removeMessageListener(IPxyConnectionListener messageListener)
      {
      m_messageListeners.remove(messageListener);
      }

   private void fireStateChanged(State newState)
      {
      for (IPxyConnectionListener listener : m_messageListeners)
         {
         try
            {
            listener.connectionStateChanged(newState);
            }
         catch (Exception e)
            {
            ms_logger.error(m_logPrefix + "Listener: " + listener + " threw exception during event delivery.", e);
            }
         }
      }

   /**
    * Empty until setLogPrefix is called, so log lines then carry no prefix text.
    */
   private String                                                           m_logPrefix       = "";

   /**
    * Copy-on-write list, so listeners can be added or removed during delivery without disturbing
    * the loop in progress, which iterates a snapshot.
    */
   private CopyOnWriteArrayList<IPxyConnectionListener> m_messageListeners = new CopyOnWriteArrayList<>();
   private State                                                            m_state           = State.OFFLINE;
   private static Logger                                                    ms_logger         = LoggerFactory.getLogger(PxyMessageConnection.class);

   }
