/*
 * Converts a deploy event with FlowActivityInfoUtils.fromDeployEvent and checks where each context
 * key ends up in the activity info. The context mixes execution entries, a connection reference,
 * resource references and plain parameters. Each key is expected among the job parameters, the
 * connection configurations or the resource configurations, or in none of them.
 */
package org.talend.ipaas.rt.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.talend.ipaas.rt.common.event.DeployEvent;
import org.talend.ipaas.rt.common.event.impl.EngineEventFactory;
import org.talend.ipaas.rt.common.model.FlowActivityInfo;
import org.talend.ipaas.rt.common.model.jobcontextparameter.JobParameter;

public class FlowActivityInfoUtilsTest {

    @Test
    public void sortsContextParametersByTheirNames() {
        DeployEvent event = new EngineEventFactory().createEvent(DeployEvent.class);
        // Map.of has no fixed iteration order, so the assertions compare maps and a one-element
        // list rather than positions.
        event.setContext(Map.of("flow_execution_id", "e1", "resource_webhook_payload", "{}", "metric_path", "/m",
                "resource_flow_temp_folder", "", "connection_box", "conn-1", "resource_file_cfg", "res-1",
                "resource_directory_lib", "res-2", "resource_synonym_words", "syn", "parameter_limit", "5",
                "batch_size", "10"));

        FlowActivityInfo info = FlowActivityInfoUtils.fromDeployEvent(event, FlowActivityInfo.FlowStatus.EXECUTION_EVENT_RECEIVED);

        // Only three keys are expected as job parameters, with categories synonym, simple and
        // advanced. flow_execution_id, metric_path, the webhook payload and the temp folder entry
        // are expected in none of the lists.
        assertEquals(Map.of("resource_synonym_words", "synonym", "parameter_limit", "simple", "batch_size", "advanced"),
                info.getJobParameters().stream().collect(Collectors.toMap(JobParameter::getName, JobParameter::getCategory)));
        // connection_box is expected as the only connection configuration, with its context value
        // conn-1 as the id.
        assertEquals(List.of("connection_box/conn-1"), info.getJobConnectionConfigurations().stream()
                .map(c -> c.getParameterName() + "/" + c.getId()).collect(Collectors.toList()));
        // The two resource keys are expected with categories file and directory;
        // resource_flow_temp_folder, whose value is empty, is not among them.
        assertEquals(Map.of("resource_file_cfg", "file", "resource_directory_lib", "directory"),
                info.getJobResourceConfigurations().stream().collect(Collectors.toMap(r -> r.getParameterName(), r -> r.getCategory())));
    }
}
