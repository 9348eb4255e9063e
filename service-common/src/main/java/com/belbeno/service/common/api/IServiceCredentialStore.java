package com.belbeno.service.common.api;

import com.belbeno.service.api.IStateListener;

/**
 * Supplies credentials by class. Check providesCredentialFor before asking for one.
 */
public interface IServiceCredentialStore
   {
   /**
    * 
    * @param credentialClass
    * @return true if the credential store is able to provide the given credential
    */
   boolean providesCredentialFor(Class credentialClass);

   /**
    * Retrieves a service credential
    * @param credentialClass
    * @return an instance of the credential class
    */
   <T> T getCredential(Class<T> credentialClass);

   /**
    * Registers for change notifications from the store.
    */
   void addStateListener(IStateListener listener);

   void removeStateListener(IStateListener listener);

   }
