/*
 * The sample job, a stand-in for a job built by the studio, for runs and tests of the job server:
 * it takes its context parameters as "--context_param name=value", prints them, logs the parameter
 * "message" through log4j2 and through log4j 1 (to wherever -Dlog4j.configurationFile and
 * -Dlog4j.configuration send the events), waits "sleepSeconds" and ends with the exit code
 * "exitCode" (0 by default). A job that fails reports it as a studio job does: a fatal log line, then
 * "Exception in component ..." and the stack trace on its error output.
 */
package org.talend.ipaas.stub.job;

import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class SampleJob {

    private SampleJob() {
    }

    public static void main(String[] args) throws InterruptedException {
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
