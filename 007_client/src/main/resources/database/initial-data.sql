-- The rows a new database starts with
INSERT INTO application_property (name, value) VALUES ('VERSION', '1.0.0');
