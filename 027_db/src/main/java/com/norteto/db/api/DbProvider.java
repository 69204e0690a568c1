/*
 * Opens an embedded Derby database under the netbeans.user directory and runs versioned SQL
 * migrations per module. updateDb reads the module's version through currentVersion, then for each
 * later version loads scripts with read, executes them and records the version, committing once
 * per version. A failure rolls back only the version in progress; versions already committed stay.
 */
package com.norteto.db.api;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Logger;
import javax.sql.DataSource;
import org.apache.derby.jdbc.EmbeddedDataSource;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The program's embedded Derby database in {@code <userdir>/db/data}. Modules bring their schema
 * up to date with {@link #updateDb}; the version each module reached is kept in {@code DB_VERSION}.
 */
public class DbProvider {

    private static final Logger LOG = Logger.getLogger(DbProvider.class.getName());

    private final EmbeddedDataSource datasource;

    public DbProvider() {
        File dir = new File(System.getProperty("netbeans.user"), "db");
        dir.mkdirs();
        // An already set Derby error log location is kept; otherwise the log goes next to the data
        // folder.
        if (System.getProperty("derby.stream.error.file") == null) {
            System.setProperty("derby.stream.error.file", new File(dir, "derby.log").getAbsolutePath());
        }
        datasource = new EmbeddedDataSource();
        datasource.setDatabaseName(new File(dir, "data").getAbsolutePath());
        // "create" makes Derby build the database on the first connection if it does not exist
        // yet.
        datasource.setCreateDatabase("create");
    }

    public DataSource getDatasource() {
        return datasource;
    }

    /**
     * Brings {@code module} from its recorded version up to {@code version}: for every version v
     * above the recorded one, runs each resource {@code <script>_<v>.sql} found next to
     * {@code anchor} (statements separated by {@code ;}), in one transaction per version.
     */
    public synchronized void updateDb(final String module, final int version, final Class<?> anchor,
            final String... scripts) throws DataAccessException {
        new JdbcTemplate(datasource).execute(new ConnectionCallback<Void>() {
            @Override
            public Void doInConnection(Connection con) throws SQLException {
                // With auto-commit off, each version's statements and its DB_VERSION row commit
                // together.
                con.setAutoCommit(false);
                try {
                    int current = currentVersion(con, module);
                    // For example, a recorded 2 and a target version 4 run the _3 scripts, record
                    // 3 and commit, then do the same for 4. A target at or below the recorded
                    // version runs nothing.
                    for (int v = current + 1; v <= version; v++) {
                        try (Statement st = con.createStatement()) {
                            for (String script : scripts) {
                                String sql = read(anchor, script + "_" + v + ".sql");
                                // A script file missing for a version is skipped, and the version
                                // is still recorded.
                                if (sql == null) continue;
                                LOG.info("Db module " + module + ": running " + script + " version " + v);
                                // Whole lines starting with -- are removed before splitting, and
                                // every ; splits, including one inside a string literal.
                                for (String s : sql.replaceAll("(?m)^\\s*--.*$", "").split(";")) {
                                    if (!s.trim().isEmpty()) st.execute(s.trim());
                                }
                            }
                        }
                        try (PreparedStatement ps = con.prepareStatement(
                                current == 0 && v == 1
                                ? "INSERT INTO DB_VERSION (VERSION, MODULE) VALUES (?, ?)"
                                : "UPDATE DB_VERSION SET VERSION = ? WHERE MODULE = ?")) {
                            ps.setInt(1, v);
                            ps.setString(2, module);
                            ps.executeUpdate();
                        }
                        con.commit();
                    }
                } catch (SQLException | RuntimeException ex) {
                    // Undoes the version in progress, then rethrows. An SQLException reaches the
                    // caller translated by JdbcTemplate into a DataAccessException.
                    con.rollback();
                    throw ex;
                } finally {
                    con.setAutoCommit(true);
                }
                return null;
            }
        });
    }

    /** The version recorded for the module, 0 if none; creates DB_VERSION on first use. */
    private static int currentVersion(Connection con, String module) throws SQLException {
        // The upper-case name matches how Derby stores unquoted identifiers, and the commit keeps
        // the new table even if a later step rolls back.
        if (!con.getMetaData().getTables(null, null, "DB_VERSION", null).next()) {
            try (Statement st = con.createStatement()) {
                st.execute("CREATE TABLE DB_VERSION (MODULE VARCHAR(128) PRIMARY KEY, VERSION INT NOT NULL)");
            }
            con.commit();
        }
        try (PreparedStatement ps = con.prepareStatement("SELECT VERSION FROM DB_VERSION WHERE MODULE = ?")) {
            ps.setString(1, module);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        }
    }

    private static String read(Class<?> anchor, String name) {
        try (InputStream is = anchor.getResourceAsStream(name)) {
            // A missing resource gives null, which the caller skips; a found one is read as UTF-8.
            return is == null ? null : new String(is.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
