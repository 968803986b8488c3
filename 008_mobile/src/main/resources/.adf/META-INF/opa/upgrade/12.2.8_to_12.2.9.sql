ALTER TABLE assessments ADD COLUMN submit_data TEXT;
ALTER TABLE assessments ADD COLUMN load_after_submit_data TEXT;
ALTER TABLE policy_models ADD COLUMN is_data_connected INTEGER DEFAULT 0;
