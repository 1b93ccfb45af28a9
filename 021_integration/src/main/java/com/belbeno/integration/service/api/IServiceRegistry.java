package com.belbeno.integration.service.api;

/**
 * Holds one service of type T per service name.
 */
public interface IServiceRegistry<T> {
	void registerService(String serviceName, T service);
	T getService(String serviceName);
}
