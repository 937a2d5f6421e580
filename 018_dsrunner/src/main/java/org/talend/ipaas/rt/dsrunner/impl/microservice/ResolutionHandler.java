/*
 * Stores an artifact stream on disk for one task execution. resolve asks the injected FileHandler
 * for the target archive file, copies the stream into it through saveAsFile, and returns that
 * file. Any failure reaches the caller as a DSRunnerException, and a partly written file is
 * deleted, so a failed resolution leaves no archive behind.
 */
package org.talend.ipaas.rt.dsrunner.impl.microservice;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.ipaas.rt.dsrunner.common.exception.DSRunnerDefectiveException;
import org.talend.ipaas.rt.dsrunner.common.exception.DSRunnerException;

public class ResolutionHandler {

    private final static Logger LOG = LoggerFactory.getLogger( ResolutionHandler.class );

    /**
     * Set through setFileHandler; resolve dereferences it, so it must be injected before the first
     * call.
     */
    private FileHandler fileHandler;

    public File resolve( String taskExecutionId, String artifactId, InputStream inputStream ) throws DSRunnerException {

        // A null stream is rejected before any file is located or created, so this path has
        // nothing to clean up.
        if( null == inputStream ) {
            throw new DSRunnerDefectiveException( "Can't resolve artifact {} due to: no artifact stream was provided",
                    artifactId, new NullPointerException() );
        }
        LOG.debug( "resolve {}", taskExecutionId );

        // Set by either catch branch and read in finally, so the file is deleted only on failure
        // and a successful return keeps it.
        boolean error = false;
        File artifactArchiveFile = fileHandler.getArchiveFile( taskExecutionId, artifactId );
        try {
            return saveAsFile( inputStream, artifactArchiveFile );
        } catch( DSRunnerException dsre ) {
            error = true;
            throw dsre;
        } catch( Exception e ) {
            error = true;
            throw new DSRunnerDefectiveException( "Can't retrieve artifact {} due to: {}", artifactId, e.getMessage(),
                    e );
        } finally {
            // cleanup if exception occured (and the file exist)
            if( error && artifactArchiveFile.exists() ) {
                try {
                    // A failed delete is swallowed so that the caller still sees the original
                    // exception.
                    FileUtils.forceDelete( artifactArchiveFile );
                } catch( Exception e ) {
                    // don't care we are already in error ...
                }
            }
        }
    }

    private File saveAsFile( InputStream stream, File targetFile ) throws DSRunnerException {
        try {
            FileUtils.copyInputStreamToFile( stream, targetFile );
            return targetFile;
        } catch( IOException ioe ) {
            throw new DSRunnerDefectiveException( "Can't copy artifact into {}", targetFile, ioe );
        }
    }

    public void setFileHandler( FileHandler fileHandler ) {
        this.fileHandler = fileHandler;
    }

}
