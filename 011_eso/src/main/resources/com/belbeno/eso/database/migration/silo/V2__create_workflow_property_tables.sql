-- Key/value properties of a workflow's actions (workflow-service-property-queries.xml).
CREATE TABLE workflow_service_property (
    workflow_id    uuid NOT NULL REFERENCES workflow (workflow_id) ON DELETE CASCADE,
    action_name    text NOT NULL,
    property_key   text NOT NULL,
    property_value text NOT NULL,
    PRIMARY KEY (workflow_id, action_name, property_key)
);

-- Managed services and the workflows linked to them, by the workflow's surrogate key (managed-property-queries.xml).
CREATE TABLE managed_service (
    id           serial PRIMARY KEY,
    service_name text NOT NULL UNIQUE
);

CREATE TABLE managed_service_workflow (
    service_id  integer NOT NULL REFERENCES managed_service (id) ON DELETE CASCADE,
    workflow_id integer NOT NULL REFERENCES workflow (id) ON DELETE CASCADE,
    PRIMARY KEY (service_id, workflow_id)
);
