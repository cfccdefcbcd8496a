-- The audit rows that the event tracking reports read: who added (I) or changed (U) a facility, a user or a
-- patient, and when; the screens write the delete (D) rows themselves, before they delete. A facility or a
-- patient that is deleted keeps its last values under its id in provider_history / patient_history, where the
-- reports find what a deleted row was. (One statement per trigger: MySQL 5.5 takes one trigger per table,
-- time and event.)
CREATE TRIGGER provider_insert AFTER INSERT ON provider FOR EACH ROW INSERT INTO audit_table (ID, AT_TABLE, AT_TABLE_KEY, AT_UPDATED_USER, AT_UPDATED_DATE, AT_EVENT) VALUES (UUID(), 'provider', NEW.ID, NEW.CREATE_USER, NOW(), 'I');
CREATE TRIGGER provider_update AFTER UPDATE ON provider FOR EACH ROW INSERT INTO audit_table (ID, AT_TABLE, AT_TABLE_KEY, AT_UPDATED_USER, AT_UPDATED_DATE, AT_EVENT) VALUES (UUID(), 'provider', NEW.ID, NEW.UPDATE_USER, NOW(), 'U');
CREATE TRIGGER provider_delete BEFORE DELETE ON provider FOR EACH ROW REPLACE INTO provider_history (ID, Name, City, State_Cd, Fac_Id, CREATE_DATE, CREATE_USER, UPDATE_DATE, UPDATE_USER) VALUES (OLD.ID, OLD.Name, OLD.City, OLD.State_Cd, OLD.Fac_Id, OLD.CREATE_DATE, OLD.CREATE_USER, OLD.UPDATE_DATE, OLD.UPDATE_USER);
CREATE TRIGGER users_insert AFTER INSERT ON users FOR EACH ROW INSERT INTO audit_table (ID, AT_TABLE, AT_TABLE_KEY, AT_UPDATED_USER, AT_UPDATED_DATE, AT_EVENT) VALUES (UUID(), 'users', NEW.ID, NEW.CREATE_USER, NOW(), 'I');
CREATE TRIGGER users_update AFTER UPDATE ON users FOR EACH ROW INSERT INTO audit_table (ID, AT_TABLE, AT_TABLE_KEY, AT_UPDATED_USER, AT_UPDATED_DATE, AT_EVENT) VALUES (UUID(), 'users', NEW.ID, NEW.UPDATE_USER, NOW(), 'U');
CREATE TRIGGER patient_insert AFTER INSERT ON patient FOR EACH ROW INSERT INTO audit_table (ID, AT_TABLE, AT_TABLE_KEY, AT_UPDATED_USER, AT_UPDATED_DATE, AT_EVENT) VALUES (UUID(), 'patient', NEW.ID, NEW.CREATE_USER, NOW(), 'I');
CREATE TRIGGER patient_update AFTER UPDATE ON patient FOR EACH ROW INSERT INTO audit_table (ID, AT_TABLE, AT_TABLE_KEY, AT_UPDATED_USER, AT_UPDATED_DATE, AT_EVENT) VALUES (UUID(), 'patient', NEW.ID, NEW.UPDATE_USER, NOW(), 'U');
CREATE TRIGGER patient_delete BEFORE DELETE ON patient FOR EACH ROW REPLACE INTO patient_history (ID, last_name, first_name, SOCIAL_SEC_NUMBER, BIRTH_DT, BIRTH_SUBMIT_CODE, HIDE_RESIDENT) VALUES (OLD.ID, OLD.last_name, OLD.first_name, OLD.SOCIAL_SEC_NUMBER, OLD.BIRTH_DT, OLD.BIRTH_SUBMIT_CODE, OLD.HIDE_RESIDENT);
