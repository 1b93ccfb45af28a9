/*
 * Mutable pair of an agent GUID and its risk score, whose equality and hash use the GUID alone.
 */
package com.belbeno.eso.service.epo.common;

import java.util.Objects;

public class RiskScore {
    private String agentGUID;
    private double riskScore;

    public RiskScore(String agentGUID, double riskScore) {
        this.agentGUID = agentGUID;
        this.riskScore = riskScore;
    }

    public String getAgentGUID() {
        return agentGUID;
    }

    public void setAgentGUID(String agentGUID) {
        this.agentGUID = agentGUID;
    }

    /**
     * Two scores for the same GUID are equal whatever their values, so a HashSet keeps only the
     * first one added per agent. Changing the GUID of an object already in a hash collection makes
     * it unreachable by lookup.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof RiskScore))
            return false;
        RiskScore otherRiskScore = (RiskScore) obj;
        return Objects.equals(agentGUID, otherRiskScore.agentGUID);
    }

    @Override
    public int hashCode() { return Objects.hash(this.agentGUID); }

    public double getRiskScore() {
        return riskScore;
    }

    public void setRiskScore(double riskScore) {
        this.riskScore = riskScore;
    }
}
