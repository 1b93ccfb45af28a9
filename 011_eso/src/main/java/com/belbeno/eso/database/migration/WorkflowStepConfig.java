package com.belbeno.eso.database.migration;

import com.belbeno.eso.domain.model.data.ObjectData;

import java.util.UUID;

/**
 * This Workflow Step Config class contains an ID which identifies the stored step configuration.
 * It provides a workflowID and a ObjectData which represents the config_params field.
 *
 */
public class WorkflowStepConfig {
    
    /**
     * Immutable holder for one stored step configuration row. configParams is stored by reference,
     * so changes made to that ObjectData show through getConfigParams.
     */
    public WorkflowStepConfig(long configID, UUID workflowID, ObjectData configParams) {
        m_id = configID;
        m_workflowID = workflowID;
        m_configParams = configParams;
    }
    
    public long getId() {
        return m_id;
    }
    
    public UUID getWorkflowID() {
        return m_workflowID;
    }
    
    public ObjectData getConfigParams() {
        return m_configParams;
    }
    
    private final long m_id;
    private final UUID m_workflowID;
    private final ObjectData m_configParams;
    
}
