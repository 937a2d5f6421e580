package org.talend.ipaas.flow.helper.utils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

/**
 * Runs one shell command over SSH (the Karaf console) and waits for it to end.
 */
public final class SSHUtils {

    private static final Logger LOGGER = LogManager.getLogger(SSHUtils.class);

    private SSHUtils() {
        // nothing to do
    }

    /**
     * Connects with the password, runs the command and returns its output; a failed connection or
     * login throws JSchException.
     */
    public static String sshCommand(String user, String password, String host, Integer port, String command)
            throws JSchException, InterruptedException {
        // The port is unboxed to int here, so a null port throws NullPointerException.
        Session session = new JSch().getSession(user, host, port);
        session.setPassword(password);
        // the Karaf host key is generated on its first start, so it is not known beforehand
        session.setConfig("StrictHostKeyChecking", "no");
        session.connect();
        // The try opens only after connect succeeds, so a failed connect leaves no session to
        // disconnect.
        try {
            ChannelExec channel = (ChannelExec) session.openChannel("exec");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            channel.setCommand(command);
            channel.setOutputStream(out);
            // Standard output and error share one buffer, so the returned text interleaves both.
            channel.setErrStream(out);
            channel.connect();
            // Polls every 100 ms with no time limit; a command that never exits keeps the caller
            // waiting here.
            while (!channel.isClosed()) {
                Thread.sleep(100);
            }
            channel.disconnect();
            String output = out.toString(StandardCharsets.UTF_8);
            // The exit status is only logged, so a failing command still returns its output
            // normally.
            LOGGER.info("{} ended with exit status {} {}", command, channel.getExitStatus(), output);
            return output;
        } finally {
            session.disconnect();
        }
    }
}
