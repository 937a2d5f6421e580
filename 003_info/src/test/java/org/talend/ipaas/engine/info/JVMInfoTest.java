/*
 * Runs JVMInfo.main with standard output captured in a buffer and checks that it prints sixteen
 * lines, each starting with JVMInfo.PREFIX and a property name, with java.version first,
 * java.vm.name fourth and java.vm.specification.version last.
 */
package org.talend.ipaas.engine.info;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

public class JVMInfoTest {

    @Test
    public void printsTheSixteenJavaPropertiesInOrder() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            JVMInfo.main(new String[0]);
        } finally {
            // Restored in finally so that an exception from main does not leave later tests
            // writing into the buffer.
            System.setOut(out);
        }
        // \R matches any line break, and split drops trailing empty strings, so a final newline
        // does not add a line.
        String[] lines = buffer.toString("UTF-8").split("\\R");
        assertEquals(16, lines.length);
        assertEquals(JVMInfo.PREFIX + "java.version=" + System.getProperty("java.version"), lines[0]);
        assertTrue(lines[3].startsWith(JVMInfo.PREFIX + "java.vm.name="));
        assertTrue(lines[15].startsWith(JVMInfo.PREFIX + "java.vm.specification.version="));
    }
}
