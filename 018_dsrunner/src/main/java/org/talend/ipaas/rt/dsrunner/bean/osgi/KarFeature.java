/*
 * Plain bean holding a list of features and, under contexts, a map from a string key to a
 * string-to-string map. It has no constructor logic, so both fields stay null until set.
 */
package org.talend.ipaas.rt.dsrunner.bean.osgi;

import java.util.List;
import java.util.Map;

import org.talend.ipaas.rt.dsrunner.common.trun.FeatureInfo;

public class KarFeature {
    private List<FeatureInfo> features;
    private Map<String, Map<String, String>> contexts;
    
    public List<FeatureInfo> getFeatures() {
        return features;
    }
    public void setFeatures(List<FeatureInfo> features) {
        this.features = features;
    }
    public Map<String, Map<String, String>> getContexts() {
        return contexts;
    }
    public void setContexts(Map<String, Map<String, String>> contexts) {
        this.contexts = contexts;
    }
}
