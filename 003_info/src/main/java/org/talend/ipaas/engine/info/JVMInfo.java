/*
 * Reads a fixed list of JVM-identifying system properties into an insertion-ordered map, and when
 * run as a program prints each one to standard output as a prefixed name=value line.
 */
package org.talend.ipaas.engine.info;

import java.util.LinkedHashMap;
import java.util.Map;

public final class JVMInfo {

    public static final String PREFIX = "tmc.engine.task.execution.";
    public static final String SYSTEM_PROPERTY_JAVA_VERSION = "java.version";
    public static final String SYSTEM_PROPERTY_JAVA_VENDOR = "java.vendor";
    public static final String SYSTEM_PROPERTY_JAVA_VM_NAME = "java.vm.name";

    /**
     * The order of this array is the order in which entries are returned and printed, because the
     * map keeps insertion order.
     */
    private static final String[] JAVA_SYSTEM_PROPS = {
            SYSTEM_PROPERTY_JAVA_VERSION,
            SYSTEM_PROPERTY_JAVA_VENDOR,
            "java.vendor.url",
            SYSTEM_PROPERTY_JAVA_VM_NAME,
            "java.vm.version",
            "java.vm.vendor",
            "java.vm.info",
            "java.runtime.name",
            "java.runtime.version",
            "java.specification.name",
            "java.specification.vendor",
            "java.specification.version",
            "java.specification.maintenance.version",
            "java.vm.specification.name",
            "java.vm.specification.vendor",
            "java.vm.specification.version", };

    private JVMInfo() {
        //no instance
    }

    public static void main(String[] args) {
        for (Map.Entry<String, String> javaSystemProperty : collectJavaSystemProperty().entrySet()) {
            printJavaSystemProperty(javaSystemProperty.getKey(), javaSystemProperty.getValue());
        }
    }

    public static Map<String, String> collectJavaSystemProperty() {
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (String propertyName : JAVA_SYSTEM_PROPS) {
            // An unset property is stored with a null value rather than skipped, so the map holds
            // one key for each listed name.
            result.put(propertyName, System.getProperty(propertyName));
        }
        return result;
    }

    private static void printJavaSystemProperty(String name, String value) {
        // A null value prints as the text null, as in tmc.engine.task.execution.java.vm.info=null.
        System.out.println(PREFIX + name + "=" + value);
    }
}
