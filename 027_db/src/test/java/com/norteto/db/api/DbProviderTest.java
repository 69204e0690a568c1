/*
 * Checks that DbProvider.updateDb applies a module's scripts once per version: version 2 is
 * requested twice, and the table sum of 3 and stored version of 2 must be unaffected by the
 * repeat.
 */
package com.norteto.db.api;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

public class DbProviderTest {

    @Test
    public void updateDbRunsEachVersionOnce() throws Exception {
        // Sets netbeans.user to a new empty temporary directory before the provider is built.
        System.setProperty("netbeans.user", Files.createTempDirectory("userdir").toString());
        DbProvider db = new DbProvider();
        db.updateDb("test", 1, DbProviderTest.class, "test");
        db.updateDb("test", 2, DbProviderTest.class, "test");
        db.updateDb("test", 2, DbProviderTest.class, "test");
        JdbcTemplate t = new JdbcTemplate(db.getDatasource());
        assertEquals(3, t.queryForInt("SELECT SUM(A) FROM T1"));
        assertEquals(2, t.queryForInt("SELECT VERSION FROM DB_VERSION WHERE MODULE = 'test'"));
    }
}
