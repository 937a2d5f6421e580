/*
 * Produces JobController instances through one create method that takes no arguments.
 */
package org.talend.ipaas.rt.flow.controller;

public interface JobControllerFactory {
    JobController create();
}
