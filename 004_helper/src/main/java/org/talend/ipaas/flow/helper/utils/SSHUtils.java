package org.talend.ipaas.flow.helper.utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.HostKey;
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
     * login, or a host key other than the one in hostKeyFile once that file exists, throws
     * JSchException.
     */
    public static String sshCommand(String user, String password, String host, Integer port, String command,
            Path hostKeyFile) throws JSchException, InterruptedException, IOException, GeneralSecurityException {
        JSch jsch = new JSch();
        Session session = jsch.getSession(user, host, port);
        session.setPassword(password);
        // Karaf writes its host key at its first SSH session, so none is known before; from then
        // on only that key is accepted
        if (Files.exists(hostKeyFile)) {
            jsch.getHostKeyRepository().add(
                    new HostKey(port == 22 ? host : "[" + host + "]:" + port, sshRsaKey(hostKeyFile)), null);
            session.setConfig("StrictHostKeyChecking", "yes");
        } else {
            session.setConfig("StrictHostKeyChecking", "no");
        }
        session.connect();
        try {
            ChannelExec channel = (ChannelExec) session.openChannel("exec");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            channel.setCommand(command);
            channel.setOutputStream(out);
            channel.setErrStream(out);
            channel.connect();
            while (!channel.isClosed()) {
                Thread.sleep(100);
            }
            channel.disconnect();
            String output = out.toString(StandardCharsets.UTF_8);
            LOGGER.info("{} ended with exit status {} {}", command, channel.getExitStatus(), output);
            return output;
        } finally {
            session.disconnect();
        }
    }

    /** The SSH form of the RSA public key that Karaf writes as PEM (etc/host.key.pub). */
    private static byte[] sshRsaKey(Path pemFile) throws IOException, GeneralSecurityException {
        byte[] der = Base64.getDecoder().decode(Files.readString(pemFile).replaceAll("-----[^-]*-----|\\s", ""));
        RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(blob);
        for (byte[] part : new byte[][] {"ssh-rsa".getBytes(StandardCharsets.US_ASCII),
                key.getPublicExponent().toByteArray(), key.getModulus().toByteArray()}) {
            out.writeInt(part.length);
            out.write(part);
        }
        return blob.toByteArray();
    }
}
