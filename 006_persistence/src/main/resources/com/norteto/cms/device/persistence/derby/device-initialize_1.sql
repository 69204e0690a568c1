-- the device tree (world XML); exactly one row, TREE null until the first save
CREATE TABLE DEVICES (TREE BLOB);
INSERT INTO DEVICES (TREE) VALUES (NULL);
