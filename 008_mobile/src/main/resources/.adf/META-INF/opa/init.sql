REM The app's local database: policy models, assessments, a key/value store and the schema version.
REM One statement per line; a statement ends with a semicolon.
CREATE TABLE IF NOT EXISTS policy_models (id TEXT PRIMARY KEY, version INTEGER, data BLOB, is_data_connected INTEGER DEFAULT 0);
CREATE TABLE IF NOT EXISTS assessments (id TEXT PRIMARY KEY, description TEXT, policy_model_id TEXT, interview_snapshot BLOB, interview_last_modified INTEGER, status INTEGER, seed_data TEXT, submit_data TEXT, load_after_submit_data TEXT, data_connection_context TEXT);
CREATE TABLE IF NOT EXISTS key_value_store (key_name TEXT PRIMARY KEY, value TEXT);
CREATE TABLE IF NOT EXISTS version (major INTEGER, minor INTEGER, patch INTEGER, build INTEGER);
