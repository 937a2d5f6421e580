package org.talend.ipaas.rt.cms.model;

/**
 * Engine configuration, holding the Karaf configuration of the engine.
 */
public class EngineConfigV1 {
    /**
     * Null until set, in which case toString prints "EngineConfig: {null}".
     */
    private KarafConfig karaf;

    public KarafConfig getKaraf() {
        return karaf;
    }

    public void setKaraf(KarafConfig karaf) {
        this.karaf = karaf;
    }
    
    @Override
    public String toString() {
        return "EngineConfig: {" + karaf + "}" ;
    }

    
}
