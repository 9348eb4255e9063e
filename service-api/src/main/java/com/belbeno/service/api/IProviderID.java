package com.belbeno.service.api;

/**
 * Interface for referencing a particular Provider by name.
 */
public interface IProviderID
{
	/**
	 * The name is the only value this id exposes.
	 */
	String getName();
}
