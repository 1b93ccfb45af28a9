/*
 * Reports known-asset discoveries under the workflow action name "discover-known-assets", the same
 * name DiscoverKnownAssetsAction gives in its action info. Each notification goes to the inherited
 * sendStatusAndEvent, and the overridden hooks supply that name and the message key
 * "known.assets.available".
 */
package com.belbeno.eso.service.nexpose.action.asset;

import com.belbeno.eso.exception.ServiceException;
import com.belbeno.eso.workflow.IWorkflowIntegrator;
import com.belbeno.integration.dto.Step;

import java.util.Set;

/**
 * Listener responsible for receiving asset discovery notifications of known assets.
 * 
 */
public class KnownAssetDiscoveredListener extends AssetDiscoveredListener
{
    /** The workflow action name associated with the listener. */
    private static final String KNOWN = "discover-known-assets";

    public KnownAssetDiscoveredListener(IWorkflowIntegrator workflowIntegrator, Step workflowStep,
            Set<Integer> siteIDSet, String siloID) throws ServiceException
    {
        super(workflowIntegrator, workflowStep, siteIDSet, siloID);
    }

    /**
     * Passes the same constant that getActionName returns, so the event and the action name stay
     * in step.
     */
    public void assetDiscovered(long assetID, String hostName, String ipAddress)
    {
        sendStatusAndEvent(assetID, hostName, ipAddress,KNOWN);
    }

    @Override
    protected String getActionName()
    {
        return KNOWN;
    }

    @Override
    protected String getEventMessage()
    {
        return "known.assets.available";
    }
}
