/*
 * Stores and reads per-workflow, per-action objects as JSON strings through
 * IWorkflowServicePersistence, each addressed by workflow id, action name and a key. Every method
 * catches the persistence and JSON exceptions it can meet, logs them and reports failure as false
 * or null instead of throwing. As a result getDBObject returns null both for a missing value and
 * for a failed read, so callers cannot tell the two apart. A single static ObjectMapper with
 * default settings serialises and parses every value.
 */
package com.belbeno.eso.service.nexpose.action;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.belbeno.eso.exception.PersistenceException;
import com.belbeno.eso.workflow.IWorkflowServicePersistence;

import java.io.IOException;
import java.util.Collection;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ActionPersistenceWrapperService {

    /**
     * Returns true only when both serialisation and the persistence write succeed. objectJSON is
     * initialised before the try so the persistence-failure log can print the JSON that was
     * produced.
     */
    public <T> boolean saveDBObject(UUID workflowId, T dbObject, String actionName, String dbKey) {
        String objectJSON = "";
        try {
            objectJSON = JSON_OBJECT_MAPPER.writeValueAsString(dbObject);
            m_workflowServicePersistence.persistProperty(workflowId, actionName, dbKey, objectJSON);
            return true;
        } catch (JsonProcessingException e) {
            LOGGER.error("Unable to create JSON blob stored assets for workflow {}", workflowId, e);
        } catch (PersistenceException e) {
            LOGGER.error("Unable to persist asset collection blob: {}", objectJSON, e);
        }
        return false;
    }

    /**
     * Deletes a single key for the action; any persistence failure is logged and reported as
     * false.
     */
    public boolean removeDBObject(UUID workflowId, String actionName, String dbKey) {
        try {
            LOGGER.debug("Attempting to remove the workflow property for action: {} key: {} workflow: {}", actionName, dbKey, workflowId);
            m_workflowServicePersistence.removeProperty(workflowId, actionName, dbKey);
            return true;
        } catch (PersistenceException e) {
            LOGGER.error("Unable to remove property from DB", e);
        }
        return false;
    }

    /**
     * Deletes every property stored for the action under this workflow, not just one key.
     */
    public boolean removeAllData(UUID workflowId, String actionName) {
        try {
            LOGGER.debug("Attempting to remove the workflow property for action: {} workflow: {}", actionName, workflowId);
            m_workflowServicePersistence.removeProperties(workflowId, actionName);
            return true;
        } catch (PersistenceException e) {
            LOGGER.error("Unable to remove property from DB", e);
        }
        return false;
    }

    /**
     * Returns null when nothing is stored, when the stored text is empty, when the read fails or
     * when the JSON cannot be mapped onto clazz.
     */
    public <T> T getDBObject(UUID workflowId, String actionName, String dbKey, Class<T> clazz) {
        String objectJSON = "";
        try {
            objectJSON = m_workflowServicePersistence.getProperty(workflowId, actionName, dbKey);
            if (Strings.isNullOrEmpty(objectJSON)) {
                return null;
            }
            return JSON_OBJECT_MAPPER.readValue(objectJSON, clazz);
        } catch (PersistenceException e) {
            LOGGER.error("Unable to retrieve stored information for workflow {}", workflowId, e);
        } catch (IOException e) {
            LOGGER.error("Unable to parse stored information {} for workflow {}", objectJSON, workflowId, e);
        }
        return null;
    }

    /**
     * On failure this returns null rather than an empty collection, so callers must check for
     * null.
     */
    public Collection<String> getAllKeys(UUID workflowId, String actionName) {
        try {
            return m_workflowServicePersistence.getPropertyKeys(workflowId, actionName);
        } catch (PersistenceException e) {
            LOGGER.error("Unable to retrieve keys for workflow {}", workflowId, e);
        }
        return null;
    }

    /**
     * Jackson's ObjectMapper can be shared between threads once configured, which lets one static
     * instance serve every call.
     */
    private static final ObjectMapper JSON_OBJECT_MAPPER = new ObjectMapper();
    /**
     * Field-injected by Spring, so the class only works as a Spring-managed bean.
     */
    @Autowired
    private IWorkflowServicePersistence m_workflowServicePersistence;
    private static final Logger LOGGER = LoggerFactory.getLogger(ActionPersistenceWrapperService.class);
}
