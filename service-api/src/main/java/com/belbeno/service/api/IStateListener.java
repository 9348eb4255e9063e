/*
 * Callback that receives the source object, of a generic type, when its state changes.
 */
package com.belbeno.service.api;

public interface IStateListener<Source>
{
	void stateChanged(Source source);
}
