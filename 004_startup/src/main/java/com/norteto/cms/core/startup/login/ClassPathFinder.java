package com.norteto.cms.core.startup.login;

import java.io.File;
import java.io.IOException;

/**
 * Finds the <code>cms-core</code> cluster directory among the paths listed
 * in the netbeans.dirs system property.
 * <p>
 * Both the installed cluster (path ending with <code>cms-core</code>) and the
 * build output (path ending with <code>cms-core/build/cluster</code>) are matched.
 */
public final class ClassPathFinder {
    private static final String CLUSTERS_PROP = "netbeans.dirs";

    /** Path separator. Pass your own separator for unit tests.*/
    private final String pSep;
    /** File separator. Pass your own separator for unit tests.*/
    private final String fSep;

    /**
     * Default constructor uses system default values for separators.
     * It should be used in production environment.
     */
    public ClassPathFinder() {
        this( File.pathSeparator, File.separator );
    }

    /**
     * Constructor for unit tests.
     * @param pSep path separator
     * @param fSep file separator
     */
    public ClassPathFinder( String pSep, String fSep ) {
        this.pSep = pSep;
        this.fSep = fSep;
    }

    static String getClusterDirs() {
       return System.getProperty( CLUSTERS_PROP );
    }

    /**
     * @return cms-core cluster directory
     * @throws IOException if the cms-core cluster is not found
     */
    public String find() throws IOException {
        return find( getClusterDirs() );
    }

    /**
     * A null clusterDirs throws NullPointerException here, which happens when netbeans.dirs is
     * unset. The first matching path wins.
     */
    String find( String clusterDirs ) throws IOException {
        // pSep is used as a regex, which works for ":" and ";".
        String[] paths = clusterDirs.split( pSep );
        // Each separator is escaped so that "\" is matched literally. With "/" this matches
        // "/opt/cms-core" and "/src/cms-core/build/cluster", and also any name ending in
        // "cms-core".
        String regex = String.format( ".*cms-core(\\%sbuild\\%scluster)?$", fSep, fSep );

        for( String path : paths ) {
            if( path.matches( regex ) ) {
                return path;
            }
        }

        throw new IOException( "cms-core cluster not found" );
    }
}
