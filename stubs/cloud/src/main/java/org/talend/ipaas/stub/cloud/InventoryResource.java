/*
 * Part of the cloud stand-in (stubs/cloud): not the platform's cloud, a small program that plays its
 * part on this machine.
 */
package org.talend.ipaas.stub.cloud;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.apache.maven.artifact.versioning.ComparableVersion;
import org.talend.ipaas.model.metadata.Action;
import org.talend.ipaas.services.inventory.InventoryException;
import org.talend.ipaas.services.inventory.InventoryServiceAccelerate;
import org.talend.ipaas.services.inventory.Workspace;

/**
 * The inventory: the workspaces named in the settings, and the actions published into them. An
 * action is named by its metadata's title (its id in the paths) and group id; its artifact is kept
 * in the {@link ObjectStore}. The available workspaces of an action are those that hold it (all of
 * them when no action is named). Errors go out as the {@link InventoryException} in a 500's body.
 */
public class InventoryResource implements InventoryServiceAccelerate {

    private final ObjectStore objects;

    private final List<Workspace> workspaces;

    private final List<Published> published = new CopyOnWriteArrayList<>();

    private record Published(String workspace, String groupId, String id, String version) {
    }

    InventoryResource(ObjectStore objects, List<String> workspaceNames) {
        this.objects = objects;
        this.workspaces = workspaceNames.stream().map(name -> {
            Workspace workspace = new Workspace();
            workspace.setId(name);
            workspace.setName(name);
            return workspace;
        }).collect(Collectors.toList());
    }

    @Override
    public Map<String, Boolean> getStatus() throws InventoryException {
        // accounts are not checked here, and the artifacts live in this process
        return Map.of(STATUS_ACCOUNT_MANAGER, true, STATUS_ARTIFACT_MANAGER, true,
                STATUS_WORKSPACE_SERVICE, !workspaces.isEmpty());
    }

    @Override
    public Collection<Workspace> getAvailableWorkspacesInfo(String id, String groupId) throws InventoryException {
        if (id == null) {
            return workspaces;
        }
        List<String> holding = versions(id, groupId).stream().map(Published::workspace).collect(Collectors.toList());
        return workspaces.stream().filter(w -> holding.contains(w.getId())).collect(Collectors.toList());
    }

    @Override
    public String getLatestActionVersion(String id, String groupId) throws InventoryException {
        return versions(id, groupId).stream().map(p -> new ComparableVersion(p.version())).max(ComparableVersion::compareTo)
                .orElseThrow(() -> new InventoryException("no action " + id + " in group " + groupId)).toString();
    }

    @Override
    public String publishAction(Action metadata, InputStream artifact, InputStream screenshot, InputStream icon,
            InputStream sources, String workspace, boolean updateFlow) throws InventoryException {
        if (artifact == null) {
            throw new InventoryException("the action's file is missing");
        }
        String key = artifactKey(metadata, workspace);
        try {
            objects.put(key, artifact.readAllBytes());
        } catch (IOException e) {
            throw new InventoryException("cannot read the action's file: " + e.getMessage());
        }
        return record(metadata, workspace);
    }

    @Override
    public String getAcceleratePublishUploadUrl(String identity) throws InventoryException {
        return objects.presignPut(uploadKey(identity), null, null).toString();
    }

    @Override
    public String acceleratePublishAction(String identity, Action metadata, InputStream screenshot, InputStream icon,
            InputStream sources, String workspace, boolean updateFlow) throws InventoryException {
        if (!objects.exists(uploadKey(identity))) {
            throw new InventoryException("nothing was uploaded for " + identity);
        }
        objects.move(uploadKey(identity), artifactKey(metadata, workspace));
        return record(metadata, workspace);
    }

    private String artifactKey(Action metadata, String workspace) throws InventoryException {
        if (metadata == null || metadata.getTitle() == null || metadata.getVersion() == null) {
            throw new InventoryException("the action's metadata needs a title and a version");
        }
        if (workspaces.stream().noneMatch(w -> w.getId().equals(workspace))) {
            throw new InventoryException("no workspace " + workspace);
        }
        return String.join("/", "inventory", workspace, String.valueOf(metadata.getGroupId()), metadata.getTitle(),
                metadata.getVersion());
    }

    private String record(Action metadata, String workspace) {
        published.add(new Published(workspace, metadata.getGroupId(), metadata.getTitle(), metadata.getVersion()));
        return metadata.getTitle();
    }

    private List<Published> versions(String id, String groupId) {
        return published.stream().filter(p -> p.id().equals(id) && (groupId == null || Objects.equals(groupId, p.groupId())))
                .collect(Collectors.toList());
    }

    private static String uploadKey(String identity) {
        return "inventory/uploads/" + identity;
    }

    /**
     * Sends an {@link InventoryException} as the JSON body of a 500, as the clients' mappers read it.
     */
    static final class ErrorWriter implements ExceptionMapper<InventoryException> {

        @Override
        public Response toResponse(InventoryException e) {
            return Response.serverError().type(MediaType.APPLICATION_JSON).entity(e).build();
        }
    }
}
