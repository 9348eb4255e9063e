/*
 * Reports known providers as an ID-to-boolean map, declares a primary or secondary type, and
 * accepts listeners for provider changes.
 */
package com.belbeno.service.api.registry;

import com.belbeno.service.api.IProviderID;

import java.util.Map;

public interface IProviderDataSource
{
	enum Type
	{
		NX_PRIMARY,
		NX_SECONDARY
	}

	Type getType();

	void addDatasourceListener(IProviderDatasourceListener listener);

	void removeDatasourceListener(IProviderDatasourceListener listener);

	Map<IProviderID, Boolean> getAllProviders();
}
