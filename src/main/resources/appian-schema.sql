-- The primary database's tables. The script can run again: it creates what is missing.
-- Load it once with: mariadb -h 127.0.0.1 -u root < src/main/resources/appian-schema.sql

CREATE DATABASE IF NOT EXISTS appian;

CREATE TABLE IF NOT EXISTS appian.data_sources (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  uuid VARCHAR(64) NOT NULL UNIQUE,
  name VARCHAR(255) NOT NULL UNIQUE,
  type VARCHAR(32) NOT NULL,
  connection_url VARCHAR(2000) NOT NULL,
  username VARCHAR(255),
  password TEXT,
  created_by VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS appian.users (
  username VARCHAR(255) PRIMARY KEY,
  is_sys_admin BOOLEAN NOT NULL DEFAULT FALSE
);

INSERT IGNORE INTO appian.users (username, is_sys_admin) VALUES ('Administrator', TRUE);

-- Groups: their types, attributes and members (users, or member groups)
CREATE TABLE IF NOT EXISTS appian.group_types (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(255) NOT NULL UNIQUE
);

INSERT IGNORE INTO appian.group_types (id, name) VALUES
  (1, 'System'),
  (2, '###GROUP_TYPE_DATABASE_SCHEMA_EDITOR_NAME'),
  (3, '###GROUP_TYPE_DATABASE_SCHEMA_VIEWER_NAME');

CREATE TABLE IF NOT EXISTS appian.user_groups (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(255) NOT NULL,
  group_type_id BIGINT NOT NULL,
  FOREIGN KEY (group_type_id) REFERENCES appian.group_types (id)
);

-- The groups of SystemRoleAeImpl, under its ids
INSERT IGNORE INTO appian.user_groups (id, name, group_type_id) VALUES
  (1, 'Database Editors', 1),
  (2, 'Database Viewers', 1),
  (3, 'Database Users', 1);

CREATE TABLE IF NOT EXISTS appian.group_attributes (
  group_id BIGINT NOT NULL,
  name VARCHAR(255) NOT NULL,
  value TEXT,
  PRIMARY KEY (group_id, name),
  FOREIGN KEY (group_id) REFERENCES appian.user_groups (id) ON DELETE CASCADE
);

-- Each row holds either a member user or a member group
CREATE TABLE IF NOT EXISTS appian.group_members (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  group_id BIGINT NOT NULL,
  member_username VARCHAR(255),
  member_group_id BIGINT,
  UNIQUE (group_id, member_username),
  UNIQUE (group_id, member_group_id),
  CHECK ((member_username IS NULL) <> (member_group_id IS NULL)),
  FOREIGN KEY (group_id) REFERENCES appian.user_groups (id) ON DELETE CASCADE,
  FOREIGN KEY (member_group_id) REFERENCES appian.user_groups (id) ON DELETE CASCADE
);

-- The schemas made for customers, and the procedures that make and list them
CREATE DATABASE IF NOT EXISTS AppianProcess;

CREATE TABLE IF NOT EXISTS AppianProcess.customer_schemas (
  schema_name VARCHAR(64) PRIMARY KEY,
  username VARCHAR(80) NOT NULL,
  created_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP
);

-- createNewSchema returns one row: a NULL errorMessage when the schema, its user and their rights were made, else
-- the error's message, with what it had made undone
DELIMITER //

DROP PROCEDURE IF EXISTS AppianProcess.createNewSchema //

CREATE PROCEDURE AppianProcess.createNewSchema(IN schemaName VARCHAR(64), IN userName VARCHAR(80),
                                               IN userPassword VARCHAR(255))
BEGIN
  DECLARE step INT DEFAULT 0;
  DECLARE errorMessage TEXT;
  DECLARE EXIT HANDLER FOR SQLEXCEPTION
  BEGIN
    GET DIAGNOSTICS CONDITION 1 errorMessage = MESSAGE_TEXT;
    IF step >= 2 THEN
      SET @appianProcessSql = CONCAT('DROP USER IF EXISTS ', QUOTE(userName), '@''%''');
      PREPARE appianProcessStatement FROM @appianProcessSql;
      EXECUTE appianProcessStatement;
      DEALLOCATE PREPARE appianProcessStatement;
    END IF;
    IF step >= 1 THEN
      SET @appianProcessSql = CONCAT('DROP DATABASE IF EXISTS `', REPLACE(schemaName, '`', '``'), '`');
      PREPARE appianProcessStatement FROM @appianProcessSql;
      EXECUTE appianProcessStatement;
      DEALLOCATE PREPARE appianProcessStatement;
    END IF;
    SELECT errorMessage;
  END;

  IF schemaName IS NULL OR schemaName = '' OR userName IS NULL OR userName = '' OR userPassword IS NULL THEN
    SIGNAL SQLSTATE '45000' SET MESSAGE_TEXT = 'The schema name, user name and password are required';
  END IF;

  SET @appianProcessSql = CONCAT('CREATE DATABASE `', REPLACE(schemaName, '`', '``'), '`');
  PREPARE appianProcessStatement FROM @appianProcessSql;
  EXECUTE appianProcessStatement;
  DEALLOCATE PREPARE appianProcessStatement;
  SET step = 1;

  SET @appianProcessSql = CONCAT('CREATE USER ', QUOTE(userName), '@''%'' IDENTIFIED BY ', QUOTE(userPassword));
  PREPARE appianProcessStatement FROM @appianProcessSql;
  EXECUTE appianProcessStatement;
  DEALLOCATE PREPARE appianProcessStatement;
  SET step = 2;

  SET @appianProcessSql = CONCAT('GRANT ALL PRIVILEGES ON `', REPLACE(schemaName, '`', '``'), '`.* TO ',
                                 QUOTE(userName), '@''%''');
  PREPARE appianProcessStatement FROM @appianProcessSql;
  EXECUTE appianProcessStatement;
  DEALLOCATE PREPARE appianProcessStatement;

  INSERT INTO AppianProcess.customer_schemas (schema_name, username) VALUES (schemaName, userName);
  SET @appianProcessSql = NULL;
  SELECT errorMessage;
END //

DROP PROCEDURE IF EXISTS AppianProcess.showCustomerSchemas //

CREATE PROCEDURE AppianProcess.showCustomerSchemas()
BEGIN
  SELECT schema_name AS customerSchemas FROM AppianProcess.customer_schemas ORDER BY schema_name;
END //

DELIMITER ;
