-- Integration options of one silo (integrationOption.xml).
CREATE TABLE integration_option (
    integration_option_id    uuid PRIMARY KEY,
    integration_option_state text NOT NULL
);

CREATE TABLE service (
    service_id   serial PRIMARY KEY,
    service_name text NOT NULL UNIQUE
);

CREATE TABLE integration_option_step (
    step_id                       serial PRIMARY KEY,
    integration_option_id         uuid NOT NULL REFERENCES integration_option (integration_option_id) ON DELETE CASCADE,
    integration_option_step_id    uuid NOT NULL UNIQUE,
    service_id                    integer NOT NULL REFERENCES service (service_id),
    integration_option_step_index integer NOT NULL,
    integration_type_name         text NOT NULL
);

CREATE TABLE step_param (
    step_id        integer NOT NULL REFERENCES integration_option_step (step_id) ON DELETE CASCADE,
    property_name  text NOT NULL,
    property_type  text NOT NULL,
    property_value text,
    PRIMARY KEY (step_id, property_name)
);

-- The last status of each option; kept apart from integration_option because it is removed on its own.
CREATE TABLE integration_option_status (
    integration_option_id uuid PRIMARY KEY,
    service_name          text,
    integration_type      text,
    status_code           text NOT NULL,
    status_context        text NOT NULL,
    message_key           text,
    message_arguments     text
);
