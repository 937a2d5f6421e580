// Stand-in for the studio command line's Java client (outside code not to be had): it sends each
// command as one line to the command line server and returns the server's one-line answer.
package org.talend.commandline.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.talend.commandline.client.command.IJavaCommand;

public class CommandLineJavaClient {

    private final String hostname;

    private final int port;

    private Socket socket;

    private BufferedReader in;

    private PrintWriter out;

    public CommandLineJavaClient(String hostname, int port) {
        this.hostname = hostname;
        this.port = port;
    }

    public void connect() throws IOException {
        socket = new Socket(hostname, port);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
    }

    /** Runs the command on the server and returns its answer: "OK" or "ERROR" and the reason. */
    public String addCommand(IJavaCommand command) throws IOException {
        out.println(command.writeToString());
        String answer = in.readLine();
        if (answer == null) {
            throw new IOException("Connection closed by " + hostname + ":" + port);
        }
        return answer;
    }

    public void disconnect() throws IOException {
        socket.close();
    }

    public String getHostname() {
        return hostname;
    }

    public int getPort() {
        return port;
    }
}
