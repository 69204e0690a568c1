package com.norteto.cms.core.startup.derby;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

public class DerbyIJ {

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com/norteto/cms/core/startup/derby/derby");

    private final File ijDir;
    private final File dbDir;
    
    public DerbyIJ(File ijDir, File dbDir) {
        this.ijDir = ijDir;
        this.dbDir = dbDir;
    }

    public boolean login(String username, String password) throws IOException {
        Process dbms = initDB();
        connectAndQuery(dbms, String.format(
                BUNDLE.getString("login.query"), escape(username), escape(password)));
        return parseAnswerAndClose(dbms);
    }

    /**
     * Doubles single quotes so a value cannot leave an SQL string literal.
     */
    private static String escape(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Computes the correct command to launch java within the current running JVM.
     * @return the complete path pointing to the correct java executable
     */
    private String getJava() {
        // Check if java.home is set
        String javaHome = System.getProperty("java.home");
        if (javaHome != null) {
            // If so, find "java" or "java.exe" inside its "bin"
            for (String file : Arrays.asList("java", "java.exe")) {
                Path javaPath = Paths.get(javaHome, "bin", file);
                if (Files.isExecutable(javaPath)) {
                    return javaPath.toString();
                }
            }
            System.err.println("java executable not found");
        }
        else {
            System.err.println("no java home");
        }
        // If a correct java executable is not found, use generic command "java"
        return "java";
    }

    private Process initDB() throws IOException {
        String derbyJar = BUNDLE.getString("derby.jar");
        String derbytoolsJar = BUNDLE.getString("derbytools.jar");
        String classpath = derbyJar + File.pathSeparator + derbytoolsJar;
        // This assembles the java command that should be entered
        List<String> arguments = new ArrayList<>(Collections.singleton(getJava()));
        arguments.addAll(new LineSplitter(BUNDLE.getString("java.args"))
                .format(classpath, dbDir.getParent()));
        // This builds the DBMS process, merging its error stream into its output
        ProcessBuilder pb = new ProcessBuilder(arguments);
        pb.redirectErrorStream(true);
        pb.directory(ijDir);
        return pb.start();
    }

    private void connectAndQuery(Process dbms, String query) throws IOException {
        // Connect and execute query
        BufferedWriter inDBMS = new BufferedWriter(new OutputStreamWriter(dbms.getOutputStream()));
        try {
            inDBMS.write(String.format(BUNDLE.getString("derby.connect"), dbDir.getName()));
            inDBMS.write(query);
            inDBMS.flush();
            inDBMS.close();
        } catch (IOException e) {
            dbms.destroy();
            throw e;
        }
    }

    private boolean parseAnswerAndClose(Process dbms) throws IOException {
        String line;
        try (BufferedReader outDBMS = new BufferedReader(new InputStreamReader(dbms.getInputStream()))) {
            line = new LineAfter(outDBMS).findLineAfterDashes();
        } finally {
            dbms.destroy();
        }
        return line != null && line.trim().equals("1");
    }

    public boolean isUserRoot(String username) throws IOException {
        Process dbms = initDB();
        connectAndQuery(dbms, String.format(BUNDLE.getString("isroot.query"), escape(username)));
        return parseAnswerAndClose(dbms);
    }

    public boolean hasUserPerm(String username, String perm) throws IOException {
        Process dbms = initDB();
        connectAndQuery(dbms, String.format(BUNDLE.getString("perm.query"), escape(username), escape(perm)));
        return parseAnswerAndClose(dbms);
    }

    public boolean isAclModuleLoaded() throws IOException {
        Process dbms = initDB();
        connectAndQuery(dbms, BUNDLE.getString("aclloaded.query"));
        return parseAnswerAndClose(dbms);
    }
}
