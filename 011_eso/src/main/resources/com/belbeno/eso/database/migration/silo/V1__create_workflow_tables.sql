-- Workflows of one silo (workflow.xml). V3 and V4 rewrite the config_params of workflow_step.
CREATE TABLE workflow (
    id                          serial PRIMARY KEY,
    workflow_id                 uuid NOT NULL UNIQUE,
    workflow_name               text NOT NULL,
    created_time                timestamp with time zone NOT NULL DEFAULT now(),
    workflow_state              text,
    workflow_status_action      text,
    workflow_status_message_key text
);

CREATE TABLE workflow_service (
    service_id   serial PRIMARY KEY,
    service_name text NOT NULL UNIQUE
);

CREATE TABLE workflow_step (
    id                  serial PRIMARY KEY,
    workflow_id         uuid NOT NULL REFERENCES workflow (workflow_id) ON DELETE CASCADE,
    workflow_step_id    uuid NOT NULL,
    service_id          integer NOT NULL REFERENCES workflow_service (service_id),
    workflow_step_index integer NOT NULL,
    action_name         text NOT NULL,
    config_params       text
);

CREATE TABLE workflow_status_history (
    id                     serial PRIMARY KEY,
    workflow_id            uuid NOT NULL REFERENCES workflow (workflow_id) ON DELETE CASCADE,
    workflow_status_action text,
    workflow_state         text NOT NULL,
    time_occurred          timestamp with time zone NOT NULL
);
