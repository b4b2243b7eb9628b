CREATE TABLE license_code (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    code VARCHAR(255) NOT NULL,
    user_id VARCHAR(36) NOT NULL,
    org_id VARCHAR(36) NOT NULL,
    created_at DATETIME(6) NOT NULL,
    used_at DATETIME(6),
    expired_at DATETIME(6),
    FOREIGN KEY (user_id) REFERENCES `user` (id),
    FOREIGN KEY (org_id) REFERENCES organization (id)
);

CREATE TABLE org_license_config (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    org_id VARCHAR(36) NOT NULL,
    start_date DATETIME(6) NOT NULL,
    end_date DATETIME(6) NOT NULL,
    purchased_seat_count INT NOT NULL,
    ci_daily_run_limit INT NOT NULL,
    threshold_percentage INT NOT NULL,
    emails JSON NOT NULL,
    FOREIGN KEY (org_id) REFERENCES organization (id)
);

-- Usage arrives unauthenticated for any org id, so the usage tables carry no foreign key: one
-- unknown org would otherwise stop every later roll-up.
CREATE TABLE org_usage_dump (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    org_id VARCHAR(36) NOT NULL,
    metric VARCHAR(255) NOT NULL,
    ts DATETIME(6) NOT NULL,
    delta BIGINT NOT NULL,
    labels JSON NOT NULL,
    KEY idx_org_usage_dump_ts (ts)
);

CREATE TABLE org_usage (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    org_id VARCHAR(36) NOT NULL,
    metric VARCHAR(255) NOT NULL,
    ts DATETIME(6) NOT NULL,
    delta BIGINT NOT NULL,
    labels JSON NOT NULL,
    UNIQUE KEY uk_org_usage_org_metric_ts_labels (org_id, metric, ts, labels)
);

CREATE TABLE org_usage_label (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    org_id VARCHAR(36) NOT NULL,
    label VARCHAR(255) NOT NULL,
    UNIQUE KEY uk_org_usage_label_org_label (org_id, label)
);
