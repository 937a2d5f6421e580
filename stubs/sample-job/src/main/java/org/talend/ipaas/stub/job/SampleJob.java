/*
 * The sample job, a stand-in for a job built by the studio, for runs and tests of the job server:
 * it takes its context parameters as "--context_param name=value", prints them, logs the parameter
 * "message" through log4j2 and through log4j 1 (to wherever -Dlog4j.configurationFile and
 * -Dlog4j.configuration send the events), waits "sleepSeconds" and ends with the exit code
 * "exitCode" (0 by default). A job that fails reports it as a studio job does: a fatal log line, then
 * "Exception in component ..." and the stack trace on its error output. With "rejectRows" N it writes N
 * rejected rows to the file named by -Dipaas.reject.file, one JSON object a line, each after the first
 * led by its comma (the engine wraps the lines in brackets: a JSON array). For each custom resource
 * ("resource_file_*", "resource_directory_*": paths by the time the job runs) it prints the files found
 * there with their first line.
 */
package org.talend.ipaas.stub.job;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class SampleJob {

    private SampleJob() {
    }

    public static void main(String[] args) throws InterruptedException, IOException {
        Map<String, String> context = new TreeMap<>();
        for (int i = 0; i < args.length - 1; i++) {
            if ("--context_param".equals(args[i])) {
                String[] parameter = args[++i].split("=", 2);
                context.put(parameter[0], parameter.length > 1 ? parameter[1] : "");
            }
        }
        System.out.println("context parameters: " + context);
        Logger log4j2 = LogManager.getLogger(SampleJob.class);
        org.apache.log4j.Logger log4j = org.apache.log4j.Logger.getLogger(SampleJob.class);
        log4j2.info("log4j2: {}", context.get("message"));
        log4j.info("log4j: " + context.get("message"));
        for (Map.Entry<String, String> resource : context.entrySet()) {
            if (resource.getKey().matches("resource_(file|directory)_.+")) {
                try (Stream<Path> files = Files.walk(Paths.get(resource.getValue()))) {
                    for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                        String firstLine = new String(Files.readAllBytes(file)).lines().findFirst().orElse("");
                        System.out.println(resource.getKey() + ": " + file + ": " + firstLine);
                    }
                }
            }
        }
        int rejectRows = Integer.parseInt(context.getOrDefault("rejectRows", "0"));
        try (PrintWriter rejects = rejectRows > 0 ? new PrintWriter(System.getProperty("ipaas.reject.file"), "UTF-8") : null) {
            for (int row = 1; row <= rejectRows; row++) {
                rejects.println((row > 1 ? "," : "") + "{\"row\":" + row + ",\"errorMessage\":\"rejected row " + row + "\"}");
            }
        }

        Thread.sleep(1000L * Integer.parseInt(context.getOrDefault("sleepSeconds", "0")));
        int exitCode = Integer.parseInt(context.getOrDefault("exitCode", "0"));
        if (exitCode != 0) {
            RuntimeException failure = new RuntimeException("the job was asked to end with exit code " + exitCode);
            log4j2.fatal("log4j2: job failed", failure);
            log4j.fatal("log4j: job failed", failure);
            System.err.println("Exception in component tJava_1 (sample_job)");
            failure.printStackTrace();
        }
        LogManager.shutdown();
        org.apache.log4j.LogManager.shutdown();
        System.exit(exitCode);
    }
}
