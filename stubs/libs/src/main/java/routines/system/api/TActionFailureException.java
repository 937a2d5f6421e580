/*
 * Stand-in for the job routines library's API (routines.system.api), which is not served: the
 * failure of a job's action, with the type of error that the engine reports.
 */
package routines.system.api;

public class TActionFailureException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String errorType;

    public TActionFailureException(String message, String errorType) {
        super(message);
        this.errorType = errorType;
    }

    public String getErrorType() {
        return errorType;
    }
}
