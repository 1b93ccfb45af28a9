-- Which silo holds each workflow (silo-mapping-queries.xml).
CREATE TABLE workflow_silo_mapping (
    workflow_id uuid PRIMARY KEY,
    silo_id     text NOT NULL
);
