-- The rows a new database starts with: its version, the security roles and the first System Administrator
INSERT INTO application_property (name, value) VALUES ('VERSION', '1.0.0');
INSERT INTO security_role (ID, DESCRIPTION) VALUES ('1', 'Admin');
INSERT INTO security_role (ID, DESCRIPTION) VALUES ('2', 'Data Entry');
INSERT INTO security_role (ID, DESCRIPTION) VALUES ('3', 'View Only');
INSERT INTO security_role (ID, DESCRIPTION) VALUES ('4', 'Application');
INSERT INTO security_role (ID, DESCRIPTION) VALUES ('5', 'CDAC Abstractor');
INSERT INTO security_role (ID, DESCRIPTION) VALUES ('7', 'System Administrator');
-- The first System Administrator: user id admin, password admin (the encrypted user id: a reset password,
-- to be changed at the first login; the Home screen shown at startup)
INSERT INTO users (ID, FIRST_NAME, LAST_NAME, SECURITY_ROLE_ID, ACTIVATION_DATE, LOCK_COUNTER, SECURITY_QUESTION_LOCK_COUNTER, PASSWORD, PASSWORD_DATE, SHOW_HOME_SCREEN, CREATE_DATE, CREATE_USER) VALUES ('admin', 'System', 'Administrator', '7', CURRENT_DATE, 0, 0, 'jGl25bVBBBW96Qi9Te4V37Fnqchz/Eu4qB9vKrRIqRg=', CURRENT_DATE, '1', CURRENT_TIMESTAMP, 'SYSTEM');
