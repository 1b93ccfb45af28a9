/*
 * Reports new, unassessed asset discoveries under the workflow action name "discover-new-assets",
 * which is also DiscoverNewAssetsAction's action name. Each notification goes to the inherited
 * sendStatusAndEvent, and the overridden hooks supply that name and the message key
 * "new.assets.discovered".
 */
package com.belbeno.eso.service.nexpose.action.asset;

import com.belbeno.eso.exception.ServiceException;
import com.belbeno.eso.workflow.IWorkflowIntegrator;
import com.belbeno.integration.dto.Step;

import java.util.Set;

/**
 * Listener responsible for receiving asset discovery notifications of new, unassessed assets.
 * 
 */
public class NewUnassessedAssetDiscoveredListener extends AssetDiscoveredListener
{
    /** The workflow action name associated with the listener. */
    private static final String NEW_UNASSESSED = "discover-new-assets";

    public NewUnassessedAssetDiscoveredListener(IWorkflowIntegrator workflowIntegrator, Step workflowStep,
            Set<Integer> siteIDSet, String siloID) throws ServiceException
    {
        super(workflowIntegrator, workflowStep, siteIDSet, siloID);
    }

    /**
     * Passes the same constant that getActionName returns, so the event and the reported action
     * name stay in step.
     */
    public void assetDiscovered(long assetID, String hostName, String ipAddress)
    {
        sendStatusAndEvent(assetID, hostName, ipAddress,NEW_UNASSESSED);
    }

    @Override
    protected String getActionName()
    {
        return NEW_UNASSESSED;
    }

    @Override
    protected String getEventMessage()
    {
        return "new.assets.discovered";
    }
}
