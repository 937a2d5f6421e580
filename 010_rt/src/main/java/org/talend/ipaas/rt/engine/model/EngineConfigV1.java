/*
 * Wraps a single KarafConfig as the engine configuration; toString places the Karaf config's own
 * text inside braces.
 */
package org.talend.ipaas.rt.engine.model;

public class EngineConfigV1 {

    private KarafConfig karaf;

    public KarafConfig getKaraf() {
        return karaf;
    }

    public void setKaraf(KarafConfig karaf) {
        this.karaf = karaf;
    }

    @Override
    public String toString() {
        return "EngineConfig: {" + karaf + "}";
    }
}
