-- Which silo holds each integration option (integration-silo-mapping-queries.xml).
CREATE TABLE integration_silo_mapping (
    integration_id uuid PRIMARY KEY,
    silo_id        text NOT NULL
);
