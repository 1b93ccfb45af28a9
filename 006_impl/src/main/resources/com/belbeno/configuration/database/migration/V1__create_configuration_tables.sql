-- Service configurations of one silo (configuration-queries.xml). Generated keys are read as Long, hence bigserial.
CREATE TABLE service (
    service_id   bigserial PRIMARY KEY,
    service_name text NOT NULL UNIQUE
);

CREATE TABLE configuration (
    config_id     bigserial PRIMARY KEY,
    service_id    bigint NOT NULL REFERENCES service (service_id),
    config_name   text,
    is_enabled    boolean NOT NULL,
    is_valid      boolean NOT NULL DEFAULT true,
    state_message text
);

-- One row per property: the value's class name and its JSON text.
CREATE TABLE configuration_property (
    config_id      bigint NOT NULL REFERENCES configuration (config_id) ON DELETE CASCADE,
    property_name  text NOT NULL,
    property_type  text NOT NULL,
    property_value text,
    PRIMARY KEY (config_id, property_name)
);
