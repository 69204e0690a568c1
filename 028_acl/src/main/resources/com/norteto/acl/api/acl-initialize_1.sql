CREATE TABLE ACL_GROUPS (NAME VARCHAR(64) PRIMARY KEY);
CREATE TABLE ACL_USERS (NAME VARCHAR(64) PRIMARY KEY, PASSWORD VARCHAR(128) NOT NULL,
    GROUP_NAME VARCHAR(64) NOT NULL REFERENCES ACL_GROUPS (NAME));
-- every privilege the program checks; device permissions are the device prefix plus an id
CREATE TABLE ACL_PRIVILEGES (NAME VARCHAR(255) PRIMARY KEY);
-- privileges and device permissions granted to a group
CREATE TABLE ACL_PERMISSIONS (GROUP_NAME VARCHAR(64) NOT NULL REFERENCES ACL_GROUPS (NAME),
    PRIVILEGE VARCHAR(255) NOT NULL, PRIMARY KEY (GROUP_NAME, PRIVILEGE));
INSERT INTO ACL_GROUPS VALUES ('root');
-- the first user has the first-run credentials of the startup bundle
INSERT INTO ACL_USERS VALUES ('admin', 'admin', 'root');
INSERT INTO ACL_PRIVILEGES VALUES ('gui_edit'), ('system_tree.dev_edit'), ('system_tree.map_edit'), ('dome'),
    ('live_events.table'), ('live_events.sources'), ('live_events.events'), ('stored_events.table'),
    ('stored_events.details'), ('playback.watch'), ('playback.search'), ('playback.download'),
    ('log'), ('log.management'), ('panel.arm'), ('panel.partial'), ('panel.bypass');
INSERT INTO ACL_PERMISSIONS SELECT 'root', NAME FROM ACL_PRIVILEGES;
