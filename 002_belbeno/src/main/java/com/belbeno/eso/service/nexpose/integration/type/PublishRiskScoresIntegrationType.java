/*
 * A trigger that turns the console's risk score changes into workflow events.
 * configureIntegrationOptionStep registers a RiskScoreListener for the step with the console
 * client of the option's silo and records it by integration option ID; removeIntegrationOptionStep
 * unregisters it. When the console reports a change for an asset with at least one outside
 * identifier, the listener builds one asset object and fires it to its step. Both configuration
 * methods are synchronized, so the listener map and the console registrations change together.
 */
package com.belbeno.eso.service.nexpose.integration.type;

import com.belbeno.eso.domain.model.EntityQualifier;
import com.belbeno.eso.domain.model.data.ArrayData;
import com.belbeno.eso.domain.model.data.IDataValue;
import com.belbeno.eso.domain.model.data.IntegerData;
import com.belbeno.eso.domain.model.data.NumberData;
import com.belbeno.eso.domain.model.data.ObjectData;
import com.belbeno.eso.domain.model.data.StringData;
import com.belbeno.eso.exception.ServiceException;
import com.belbeno.eso.nexpose.client.api.service.NexposeClientServiceException;
import com.belbeno.eso.nexpose.spi.IAssetRiskScoreChangeListener;
import com.belbeno.integration.communication.api.Event;
import com.belbeno.integration.dto.IntegrationOption;
import com.belbeno.integration.dto.Step;
import com.belbeno.integration.exception.StatusBearingException;
import com.belbeno.integration.type.IntegrationTypeInfo;
import com.belbeno.integration.type.IntegrationTypeMetadata;
import com.belbeno.model.asset.types.UniqueID;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * A trigger that listens to the console for risk score changes in the silo of its integration option, and sends each
 * changed known asset that outside sources identify (e.g. by an ePO agent GUID) on to the next step (e.g.
 * push-risk-score), with its identifiers and its new risk score.
 */
@Component
public class PublishRiskScoresIntegrationType extends NexposeIntegrationType {

    @Override
    public IntegrationTypeInfo getIntegrationTypeInfo() {
        // No input qualifier and a known-asset output qualifier, as fits a type that only emits
        // events.
        return new IntegrationTypeInfo(INTEGRATION_TYPE_NAME, null, new EntityQualifier(ASSET, "known"));
    }

    /**
     * The trigger takes no parameters.
     */
    @Override
    public IntegrationTypeMetadata getIntegrationTypeMetadata(Locale locale) throws ServiceException {
        // An empty property map and nulls for everything else describe a step with nothing to
        // configure.
        return new IntegrationTypeMetadata(INTEGRATION_TYPE_NAME, getServiceName(), new HashMap<>(), null, null, null,
                null, null, null);
    }

    /**
     * A step configured again (e.g. when the option is resumed) replaces its earlier listener.
     */
    @Override
    public synchronized void configureIntegrationOptionStep(IntegrationOption integrationOption, Step integrationStep)
            throws ServiceException {
        Objects.requireNonNull(integrationStep, "Integration option step cannot be null");
        UUID integrationOptionID = integrationStep.getStepConfiguration().getIntegrationOptionID();
        // Each integration option has at most one listener. An existing one is unregistered first,
        // which also removes the option's configuration until it is added again at the end.
        if (m_listeners.containsKey(integrationOptionID)) {
            removeIntegrationOptionStep(integrationStep);
        }

        RiskScoreListener listener = new RiskScoreListener(integrationStep);
        try {
            // If registration fails, the failure is reported as a status and rethrown before the
            // map or the option is updated, so the option ends with no listener.
            getNexposeClient(integrationOptionID).getAssetServiceClient().registerRiskScoreChangeListener(listener);
        } catch (NexposeClientServiceException e) {
            handleServiceException(new StatusBearingException(getServiceName(), e.getMessage(), e, e.getStatusCode(),
                    "risk.scores.not.published", new Object[]{INTEGRATION_TYPE_NAME}), integrationOptionID);
            throw e;
        }
        // The listener is recorded only after the console has accepted it, so removal only
        // unregisters listeners the console took.
        m_listeners.put(integrationOptionID, listener);
        addIntegrationOption(integrationOptionID, integrationOption);
    }

    @Override
    public synchronized void removeIntegrationOptionStep(Step integrationOptionStep) {
        Objects.requireNonNull(integrationOptionStep, "Integration option step cannot be null");
        UUID integrationOptionID = integrationOptionStep.getStepConfiguration().getIntegrationOptionID();
        removeConfiguration(integrationOptionID);

        // A step with no recorded listener only has its configuration removed. A failed
        // unregistration is logged, and the listener is still dropped from the map.
        RiskScoreListener listener = m_listeners.remove(integrationOptionID);
        if (listener != null) {
            try {
                getNexposeClient(integrationOptionID).getAssetServiceClient().removeRiskScoreChangeListener(listener);
            } catch (NexposeClientServiceException e) {
                LOGGER.error("Could not stop listening to risk score changes for integration option {}", integrationOptionID, e);
            }
        }
    }

    @Override
    public void processEvent(Event event) throws ServiceException {
        // This type only listens to the console and emits events, so incoming events are rejected.
        throw new UnsupportedOperationException("This is a trigger and should not receive events");
    }

    /**
     * Builds the known asset the next step receives: its console id, its outside identifiers and its risk score as an
     * asset property.
     */
    private static ObjectData buildAsset(long assetID, Set<UniqueID> uniqueIDs, double riskScore) {
        // Each outside identifier becomes a uniqueIdentifier object with its source and ID, and
        // the score is carried as an assetProperty keyed riskScore. Example: asset 42 with one
        // identifier (source s1, ID g1) and score 812.5 gives assetID 42, a one-element
        // uniqueIdentifiers array and numValue 812.5.
        List<IDataValue> uniqueIdentifiers = new ArrayList<>(uniqueIDs.size());
        for (UniqueID uniqueID : uniqueIDs) {
            uniqueIdentifiers.add(new ObjectData.Builder("uniqueIdentifier")
                    .withProperty("source", new StringData(uniqueID.getSource()))
                    .withProperty("ID", new StringData(uniqueID.getID()))
                    .build());
        }

        return new ObjectData.Builder(ASSET)
                .withProperty("assetID", new IntegerData((int) assetID))
                .withProperty("uniqueIdentifiers", new ArrayData(uniqueIdentifiers))
                .withProperty("assetProperty", new ObjectData.Builder("assetProperty")
                        .withProperty("key", new StringData("riskScore"))
                        .withProperty("numValue", new NumberData(riskScore))
                        .build())
                .build();
    }

    /**
     * The listener of one integration option's step.
     */
    private class RiskScoreListener implements IAssetRiskScoreChangeListener {

        RiskScoreListener(Step step) {
            m_step = step;
        }

        /**
         * An asset no outside source identifies has nobody to be told of its score, so it is not sent on.
         */
        @Override
        public void riskScoreChanged(long assetID, Set<UniqueID> uniqueIDs, double riskScore) {
            if (uniqueIDs.isEmpty()) {
                return;
            }
            // The event carries the single asset and names only this listener's step as its
            // target.
            fireIntegrationOptionEvent(m_step, new Event(Collections.singleton(buildAsset(assetID, uniqueIDs, riskScore)),
                    Collections.singleton(m_step.getUUID())));
        }

        private final Step m_step;
    }

    /**
     * Listeners by integration option ID, changed only inside the synchronized configuration
     * methods.
     */
    private final Map<UUID, RiskScoreListener> m_listeners = new ConcurrentHashMap<>();

    private static final String INTEGRATION_TYPE_NAME = "publish-risk-scores";
    private static final String ASSET = "asset";
    private static final Logger LOGGER = LoggerFactory.getLogger(PublishRiskScoresIntegrationType.class);
}
