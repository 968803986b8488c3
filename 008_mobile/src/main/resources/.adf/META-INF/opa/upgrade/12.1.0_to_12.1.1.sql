ALTER TABLE assessments ADD COLUMN seed_data TEXT;
