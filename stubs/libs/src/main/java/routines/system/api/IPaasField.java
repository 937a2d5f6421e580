/*
 * Stand-in for the job routines library's API (routines.system.api), which is not served: only the
 * members the engine calls.
 */
package routines.system.api;

/**
 * A field of a record exchanged with a job step: its name, Java type and default value.
 */
public interface IPaasField {

    String getName();

    String getType();

    String getDefault();
}
