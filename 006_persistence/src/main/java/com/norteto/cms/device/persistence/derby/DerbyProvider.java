/*
 * Reads and writes the serialized device tree in a DEVICES table. It uses a data source taken from
 * the DbProvider found in the global Lookup.
 */
package com.norteto.cms.device.persistence.derby;

import com.norteto.db.api.DbProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.SQLException;

import org.openide.util.Lookup;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

public class DerbyProvider {

    private SimpleJdbcTemplate template;

    public DerbyProvider() throws SQLException  {
        final DbProvider db = Lookup.getDefault().lookup(DbProvider.class);
        // Asks the provider to update the database for this module, with version 1 and the
        // device-initialize name, before the template is built.
        db.updateDb("com-norteto-cms-device", 1, DerbyPersistence.class, "device-initialize");
        template = new SimpleJdbcTemplate(db.getDatasource());
    }

    byte[] loadData() throws IOException {
        // queryForObject expects exactly one row; zero rows or several rows throw a Spring data
        // access exception.
        return template.queryForObject("SELECT TREE FROM DEVICES", byte[].class);
    }

    void writeData(ByteArrayOutputStream os) throws IOException {
        // There is no WHERE clause, so every row gets the same bytes; the table is treated as
        // holding one tree.
        template.update("UPDATE DEVICES SET TREE=?", os.toByteArray());
    }
}
