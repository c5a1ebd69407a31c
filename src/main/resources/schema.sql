-- Tables of the service (MariaDB / MySQL), created at start when missing.
CREATE TABLE IF NOT EXISTS scrumbi_personal_knowledge_op_log (
    id               BIGINT AUTO_INCREMENT PRIMARY KEY,
    kg_id            VARCHAR(64),
    user_id          VARCHAR(64),
    operation_type   VARCHAR(32),
    operation_status VARCHAR(32),
    old_content      LONGTEXT,
    new_content      LONGTEXT,
    error_message    TEXT,
    application_code VARCHAR(64),
    tenant_id        VARCHAR(64),
    create_time      DATETIME NOT NULL,
    update_time      DATETIME
);

CREATE TABLE IF NOT EXISTS scrumbi_personal_knowledge_usage (
    kg_id       VARCHAR(64) PRIMARY KEY,
    usage_count INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS scrumbi_user_report_relation (
    id          INT AUTO_INCREMENT PRIMARY KEY,
    user_id     VARCHAR(64),
    tenant_id   VARCHAR(64),
    file_url    VARCHAR(1024),
    report_type INT,
    lock_status VARCHAR(16),
    lock_time   DATETIME
);

CREATE TABLE IF NOT EXISTS scrumbi_user_reports (
    id          INT AUTO_INCREMENT PRIMARY KEY,
    relation_id INT,
    table_name  VARCHAR(128),
    sheet_index VARCHAR(16),
    sheet_name  VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS scrumbi_topic (
    id     BIGINT AUTO_INCREMENT PRIMARY KEY,
    name   VARCHAR(255),
    status INT
);

CREATE TABLE IF NOT EXISTS scrumbi_topic_detail (
    id          BIGINT AUTO_INCREMENT PRIMARY KEY,
    topic_id    BIGINT,
    question    TEXT,
    snapshot_id VARCHAR(128),
    uibot_data  LONGTEXT,
    analysis    LONGTEXT
);

CREATE TABLE IF NOT EXISTS scrumbi_topic_prompt (
    id        BIGINT AUTO_INCREMENT PRIMARY KEY,
    detail_id BIGINT,
    prompt    LONGTEXT
);
