package com.belbeno.integration.service.api;

/**
 * Holds one service of type T per multitenant ID.
 */
public interface IServiceRegistry<T> {
	void registerService(String multitenantId, T service);
	T getService(String multitenantId);
}
