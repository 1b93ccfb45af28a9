package com.belbeno.eso.service.nexpose.api;

import java.util.UUID;

/**
 * Keeps the listeners to tell about changes to asset groups.
 */
public interface IAssetGroupInformationService
{
    /**
     * @param listener The listener to tell
     * @param groupID The asset group to listen to
     * @param workflowID The workflow, whose silo the group belongs to
     */
    void addAssetGroupChangeListener(IAssetGroupChangeListener listener, int groupID, UUID workflowID);

    /**
     * Removes the listener from every group it was added for.
     */
    void removeAssetGroupChangeListener(IAssetGroupChangeListener listener);
}
