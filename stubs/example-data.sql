-- Example rows for the Collab dataset (the README loads them with H2's RunScript tool); the
-- documents' files are in stubs/docstore.
MERGE INTO vp_sector (org_id, org_name, sector_name, sector_layout_prefix) VALUES (1, 'Acme', 'Sector one', 'S1');
MERGE INTO vp_project (proj_id, proj_name) VALUES (10, 'Year plan');
MERGE INTO vp_document (doc_id, org_id, proj_id, fr_id, docname, docstore_loc, new_docstore_loc)
    VALUES (100, 1, 10, NULL, 'plan.txt', 'acme/plan.txt', 'acme/plan-v2.txt');
MERGE INTO vp_document (doc_id, org_id, proj_id, fr_id, docname, docstore_loc, new_docstore_loc)
    VALUES (101, 1, NULL, NULL, 'memo.txt', 'acme/memo.txt', 'acme/memo-v2.txt');
MERGE INTO vp_user (medewerker_id, ug_name) VALUES (7, 'jansen');
