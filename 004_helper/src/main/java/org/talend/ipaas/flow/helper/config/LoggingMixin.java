package org.talend.ipaas.flow.helper.config;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;

import picocli.CommandLine.Option;

/**
 * Picocli mixin with the logging options of the command: each -v raises the root log level,
 * -v to DEBUG, -vv to TRACE.
 */
public class LoggingMixin {

    /**
     * Picocli passes one element per occurrence of the flag, so the array length counts them: -v
     * is 1 (DEBUG), -vv and -vvv are TRACE.
     */
    @Option(names = {"-v", "--verbose"}, description = "Verbose logging, -v for debug, -vv for trace")
    public void setVerbose(boolean[] verbose) {
        Configurator.setRootLevel(verbose.length > 1 ? Level.TRACE : Level.DEBUG);
    }
}
