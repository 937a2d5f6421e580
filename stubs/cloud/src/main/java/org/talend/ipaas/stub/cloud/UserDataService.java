/*
 * Part of the cloud stand-in (stubs/cloud): not the platform's cloud, a small program that plays its
 * part on this machine.
 */
package org.talend.ipaas.stub.cloud;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * The instance metadata endpoint of a cloud provider: serves the instance user data, the text of
 * the file given in the settings ({@code userdata.file}).
 */
@javax.ws.rs.Path("/")
public class UserDataService {

    private final String file;

    UserDataService(String file) {
        this.file = file;
    }

    @GET
    @javax.ws.rs.Path("user-data")
    @Produces(MediaType.TEXT_PLAIN)
    public String getUserData() throws IOException {
        if (file == null || file.trim().isEmpty() || !Files.exists(Paths.get(file))) {
            throw new NotFoundException("no user data");
        }
        return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
    }
}
