-- The rows a new database starts with: its version and the security roles
INSERT INTO application_property (name, value) VALUES ('VERSION', '1.0.0');
INSERT INTO security_role (ID, DESCRIPTION) VALUES ('1', 'Admin');
INSERT INTO security_role (ID, DESCRIPTION) VALUES ('2', 'Data Entry');
INSERT INTO security_role (ID, DESCRIPTION) VALUES ('3', 'View Only');
INSERT INTO security_role (ID, DESCRIPTION) VALUES ('4', 'Application');
INSERT INTO security_role (ID, DESCRIPTION) VALUES ('5', 'CDAC Abstractor');
INSERT INTO security_role (ID, DESCRIPTION) VALUES ('7', 'System Administrator');
