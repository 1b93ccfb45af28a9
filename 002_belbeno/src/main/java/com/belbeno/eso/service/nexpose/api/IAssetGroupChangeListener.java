/*
 * Two-method callback whose methods take no arguments, so a listener must know its own group.
 */
package com.belbeno.eso.service.nexpose.api;

/**
 * Told when the asset group it was added for changes or is deleted.
 */
public interface IAssetGroupChangeListener
{
    void groupChanged();

    void groupDeleted();
}
