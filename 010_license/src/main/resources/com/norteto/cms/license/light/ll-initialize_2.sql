-- version 2 licences carry an expiration (whole seconds)
ALTER TABLE LICENSE_LIGHT ADD COLUMN EXPIRATION TIMESTAMP;
