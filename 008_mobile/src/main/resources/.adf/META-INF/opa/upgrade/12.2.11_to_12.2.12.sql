ALTER TABLE assessments ADD COLUMN data_connection_context TEXT;
