/*
 * Stand-in for the job routines library's API (routines.system.api), which is not served: only the
 * members the engine calls.
 */
package routines.system.api;

import java.util.Map;

/**
 * The records a job step reads and writes: by field name, or by field (dynamic schemas).
 */
public interface IPaasObject {

    void put(Map<String, Object> record);

    void reject(Map<String, Object> record);

    Map<String, Object> take();

    void putDynamic(Map<IPaasField, Object> record);

    Map<IPaasField, Object> takeDynamic();
}
