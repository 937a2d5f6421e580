/*
 * Builds job controllers: each create call makes a new JobControllerImpl, runs it through the
 * shared controller initializer and gives it its own client from the job server client factory.
 * Both setters must be called before create.
 */
package org.talend.ipaas.rt.flow.controller.impl;

import org.talend.ipaas.rt.flow.controller.JobController;
import org.talend.ipaas.rt.flow.controller.JobControllerFactory;
import org.talend.ipaas.rt.flow.controller.JobServerClientFactory;

public class JobControllerFactoryImpl implements JobControllerFactory {

	private ControllerInitializer controllerInitializer;
	private JobServerClientFactory jobServerClientFactory;

	public void setControllerInitializer(ControllerInitializer controllerInitializer) {
		this.controllerInitializer = controllerInitializer;
	}

	public void setJobServerClientFactory(JobServerClientFactory jobServerClientFactory) {
		this.jobServerClientFactory = jobServerClientFactory;
	}
	
    @Override
    public JobController create() {
    	JobControllerImpl jobController = new JobControllerImpl();
		controllerInitializer.initController(jobController);
		jobController.setJobServerClient(jobServerClientFactory.create());
    	return jobController;
    }
    
}
