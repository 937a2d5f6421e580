/*
 * Configures a files cleaner from the base class to accept only names of exactly 24 hexadecimal
 * characters. When no location is set, it uses a jobexecutions/logs folder under the karaf.base
 * directory.
 */
package org.talend.ipaas.rt.jobserver.client;

import java.util.regex.Pattern;

import org.talend.ipaas.rt.flow.container.log.cleanup.AbstractFilesCleaner;

public class TasksExecutionsLogsCleaner extends AbstractFilesCleaner {

    private static final Pattern FILENAME_PATTERN = Pattern.compile("[0-9a-fA-F]{24}");

    public boolean isValidFilenameToDelete(String name) {
        // matches() requires the whole name to fit, so "abc.log", or a 24-hex name with an
        // extension, is rejected.
        return FILENAME_PATTERN.matcher(name).matches();
    }

    @Override
    public String getLocation() {
        // The default is stored on first use. If karaf.base is unset, the path starts with "null".
        if (super.getLocation() == null || super.getLocation().isEmpty()) {
            super.setLocation(System.getProperty("karaf.base") + "/TalendJobServersFiles/jobexecutions/logs");
        }
        return super.getLocation();
    }

}
