/*
 * Receives log events from job processes over TCP sockets and rewrites them into the container's
 * own logging, tagged with the job execution's MDC. run binds a port and hands each accepted
 * connection to the executor, where a subclass decodes events and calls processLogEvent. Each
 * event becomes a LogContext pushed into one serialized processor. That stream buffers the
 * contexts, masks sensitive values on the computation scheduler, then writes them on the io
 * scheduler through processLogContext. Execution MDC, sensitive patterns and stream bookkeeping
 * live in the shared JobExecutionLogContextHolder, which must be set before events arrive.
 */
package org.talend.ipaas.rt.jobserver.client;

import io.reactivex.BackpressureOverflowStrategy;
import io.reactivex.Flowable;
import io.reactivex.processors.FlowableProcessor;
import io.reactivex.processors.PublishProcessor;
import io.reactivex.schedulers.Schedulers;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.regex.Pattern;

import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import org.talend.ipaas.rt.common.utils.PasswordUtils;
import org.talend.ipaas.rt.flow.container.logging.MdcUtils;

/**
 * Type parameter A is the event type decoded by the concrete subclass; the abstract getMessage
 * methods pull each field out of it.
 */
public abstract class AbstractLogSocketServer<A> implements Runnable {

    protected static final String MDC_APP = "application";
    /**
     * Prefixed to the event's logger name, so an event from logger "x.Y" is written through the
     * container logger "jobexecution.x.Y".
     */
    protected static final String JOB_EXEC_LOGGER_PREFIX = "jobexecution.";

    private static final Logger LOG = LoggerFactory.getLogger(AbstractLogSocketServer.class);
    /**
     * Attached to FATAL events when jobLogFatalLevel is on, since SLF4J has no fatal level.
     */
    private static final Marker MARKER_JOB_FATAL = MarkerFactory.getMarker("JOB_FATAL");
    private static final int DEFAULT_MAX_MSG_SIZE = 10_000;
    private static final int DEFAULT_MAX_MSG_BUFFER_SIZE = 10_000;
    private static final int DEFAULT_MSG_CHUNK_SIZE = 500;

    private int port;
    private String host;
    private int maxMsgSize = DEFAULT_MAX_MSG_SIZE;
    private boolean jobLogFatalLevel;
    private boolean maskSensitiveValues;
    private boolean maskSensitiveValuesMultiThread;
    private int logMsgChunkSizeChars = DEFAULT_MSG_CHUNK_SIZE;
    private long maxBufferSize = DEFAULT_MAX_MSG_BUFFER_SIZE;
    /**
     * Single entry point for all connections; toSerialized lets several connection threads call
     * onNext concurrently.
     */
    private final FlowableProcessor<LogContext> loggingEventObs = PublishProcessor.<LogContext>create().toSerialized();
    private Executor executor;
    private final String log4jVersion;

    /**
     * Set by stop to end the accept loop and to silence the warning raised when the closed socket
     * aborts accept.
     */
    private transient boolean stopFlag;
    private ServerSocket serverSocket;
    private JobExecutionLogContextHolder logContextHolder;

    /**
     * log4jV2 only picks the "V1" or "V2" tag prefixed to this class's own log lines.
     */
    protected AbstractLogSocketServer(boolean log4jV2) {
        this.log4jVersion = log4jV2 ? "V2" : "V1";
        // Up to maxBufferSize contexts wait for the masking stage, and beyond that new contexts
        // are dropped with a warning. concatMapEager keeps output in arrival order even though
        // masking may finish out of order, so a stream's terminator is written after that stream's
        // events. retry resubscribes to the processor after an error so later events still flow.
        this.loggingEventObs.onBackpressureBuffer(maxBufferSize,
                () -> LOG.warn("log event has been dropped due to back pressure"),
                BackpressureOverflowStrategy.DROP_LATEST)
                .observeOn(Schedulers.computation())
                .concatMapEager(this::maskSensitiveValues)
                .doOnError(err -> LOG.error("{}: log processing error", log4jVersion, err))
                .retry()
                .doOnTerminate(() -> LOG.info("{}: logging stream terminated", log4jVersion))
                .observeOn(Schedulers.io())
                .subscribe(this::processLogContext);
    }

    /**
     * The port is only known once this task has bound the socket, and setExecutor must be called
     * first.
     */
    public void start() {
        executor.execute(this);
    }

    /**
     * The flag is set before closing so the accept failure caused by the close is recognised as a
     * shutdown in run.
     */
    public void stop() {
        this.stopFlag = true;
        if (null != this.serverSocket) {
            try {
                this.serverSocket.close();
            } catch (IOException e) {
                LOG.info("{}: exception while stop the log server", this.log4jVersion, e);
            }
        }
    }

    @Override
    public void run() {
        try {
            // Port 0 lets the OS pick a free port; backlog 50; bound to the configured host or
            // localhost.
            this.serverSocket = new ServerSocket(0, 50, buildHost());
            // Published through getPort; the holder puts it into each job's log configuration.
            this.port = this.serverSocket.getLocalPort();
            LOG.info("{}: LogSocketServer is starting, listening on port {}", this.log4jVersion, this.port);

            while (!this.stopFlag) {
                // LogServer waits for remote log4j socket accept each time
                // accept is blocking or IOException: "Socket closed" thrown when stop the server
                LOG.info("{}: waiting to accept a new client", this.log4jVersion);
                // Blocks until a job connects; when stop closes the socket this throws, and the
                // loop exits through the outer catch.
                Socket socket = this.serverSocket.accept();

                LOG.info("{}: starting new socket node", this.log4jVersion);
                // Each connection is read on its own executor task so the accept loop can keep
                // serving other jobs.
                executor.execute(() -> {
                    // Random id for this connection; the holder ties it to an execution when the
                    // first accepted event arrives.
                    String streamId = UUID.randomUUID().toString();
                    try (Socket s = socket;
                            InputStream is = s.getInputStream()) {
                        // main processing loop - should process socket input until EOF
                        processWithLogStream(streamId, is);
                    } catch (EOFException e) {
                        LOG.info("{}: all events are received, closing connection", this.log4jVersion);
                    } catch (java.net.SocketException e) {
                        LOG.debug("{}: caught java.net.SocketException, closing connection", this.log4jVersion);
                    } catch (InterruptedIOException e) {
                        // Preserve interrupt status
                        Thread.currentThread().interrupt();
                        LOG.info("{}: caught java.io.InterruptedIOException, closing connection", this.log4jVersion, e);
                    } catch (IOException e) {
                        LOG.info("{}: caught java.io.IOException, closing connection", this.log4jVersion, e);
                    } catch (Exception e) {
                        LOG.error("{}: unexpected exception, closing connection", this.log4jVersion, e);
                    } finally {
                        // finalize streamId processing in any case
                        loggingEventObs.onNext(LogContext.buildStreamTerminatorLogContext(streamId));
                    }
                });
            }
        } catch (Exception e) {
            // After stop, the exception is the expected result of closing the socket and is not
            // reported.
            if (!this.stopFlag) {
                LOG.warn("{}: exception during log4j event processing", this.log4jVersion, e);
            }
        }
        LOG.info("{}: LogSocketServer is stopped", this.log4jVersion);
    }

    /**
     * Reads events from the stream until it ends or fails and calls processLogEvent for each; an
     * EOFException is treated as normal completion.
     */
    protected abstract void processWithLogStream(String streamId, InputStream inputStream) throws IOException, ClassNotFoundException;

    /**
     * Called by subclasses once per decoded event. Events with no execution id, or whose execution
     * has no MDC registered through setContext, are dropped before they reach the stream.
     */
    protected void processLogEvent(String streamId, A event) {
        String executionId = getMessageExecutionId(event);
        if (null == executionId) {
            LOG.warn("{}: received event which doesn't have {} parameter - ignoring...", this.log4jVersion, MDC_APP);
            return;
        }
        if (null == this.logContextHolder.getMdc(executionId)) {
            LOG.warn("{}: received event from unknown execution {}", this.log4jVersion, executionId);
            return;
        }

        // Links the stream to the execution so the holder waits for this stream's terminator
        // before cleaning the execution up.
        this.logContextHolder.initializeStreamProcessing(streamId, executionId);

        LogContext logContext = buildLogContext(streamId, event);
        this.loggingEventObs.onNext(logContext);
    }

    protected abstract String getMessageExecutionId(A event);

    protected abstract Level getMessageLevel(A event);

    protected abstract String getMessageText(A event);

    protected abstract String getMessageLogger(A event);

    protected abstract Map<String, Object> getMessageProperties(A event);

    private LogContext buildLogContext(String streamId, A event) {
        return new LogContext(streamId, getMessageExecutionId(event),
                LoggerFactory.getLogger(JOB_EXEC_LOGGER_PREFIX + getMessageLogger(event)),
                getMessageLevel(event),
                truncateMessageByMaxSize(getMessageText(event)),
                getMessageProperties(event));
    }

    /**
     * Message text must not be null. With maxMsgSize 10000, a 12000-char message keeps its first
     * 10000 chars plus "... [truncated]", 10015 chars in all.
     */
    private String truncateMessageByMaxSize(String msg) {
        return (msg.length() > this.maxMsgSize) ? msg.substring(0, maxMsgSize) + "... [truncated]" : msg;
    }

    /**
     * Runs on the io scheduler for each context in order. A terminator ends the stream's
     * registration in the holder; any other context is written under its execution's MDC merged
     * with the event properties.
     */
    private void processLogContext(LogContext ctx) {
        // cleanup MDC context before any child context processing
        MdcUtils.clearContext();
        if (ctx.terminator()) {
            this.logContextHolder.finalizeStreamProcessing(ctx.getStreamId());
            return;
        }

        String executionId = ctx.getExecutionId();
        // Null once the holder has cleaned the execution up, for example after its wait period
        // expired while events were still arriving.
        Map<String, String> mdc = this.logContextHolder.getMdc(executionId);
        if (null == mdc) {
            LOG.warn("{}: received an event for unknown execution {} - {}", this.log4jVersion, executionId,
                    ctx.getMsg());
            return;
        }

        String logMsg = ctx.getMsg();
        // The MDC is copied so that merging event properties never changes the map the holder
        // keeps for the execution.
        try {
            // set exec MDC to get job logs with all MDC included parameters
            MdcUtils.setContext(getExecutionMDC(new HashMap<>(mdc), ctx));
            writeToContainerLog(ctx.getLogger(), ctx.getLogLevel(), logMsg);
        } catch (Exception e) {
            // Only the execution id and message are logged here; the exception itself is not
            // attached.
            LOG.error("{}: cannot process log message for execution {} - {}", this.log4jVersion, executionId,
                    logMsg);
        } finally {
            MdcUtils.clearContext();
        }
    }

    /**
     * Returns a Flowable so concatMapEager can run masking asynchronously. Masking happens only
     * when it is enabled, the execution has compiled patterns and the message is not blank;
     * otherwise the context passes through unchanged. The masked text is written back into the
     * same LogContext.
     */
    protected Flowable<LogContext> maskSensitiveValues(LogContext logContext) {
        if (logContext.terminator()) {
            return Flowable.just(logContext);
        }

        String executionId = logContext.getExecutionId();
        String logMsg = logContext.getMsg();
        if (this.maskSensitiveValues) {
            Collection<Pattern> sensitiveValues = this.logContextHolder.getSensitiveParameters(executionId);
            if (null != sensitiveValues && !sensitiveValues.isEmpty() && null != logMsg && !logMsg.trim().isEmpty()) {
                if (maskSensitiveValuesMultiThread) {
                    Flowable<String> message = PasswordUtils.hidePasswordValuesUsingMultiThread(sensitiveValues, logMsg, logMsgChunkSizeChars);
                    return message.map(res -> {
                        logContext.setMsg(res);
                        return logContext;
                    });
                } else {
                    Flowable<String> message = PasswordUtils.hidePasswordValues(sensitiveValues, logMsg);
                    return message.map(res -> {
                        logContext.setMsg(res);
                        return logContext;
                    });
                }
            }
        }
        return Flowable.just(logContext);
    }

    /**
     * Fills the given map in place. Example: MDC {flowID=f1} with properties {flowID=x, thread=7}
     * gives {flowID=f1, thread=7}; values go through String.valueOf, so a null value becomes
     * "null".
     */
    private static Map<String, String> getExecutionMDC(Map<String, String> executionMDC, LogContext ctx) {
        for (Map.Entry<String, Object> entry : ctx.getProperties().entrySet()) {
            // event properties never override the execution MDC entries
            executionMDC.putIfAbsent(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return executionMDC;
    }

    /**
     * Maps the log4j level to the matching SLF4J call by identity comparison with the Level
     * constants.
     */
    private void writeToContainerLog(Logger logger, Level logLevel, String msg) {
        if (logLevel == Level.INFO) {
            logger.info(msg);
        } else if (logLevel == Level.WARN) {
            logger.warn(msg);
        } else if (logLevel == Level.ERROR) {
            logger.error(msg);
        } else if (logLevel == Level.FATAL) {
            // With the flag on, FATAL is logged as error carrying MARKER_JOB_FATAL so it can be
            // told apart from plain errors.
            if (this.jobLogFatalLevel) {
                logger.error(MARKER_JOB_FATAL, msg);
            } else {
                logger.error(msg);
            }
        } else if (logLevel == Level.DEBUG) {
            logger.debug(msg);
        } else if (logLevel == Level.TRACE) {
            logger.trace(msg);
        } else {
            // Any other level, such as ALL or OFF, is logged as INFO after a warning.
            LOG.warn("{}: received an event with unknown level {}, logging as INFO", this.log4jVersion, logLevel);
            logger.info(msg);
        }
    }

    /**
     * A null or blank host means localhost; a host that fails to resolve also falls back to
     * localhost with a warning.
     */
    private InetAddress buildHost() throws UnknownHostException {
        try {
            return InetAddress.getByName(this.host == null || this.host.trim().isEmpty() ? "localhost" : this.host);
        } catch (Exception e) {
            LOG.warn("{}: cannot find host '{}' fallback to localhost", this.log4jVersion, this.host, e);
            return InetAddress.getByName("localhost");
        }
    }

    /**
     * Stays 0 until run has bound the server socket.
     */
    public int getPort() {
        return port;
    }

    public void setStopFlag(boolean stopFlag) {
        this.stopFlag = stopFlag;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setJobLogFatalLevel(boolean jobLogFatalLevel) {
        this.jobLogFatalLevel = jobLogFatalLevel;
    }

    /**
     * Values below 1 are replaced by the default of 10000 with a warning; the chunk and buffer
     * size setters below follow the same rule.
     */
    public void setMaxMsgSize(int maxMsgSize) {
        if (1 > maxMsgSize) {
            LOG.warn("wrong value is specified for job log message maximum size: {} - default one will be used instead: {}", maxMsgSize, DEFAULT_MAX_MSG_SIZE);
            this.maxMsgSize = DEFAULT_MAX_MSG_SIZE;
        } else {
            this.maxMsgSize = maxMsgSize;
        }
    }

    public void setMaskSensitiveValues(boolean maskSensitiveValues) {
        this.maskSensitiveValues = maskSensitiveValues;
    }

    public void setMaskSensitiveValuesMultiThread(boolean maskSensitiveValuesMultiThread) {
        this.maskSensitiveValuesMultiThread = maskSensitiveValuesMultiThread;
    }

    public void setLogMsgChunkSizeChars(int logMsgChunkSizeChars) {
        if (1 > logMsgChunkSizeChars) {
            LOG.warn("wrong value is specified for job log message chunk size: {} - default one will be used instead: {}", logMsgChunkSizeChars, DEFAULT_MSG_CHUNK_SIZE);
            this.logMsgChunkSizeChars = DEFAULT_MSG_CHUNK_SIZE;
        } else {
            this.logMsgChunkSizeChars = logMsgChunkSizeChars;
        }
    }

    public void setMaxBufferSize(long maxBufferSize) {
        if (1 > maxBufferSize) {
            LOG.warn("wrong value is specified for job log messages buffer maximum size: {} - default one will be used instead: {}",
                    maxBufferSize, DEFAULT_MAX_MSG_BUFFER_SIZE);
            this.maxBufferSize = DEFAULT_MAX_MSG_BUFFER_SIZE;
        } else {
            this.maxBufferSize = maxBufferSize;
        }
    }

    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    /**
     * Required before events arrive, because processLogEvent and processLogContext use it without
     * a null check.
     */
    public void setLogContextHolder(JobExecutionLogContextHolder logContextHolder) {
        this.logContextHolder = logContextHolder;
    }
}
