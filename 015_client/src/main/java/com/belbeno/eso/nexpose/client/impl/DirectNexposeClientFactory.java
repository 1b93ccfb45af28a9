/*
 * Creates a new DirectNexposeClient for the given connection details on every call, leaving the
 * null check to that client's constructor.
 */
package com.belbeno.eso.nexpose.client.impl;

import com.belbeno.eso.nexpose.client.api.INexposeClient;
import com.belbeno.eso.nexpose.client.api.INexposeClientFactory;
import com.belbeno.eso.nexpose.client.api.connection.NexposeClientConnectionDetails;

public class DirectNexposeClientFactory implements INexposeClientFactory {

	@Override
	public INexposeClient getNexposeClient(NexposeClientConnectionDetails nexposeClientConnectionDetails) {
		return new DirectNexposeClient(nexposeClientConnectionDetails);
	}

}
