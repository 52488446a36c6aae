-- Schema of the Collab dataset; H2 runs it when it opens the database (INIT in the JDBC url).
CREATE TABLE IF NOT EXISTS vp_sector (
    org_id INT PRIMARY KEY,
    org_name VARCHAR(255) NOT NULL,
    sector_name VARCHAR(255),
    sector_layout_prefix VARCHAR(64)
);
CREATE TABLE IF NOT EXISTS vp_project (
    proj_id INT PRIMARY KEY,
    proj_name VARCHAR(255) NOT NULL
);
CREATE TABLE IF NOT EXISTS vp_document (
    doc_id INT PRIMARY KEY,
    org_id INT NOT NULL,
    proj_id INT,
    fr_id INT,
    docname VARCHAR(255) NOT NULL,
    docstore_loc VARCHAR(1024) NOT NULL,
    new_docstore_loc VARCHAR(1024)
);
-- The drive items of organisations, projects and documents, told apart by item_type
-- (vp_organisation, vp_project, vp_document); a document's row is its collaboration.
CREATE TABLE IF NOT EXISTS sp_driveitem (
    item_id INT NOT NULL,
    item_type VARCHAR(32) NOT NULL,
    drive_id VARCHAR(255),
    driveitem_id VARCHAR(255),
    url VARCHAR(2048),
    davurl VARCHAR(2048),
    medewerker_id INT,
    PRIMARY KEY (item_id, item_type)
);
CREATE TABLE IF NOT EXISTS vp_document_lock (
    doc_id INT PRIMARY KEY,
    medewerker_id INT
);
CREATE TABLE IF NOT EXISTS vp_user (
    medewerker_id INT PRIMARY KEY,
    ug_name VARCHAR(255) NOT NULL
);
