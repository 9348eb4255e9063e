/*
 * Receiver contract for events of type T and for errors, given as text or a throwable.
 */
package com.belbeno.service.common.msg;

public interface ICallback<T>
   {
   void reportError(String errorMessage);

   void reportError(Throwable error);

   void put(T event);
   }
