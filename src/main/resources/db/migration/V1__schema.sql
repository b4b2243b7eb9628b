CREATE TABLE organization (
    id VARCHAR(36) NOT NULL PRIMARY KEY,
    name VARCHAR(255) NOT NULL UNIQUE
);

CREATE TABLE organization_email_domain (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    domain_name VARCHAR(255) NOT NULL,
    org_id VARCHAR(36) NOT NULL,
    FOREIGN KEY (org_id) REFERENCES organization (id)
);

CREATE TABLE sso_config (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    sso_type VARCHAR(31) NOT NULL,
    enabled BOOLEAN NOT NULL DEFAULT TRUE,
    org_id VARCHAR(36) NOT NULL,
    idp_metadata_url VARCHAR(1024),
    FOREIGN KEY (org_id) REFERENCES organization (id)
);

CREATE TABLE `user` (
    id VARCHAR(36) NOT NULL PRIMARY KEY,
    email VARCHAR(255) NOT NULL UNIQUE,
    password VARCHAR(255) NOT NULL,
    last_login_at DATETIME(6),
    account_authn_type VARCHAR(20) NOT NULL,
    role VARCHAR(20) NOT NULL,
    org_id VARCHAR(36),
    FOREIGN KEY (org_id) REFERENCES organization (id)
);

CREATE TABLE license (
    id VARCHAR(36) NOT NULL PRIMARY KEY,
    org_id VARCHAR(36) NOT NULL,
    licensee VARCHAR(255) NOT NULL,
    user_type VARCHAR(20) NOT NULL,
    start_date DATETIME(6) NOT NULL,
    end_date DATETIME(6) NOT NULL,
    revoked_at DATETIME(6),
    revoked_by VARCHAR(36),
    FOREIGN KEY (org_id) REFERENCES organization (id),
    FOREIGN KEY (revoked_by) REFERENCES `user` (id)
);

CREATE TABLE service_build (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    org_id VARCHAR(36) NOT NULL,
    repo_id VARCHAR(255) NOT NULL,
    repo_url VARCHAR(1024) NOT NULL,
    repo VARCHAR(255) NOT NULL,
    branch_name VARCHAR(255) NOT NULL,
    ralraro_report_json JSON,
    ralraro_stub_usage_json JSON,
    ralraro_report_created_at DATETIME(6) NOT NULL,
    build_ts DATETIME(6) NOT NULL,
    INDEX service_build_org_ts (org_id, build_ts)
);

CREATE TABLE central_repo_build (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    org_id VARCHAR(36) NOT NULL,
    repo_id VARCHAR(255) NOT NULL,
    repo VARCHAR(255) NOT NULL,
    repo_url VARCHAR(1024) NOT NULL,
    branch_name VARCHAR(255) NOT NULL,
    ralraro_report_json JSON NOT NULL,
    ralraro_report_created_at DATETIME(6) NOT NULL,
    build_ts DATETIME(6) NOT NULL,
    INDEX central_repo_build_org_ts (org_id, build_ts)
);

CREATE TABLE service (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    build_report_id BIGINT NOT NULL,
    org_id VARCHAR(36) NOT NULL,
    repo_id VARCHAR(255) NOT NULL,
    repo_name VARCHAR(255) NOT NULL,
    repo_url VARCHAR(1024) NOT NULL,
    branch_name VARCHAR(255) NOT NULL,
    ralraro_config_path VARCHAR(1024) NOT NULL,
    build_ts DATETIME(6) NOT NULL,
    FOREIGN KEY (build_report_id) REFERENCES service_build (id),
    INDEX service_org_ts (org_id, build_ts)
);

CREATE TABLE service_specification (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    spec_id VARCHAR(255) NOT NULL,
    spec_repo_url VARCHAR(1024),
    spec_branch VARCHAR(255),
    spec_path VARCHAR(1024) NOT NULL,
    spec_type VARCHAR(20) NOT NULL,
    service_type VARCHAR(20) NOT NULL,
    mode VARCHAR(20) NOT NULL,
    service_id BIGINT NOT NULL,
    FOREIGN KEY (service_id) REFERENCES service (id)
);

CREATE TABLE service_specification_operation (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    operation_key VARCHAR(255) NOT NULL,
    type VARCHAR(20) NOT NULL,
    path VARCHAR(1024),
    method VARCHAR(20),
    response_code INT,
    async_operation VARCHAR(255),
    async_channel VARCHAR(1024),
    async_action VARCHAR(20),
    count INT NOT NULL DEFAULT 0,
    coverage_status VARCHAR(50),
    service_specification_id BIGINT NOT NULL,
    FOREIGN KEY (service_specification_id) REFERENCES service_specification (id)
);

CREATE TABLE central_repo (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    build_report_id BIGINT NOT NULL,
    org_id VARCHAR(36) NOT NULL,
    repo_id VARCHAR(255) NOT NULL,
    repo VARCHAR(255) NOT NULL,
    repo_url VARCHAR(1024) NOT NULL,
    branch_name VARCHAR(255) NOT NULL,
    created_at DATETIME(6) NOT NULL,
    FOREIGN KEY (build_report_id) REFERENCES central_repo_build (id),
    INDEX central_repo_org_created (org_id, created_at)
);

CREATE TABLE central_repo_specification (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    spec_id VARCHAR(255) NOT NULL,
    specification VARCHAR(1024) NOT NULL,
    type VARCHAR(20) NOT NULL,
    central_repo_id BIGINT NOT NULL,
    FOREIGN KEY (central_repo_id) REFERENCES central_repo (id)
);

CREATE TABLE central_repo_specification_operation (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    operation_id VARCHAR(255) NOT NULL,
    spec_type VARCHAR(20) NOT NULL,
    path VARCHAR(1024),
    method VARCHAR(20),
    response_code INT,
    operation VARCHAR(255),
    channel VARCHAR(1024),
    action VARCHAR(20),
    central_repo_specification_id BIGINT NOT NULL,
    FOREIGN KEY (central_repo_specification_id) REFERENCES central_repo_specification (id)
);

CREATE TABLE test_data (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    service_id BIGINT NOT NULL,
    test_data_json JSON,
    ralraro_config_json JSON,
    metadata_json JSON,
    license_id VARCHAR(36),
    source_ip VARCHAR(64) NOT NULL,
    created_ts DATETIME(6) NOT NULL,
    updated_ts DATETIME(6) NOT NULL,
    FOREIGN KEY (service_id) REFERENCES service (id)
);

-- db-scheduler's task table
CREATE TABLE scheduled_tasks (
    task_name VARCHAR(100) NOT NULL,
    task_instance VARCHAR(100) NOT NULL,
    task_data BLOB,
    execution_time TIMESTAMP(6) NOT NULL,
    picked BOOLEAN NOT NULL,
    picked_by VARCHAR(50),
    last_success TIMESTAMP(6) NULL,
    last_failure TIMESTAMP(6) NULL,
    consecutive_failures INT,
    last_heartbeat TIMESTAMP(6) NULL,
    version BIGINT NOT NULL,
    priority SMALLINT,
    PRIMARY KEY (task_name, task_instance),
    INDEX execution_time_idx (execution_time),
    INDEX last_heartbeat_idx (last_heartbeat),
    INDEX priority_execution_time_idx (priority DESC, execution_time ASC)
);
