/*
 * Connects application events to JMS queues. Outgoing events are serialized to JSON text and sent
 * on short-lived transacted sessions, with retries. Incoming messages reach registered callbacks
 * through long-lived transacted sessions, one consumer per session, and are committed or rolled
 * back around each callback. All sessions share one lazily opened connection, guarded by the
 * instance monitor and dropped when a session cannot be created. An in-flight counter lets
 * graceful shutdown close consumers, stop the connection and wait for running handlers before
 * their sessions go away.
 */
package org.talend.ipaas.rt.amqsource.impl;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PreDestroy;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.TransactionRolledBackException;

import org.apache.activemq.command.ActiveMQMessage;
import org.apache.activemq.jms.pool.PooledConnectionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.talend.ipaas.model.metadata.artifact.JobType;
import org.talend.ipaas.rt.amqsource.EventCallback;
import org.talend.ipaas.rt.amqsource.EventSource;
import org.talend.ipaas.rt.common.TipaasJsonSerializer;
import org.talend.ipaas.rt.common.event.Event;
import org.talend.ipaas.rt.common.event.FlowExecutionEvent;
import org.talend.ipaas.rt.common.exception.TipaasRtException;
import org.talend.ipaas.rt.common.exception.TipaasRtNeedRollbackException;
import org.talend.ipaas.rt.common.retry.RetryAction;
import org.talend.ipaas.rt.common.retry.TimerType;
import org.talend.ipaas.rt.common.tracing.TraceDecoder;
import org.talend.ipaas.rt.common.utils.ValidationUtilsBase;

public class AMQEventSourceEngine implements EventSource, ExceptionListener {

    private static final Logger LOG = LoggerFactory.getLogger(AMQEventSourceEngine.class);
    /**
     * The JMS default delivery mode is PERSISTENT, so sent messages and DLQ copies survive a
     * broker restart.
     */
    private static final int JMS_DELIVERY_MODE = Message.DEFAULT_DELIVERY_MODE;

    private TipaasJsonSerializer eventSerializer;
    private ConnectionFactory connectionFactory;
    private boolean logMessages;
    /**
     * A value of -1 turns off slow-event logging in onMessageInternal. Any other value is a
     * threshold in milliseconds.
     */
    private long logMessagesTooLongDurationThreshold = -1L;
    /**
     * Has three states for expired incoming messages: null drops them unprocessed, true marks the
     * event expired and processes it, and false logs a warning and processes it normally.
     */
    private Boolean engineEventExpiryCheckEnabled;
    /**
     * This is in seconds, because registerEventCallback schedules its retry with TimeUnit.SECONDS.
     */
    private long failureReconnectDelay;
    /**
     * When true, registerEventCallback adds a message selector on the JobType property that
     * sendEventInner sets.
     */
    private boolean ignoreNonJobRelatedEvents;

    /**
     * Maps a queue name to its consumer sessions. The collection's size is how many consumers
     * already exist, so a repeated or retried registration only creates the missing ones.
     */
    private final Map<String, Collection<Session>> callbackSessions = new ConcurrentHashMap<>();

    /**
     * Keeps consumers separate from sessions so shutdown can close consumers while their sessions
     * stay open for a final commit.
     */
    private final Map<Session, MessageConsumer> consumerPerSession = new ConcurrentHashMap<>();

    /**
     * Volatile so the unsynchronized null check in createJmsSession sees a connection only after
     * it is fully started and published.
     */
    private volatile Connection connection;

    /**
     * Counts messages currently inside onMessage. awaitTermination polls it to know when handlers
     * have finished.
     */
    private AtomicInteger countInFlight = new AtomicInteger(0);

    /**
     * Its single thread runs delayed retries of registerEventCallback, so retries happen one after
     * another off the caller's thread.
     */
    private final ScheduledExecutorService scheduledExecutor = Executors.newSingleThreadScheduledExecutor();

    /**
     * Holds the queue, callback and consumer count saved by prepareToBind until startListener uses
     * them.
     */
    private BindInfo bindInfo;

    /**
     * Test jms connectivity.
     */
    @Override
    public boolean testJmsPoolConnectivity() {
        // Connectivity means a session could be created. This may open the shared connection,
        // which stays open afterwards, and a failure to close the test session is only logged, so
        // the method still returns true.
        Session session = null;
        try {
            session = createJmsSession();
        } catch (Exception e) {
            LOG.error("Failed to create jms session", e);
            return false;
        } finally {
            try {
                if (null != session) {
                    session.close();
                }
            } catch (JMSException e) {
                LOG.error("Unable to close the session", e);
            }
        }
        return true;
    }

    /**
     * Send an event to be persisted in a queue.
     *
     * @param event the event
     * @throws TipaasRtException when an error occured
     */
    @Override
    public void sendEvent(String queueName, Event event) throws TipaasRtException {
        this.sendEvent(queueName, event, null);
    }

    /**
     * Send an event to be persisted in a queue with TTL parameter.
     *
     * @param event the event
     * @param timeToLive of the event
     * @throws TipaasRtException when an error occured
     */
    @Override
    public void sendEvent(String queueName, Event event, Long timeToLive) throws TipaasRtException {
        // A missing event or a blank queue name is logged and ignored, with no exception thrown.
        if (null == event) {
            LOG.warn("no event provided to send to {} queue", queueName);
            return;
        }
        if (null == queueName || queueName.isBlank()) {
            LOG.warn("no queue specified to send {} event for account {}", event.getClass().getSimpleName(), event.getAccountId());
            return;
        }

        // Wraps sendEventInner in a blocking retry: up to three retries with a progressive backoff
        // starting at 5 seconds. After a rolled-back send, sendEventInner throws
        // TransactionRolledBackException, which is the type passed to throwable(...).
        RetryAction.builder().logger(LOG).action(
                 () -> {
                    this.sendEventInner(queueName, event, timeToLive);
                    return true;
                })
                .retryCount(3)
                .backoffSec(5)
                .timerType(TimerType.PROGRESSIVE)
                .actionName(String.format("sendEvent %s into queue %s for account %s", event.getClass()
                        .getSimpleName(), queueName, event.getAccountId()))
                .loggingVerbose(false)
                .throwable(TransactionRolledBackException.class)
                .build()
                .doWithRetryBlocking();
    }

    /**
     * Send an event to be persisted in a queue with TTL parameter.
     *
     * @param event the event
     * @param timeToLive of the event
     * @throws TipaasRtException when an error occured
     */
    private void sendEventInner(String queueName, Event event, Long timeToLive) throws TipaasRtException, TransactionRolledBackException {
        // Each send uses a fresh transacted session and producer, both closed in the finally
        // block. Concurrent senders share only the connection.
        Session session = null;
        MessageProducer producer = null;
        Long oldTtl = null;

        try {
            session = createJmsSession();
            producer = session.createProducer(session.createQueue(queueName));
            producer.setDeliveryMode(JMS_DELIVERY_MODE);

            // The serialized JSON is the message text, and onMessageInternal reads it back with
            // eventFromJSON.
            String body = getEventSerializer().toJSON(event);
            if (isLogMessages()) {
                LOG.info("Queue '{}', sending JMS message: {}", queueName, body);
            }

            final TextMessage textMsg = session.createTextMessage(body);
            // The JobType string property is what the selector in registerEventCallback filters
            // on. Events without a job type carry no such property and match its "is null" branch.
            if (event instanceof FlowExecutionEvent flowEvent && flowEvent.getJobType() != null) {
                textMsg.setStringProperty(JobType.class.getSimpleName(), flowEvent.getJobType().toString());
            }

            // The time to live is applied to this producer only when one is given, and the
            // previous value is restored in the finally block before the producer is closed.
            if (timeToLive != null) {
                oldTtl = producer.getTimeToLive();
                producer.setTimeToLive(timeToLive);
            }
            producer.send(textMsg);
            // The session is transacted, so the message is not visible on the queue until this
            // commit.
            session.commit();

        } catch (JMSException e) {
            // With a session, the send is rolled back and reported as
            // TransactionRolledBackException; if the rollback itself fails, the rollback error is
            // wrapped in TipaasRtException instead. Without a session, createJmsSession failed,
            // and its error is wrapped directly.
            if (session != null) {
                try {
                    LOG.warn("Transaction rollback for event {} in account {}", event.getClass()
                            .getSimpleName(), event.getAccountId(), e);

                    session.rollback();
                } catch (JMSException rbe) {
                    LOG.error("Unable to rollback the transaction for event {} in account {}", event.getClass()
                            .getSimpleName(), event.getAccountId(), rbe);
                    throw new TipaasRtException(rbe);
                }

                throw new TransactionRolledBackException(String.format("Transaction rollback for event %s in account %s", event.getClass()
                        .getSimpleName(), event.getAccountId()));
            } else {
                throw new TipaasRtException(e);
            }

        } finally {
            // Each close failure is only logged, so a failed producer close still lets the session
            // close.
            try {
                if (null != producer) {
                    if (oldTtl != null) {
                        producer.setTimeToLive(oldTtl);
                    }
                    producer.close();
                }
            } catch (JMSException e) {
                LOG.error("Unable to close the producer", e);
            }

            try {
                if (session != null) {
                    session.close();
                }
            } catch (JMSException e) {
                LOG.error("Unable to close the session", e);
            }
        }
    }

    /**
     * Copies the message to a queue named after the source with ".dlq" appended, for example
     * "orders" becomes "orders.dlq". It uses its own session, so this commit is independent of the
     * consumer's transaction. Failures are logged, not thrown.
     */
    protected void sendMessageToDLQ(Message message, String queueName) {
        ValidationUtilsBase.throwIfNull(message, "message");

        Session session = null;

        try {
            final String dlqName = queueName + ".dlq";
            session = createJmsSession();
            MessageProducer producer = session.createProducer(session.createQueue(dlqName));
            producer.setDeliveryMode(JMS_DELIVERY_MODE);
            producer.send(message);
            session.commit();

            producer.close();

        } catch (JMSException e) {
            LOG.error("Unable to send a message to DLQ.", e);
        } finally {
            try {
                if (session != null) {
                    session.close();
                }
            } catch (JMSException e) {
                LOG.error("Unable to close the session", e);
            }
        }

    }

    /**
     * Bind a callback to process the events.
     * @param eventCallback the event callback to call when an event arrives
     */
    @Override
    public void bind(EventCallback eventCallback, Map<String, String> properties) {
        // Reads the keys "queueName" and "numberOfConsumers". A missing or non-numeric count makes
        // Integer.parseInt throw NumberFormatException before any registration.
        registerEventCallback(getQueueNameFromProperties(properties), eventCallback, getNbConsumersFromProperties(properties));
    }

    private String getQueueNameFromProperties(Map<String, String> properties) {
        return properties.get("queueName");
    }

    private int getNbConsumersFromProperties(Map<String, String> properties) {
        return Integer.parseInt(properties.get("numberOfConsumers"));
    }


    /**
     * Unbind a callback.
     * @param eventCallback the event callback to unbind
     */
    @Override
    public void unbind(EventCallback eventCallback, Map<String, String> properties) {
        // A null callback makes this a no-op. Otherwise the callback itself is not used, because
        // sessions are found by queue name alone.
        if (null != eventCallback) {
            unregisterEventCallback(getQueueNameFromProperties(properties));
        }
    }

    /**
     * Unbind all callbacks.
     */
    @Override
    public void unbindAll() {
        unregisterAllEventCallbacks();
    }

    @Override
    public void stopPool() {
        // Requires the configured factory to be a PooledConnectionFactory; any other type raises
        // ClassCastException here and in startPool.
        PooledConnectionFactory pcf = (PooledConnectionFactory) getConnectionFactory();

        pcf.stop();

        LOG.info("PCF stopped");
    }

    @Override
    public void startPool() {
        PooledConnectionFactory pcf = (PooledConnectionFactory) getConnectionFactory();

        pcf.start();

        LOG.info("PCF started");
    }

    /**
     * Register an event callback.
     *
     * @param queueName the name of the queue for which to get events
     * @param callback the event callback to call when the event arrives
     * @param numberOfConsumers the number of consumers to create on the queue. One JMS session will be created per consumer
     * @throws TipaasRtException when an error occured
     */
    private void registerEventCallback(String queueName,
            EventCallback callback,
            int numberOfConsumers) throws TipaasRtException {

        ValidationUtilsBase.throwIfEmpty(queueName, "queueName");
        ValidationUtilsBase.throwIfNull(callback, "callback");
        LOG.info("Starting registerEventCallback for queue {} with {} consumers", queueName, numberOfConsumers);

        // The entry is added to the map before any session exists, so a later retry finds and
        // extends the same collection.
        Collection<Session> sessions = callbackSessions.computeIfAbsent(queueName, k -> new ArrayList<>(numberOfConsumers));
        try {
            // Starts from the sessions already present. For example, with 4 consumers requested
            // and 2 created before a failure, the retry creates only the third and fourth. If
            // enough already exist, nothing is added.
            for (int i = sessions.size(); i < numberOfConsumers; i++) {
                Session session = createJmsSession();
                MessageConsumer consumer;
                // With the filter on, the selector accepts messages that have no JobType property
                // or a JobType other than DATA_SERVICE and ROUTE.
                if (ignoreNonJobRelatedEvents) {
                    // job type related event selector: it includes the null selector for non job related events
                    consumer = session.createConsumer(session.createQueue(queueName),
                            String.format("%s is null or %s not in ('%s','%s')", JobType.class.getSimpleName(), JobType.class.getSimpleName(), JobType.DATA_SERVICE, JobType.ROUTE));
                } else {
                    consumer = session.createConsumer(session.createQueue(queueName));
                }
                // The listener keeps its own session so it can commit or roll back the message it
                // was handed on that same session.
                consumer.setMessageListener(new InternalMessageListener(queueName, callback, session));
                consumerPerSession.put(session, consumer);
                sessions.add(session);
            }
            LOG.info("Registered event callback for queue {} with {} consumers", queueName, numberOfConsumers);

        } catch (JMSException e) {
            LOG.error("Unable to register event callback, retry..", e);
            // Any JMSException schedules the whole registration again after failureReconnectDelay
            // seconds, with no limit on attempts. Sessions created so far are kept, and
            // createJmsSession may already have dropped the connection so that the retry reopens
            // it.
            scheduledExecutor.schedule(() ->
                registerEventCallback(queueName, callback, numberOfConsumers), getFailureReconnectDelay(), TimeUnit.SECONDS);
        }
    }

    /**
     * Unregister an event callback.
     *
     * @param queueName the name of the queue
     * @throws TipaasRtException when the queue name is empty
     */
    private void unregisterEventCallback(String queueName) throws TipaasRtException {
        ValidationUtilsBase.throwIfEmpty(queueName, "queueName");
        LOG.info("Unregister event callback for queue {}", queueName);
        // Removing the entry first means hasCallbackRegistered no longer counts this queue, even
        // if closing its sessions fails.
        Collection<Session> sessions = callbackSessions.remove(queueName);
        if (sessions != null) {
            try {
                for (Session s : sessions) {
                    s.close();
                }
            } catch (JMSException e) {
                LOG.warn("Exception during closing callback sessions for queue '" + queueName + "'", e);
            }
        }
    }

    /**
     * Unregister all event callbacks.
     */
    private void unregisterAllEventCallbacks() throws TipaasRtException {
        // Works in two passes per queue: first every consumer is closed, then every session. Each
        // failure is logged and the loop continues.
        LOG.info("Unregister all event callbacks");
        for (Map.Entry<String, Collection<Session>> entry : callbackSessions.entrySet()) {
            String queueName = entry.getKey();
            Collection<Session> sessions = entry.getValue();
            if (sessions != null) {
                LOG.info("Unregister event callback for queue {}", queueName);

                LOG.info("Closing {} AMQ consumers...", sessions.size());
                long t1 = System.currentTimeMillis();
                for (Session s : sessions) {
                    try {
                        long tClose1 = System.currentTimeMillis();
                        // remove returns null for a session with no consumer entry. The resulting
                        // NullPointerException is caught and logged like any other close failure.
                        consumerPerSession.remove(s).close();
                        long tClose2 = System.currentTimeMillis();
                        LOG.info("AMQ Consumer closed successfully in {}ms", tClose2 - tClose1);
                    } catch (Exception e) {
                        LOG.warn("Exception during closing consumer for queue '" + queueName + "'", e);
                    }
                }
                LOG.info("All AMQ Consumers closed in {}ms", System.currentTimeMillis() - t1);

                LOG.info("Closing {} AMQ sessions...", sessions.size());
                t1 = System.currentTimeMillis();
                for (Session s : sessions) {
                    try {
                        long tClose1 = System.currentTimeMillis();
                        s.close();
                        long tClose2 = System.currentTimeMillis();
                        LOG.info("AMQ session closed successfully in {}ms", tClose2 - tClose1);
                    } catch (Exception e) {
                        LOG.warn("Exception during closing callback sessions for queue '" + queueName + "'", e);
                    }
                }
                LOG.info("All AMQ sessions closed in {}ms", System.currentTimeMillis() - t1);
            }
        }
        // Clearing both maps makes hasCallbackRegistered false, so startListener can register
        // again from bindInfo.
        callbackSessions.clear();
        consumerPerSession.clear();
    }

    @Override
    public void onException(JMSException jmsEx) {
        // Only logs. The connection is neither released nor reopened here, so recovery depends on
        // a later session-creation failure or explicit release.
        LOG.error("A problem with connection to ActiveMQ.", jmsEx);
    }

    /**
     * Create a new session, reuses a connection if existing or creates it otherwise
     * @throws JMSException
     */
    Session createJmsSession() throws JMSException {
        // Double-checked locking on the instance monitor, which releaseConnection and
        // stopConnection also use, so only one thread creates the connection.
        if (null == connection) {
            synchronized (this) {
                if (null == connection) {
                    Connection c = this.getConnectionFactory().createConnection();
                    // Registers this engine for asynchronous connection errors, which onException
                    // only logs.
                    c.setExceptionListener(this);
                    try {
                        c.start();
                        // The field is assigned only after start succeeds, so other threads never
                        // get a connection that failed to start.
                        connection = c;
                    } catch (JMSException e) {
                        // in case the start is failing, need to close the connection
                        c.stop();
                        c.close();
                        throw e;
                    }
                } else {
                    LOG.info("Already connected");
                }
            }
        }
        try {
            // Every session is transacted; JMS ignores the acknowledge-mode argument when the
            // first argument is true. Sends, receives and acknowledgements therefore take effect
            // only on commit.
            return connection.createSession(true, Session.SESSION_TRANSACTED);
        } catch (JMSException e) {
            // if exception on createSession, release connection
            LOG.warn("Releasing AMQ connection because of error", e);
            // Setting the connection to null here makes the next createJmsSession call open a new
            // connection.
            releaseConnection();
            // rethrow the exception
            throw e;
        }
    }

    /**
     * Basic message listener that will call the callbacks
     */
    private class InternalMessageListener implements MessageListener {

        private final String queueName;
        private final EventCallback callback;
        /**
         * The session the consumer was created on. Committing it acknowledges the message, and
         * rolling it back makes the message available for redelivery.
         */
        private Session session;

        InternalMessageListener(String queueName, EventCallback callback, Session session) {
            this.queueName = queueName;
            this.callback = callback;
            this.session = session;
        }

        /**
         * Process a message:
         *  - consume the session properties
         *  - consume the message
         *  - call the server code to process the event
         *  - rollback if the processing fails
         * @param message the message.
         */
        @Override
        public void onMessage(Message message) {
            ValidationUtilsBase.throwIfNull(message, "message");
            // before processing the message get the b3 value (traceId and spanId)
            // and save it as a param we can put on the thread MDC
            try {
                // Trace ids come from the "b3" string property. Any decoding failure is logged,
                // and the message is still processed, just without trace ids.
                String b3 = message.getStringProperty("b3");
                if (null != b3) {
                    TraceDecoder.TraceContainer traceContainer = TraceDecoder.extract(b3);
                    if (null != traceContainer) {
                        final String traceId = traceContainer.getTraceId();
                        if (null != traceId && !traceId.isEmpty()) {
                            MDC.put("traceId", traceId);
                        }
                        final String spanId = traceContainer.getSpanId();
                        if (null != spanId && !spanId.isEmpty()) {
                            MDC.put("spanId", spanId);
                        }
                    }
                }
            } catch (Exception e) {
                LOG.error("Unable to proceed the traceId and/or spanId.", e);
            }

            // process the message
            try {
                // Incremented before processing and decremented in finally, so awaitTermination
                // sees zero only when no handler is running. The trace MDC keys are cleared so the
                // listener thread does not carry them into the next message.
                countInFlight.incrementAndGet();
                onMessageInternal(message);
            } finally {
                countInFlight.decrementAndGet();
                MDC.remove("traceId");
                MDC.remove("spanId");
            }
        }

        public void onMessageInternal(Message message) {
            // Anything other than a TextMessage cannot hold event JSON, so it is copied to the DLQ
            // and not processed.
            if (!(message instanceof TextMessage)) {
                LOG.error("Received JMS message is not a text message.");
                sendMessageToDLQ(message, queueName);
                return;
            }

            String eventJson = null;
            try {
                eventJson = ((TextMessage) message).getText();
            } catch (JMSException e) {
                LOG.error("Unable to retrieve data from JMS message.", e);
                // Unable to retrieve data, send the message to DLQ
                sendMessageToDLQ(message, queueName);
                return;
            }
            if (isLogMessages()) {
                LOG.info("Queue '{}', received JMS message: {}", queueName, eventJson);
            }
            // deserialize the message as an event
            Event event;
            try {
                event = getEventSerializer().eventFromJSON(eventJson);
            } catch (TipaasRtException e) {
                LOG.error("Unable to deserialize an event, discarding. The event: " + eventJson, e);
                return;
            }
            // check if the JMS message is expired
            // message.isExpired() is only true when the event has an expiration date
            if (message instanceof ActiveMQMessage && ((ActiveMQMessage) message).isExpired()) {
                if (null == engineEventExpiryCheckEnabled) {
                    // expiry check not configured: ack the expired event without processing it
                    LOG.warn("received expired event [{}] - probably services clock unsync problem",
                            event.getClass().getName());
                    return;
                } else if (engineEventExpiryCheckEnabled) {
                    // expiry check enabled: set its expired flag to true
                    event.setExpired(true);
                } else {
                    // expiry check disabled: just report the expiration of the event, normal processing
                    LOG.warn("received expired event [{}] - probably engine clock is out of sync",
                            event.getClass().getName());
                }
            }

            // process the event
            boolean acknowledgeBeforeProcessing = callback.acknowledgeBeforeProcessing(event);
            // The callback decides per event. Committing first means the message cannot be
            // redelivered if processing later fails or asks for a rollback.
            if (acknowledgeBeforeProcessing) {
                acknowledge(eventJson);
            }

            // Start time for the slow-event log in the finally block.
            Instant start = Instant.now();
            try {
                callback.processEvent(event);

            } catch (TipaasRtNeedRollbackException e) {
                // A rollback request is honoured only when the commit has not happened yet.
                // Otherwise the message is already committed, and the exception leaves onMessage.
                if (acknowledgeBeforeProcessing) {
                    LOG.error("Misconfiguration, no rollback possible since ack was done before processing");
                    throw new TipaasRtException(
                            "Misconfiguration, no rollback possible since ack was done before processing");
                }
                // A rollback makes the message available for redelivery on this queue instead of
                // dropping it.
                rollback(eventJson, e);
                return;
            } catch (Throwable th) {
                // Any other failure is logged and the message is still committed in the finally
                // block, so the event is dropped. An Error is rethrown after that commit.
                LOG.error("Unable to process an event, discarding. The event: " + eventJson, th);
                if (th instanceof Error) {
                    throw ((Error) th);
                }

            } finally {
                // For example, with a threshold of 5000 and processing taking 7200 ms, an info
                // line is written to the logger named after the callback class. The account,
                // duration and JSON are placed in the MDC only for that line.
                if (getLogMessagesTooLongDurationThreshold() != -1) {
                    Duration duration = Duration.between(start, Instant.now());
                    if (duration.compareTo(Duration.ofMillis(getLogMessagesTooLongDurationThreshold())) > 0) {
                        MDC.put("organization.id", event.getAccountId());
                        MDC.put("event.duration", String.valueOf(duration.toMillis()));
                        MDC.put("event.original", eventJson);
                        LoggerFactory.getLogger(callback.getClass()).info("AMQ event with long duration " + duration.toMillis() + " ms " + eventJson);
                        MDC.remove("organization.id");
                        MDC.remove("event.duration");
                        MDC.remove("event.original");
                    }
                }
                // Commits after processing when the callback chose not to commit first.
                if (!acknowledgeBeforeProcessing) {
                    acknowledge(eventJson);
                }
            }
        }

        /**
         * Rolls back only a transacted session, and only logs when there is no session or the
         * rollback fails.
         */
        private void rollback(String eventJson, Throwable throwable) {
            try {
                LOG.warn("Transaction rollback for event {}", eventJson, throwable);
                if (session != null) {
                    if (session.getTransacted()) {
                        session.rollback();
                    } else {
                        LOG.warn("Session is not transacted, cannot rollback.");
                    }
                } else {
                    LOG.warn("Session is null, cannot rollback");
                }
            } catch (JMSException rbe) {
                LOG.error("Unable to rollback the transaction", rbe);
            }
        }

        /**
         * Commits only a transacted session. If the commit fails, the transaction is rolled back
         * so the message can be redelivered rather than left pending.
         */
        private void acknowledge(String eventJson) {
            try {
                if (session.getTransacted()) {
                    session.commit();
                }
            } catch (JMSException e) {
                LOG.error("Unable to commit the transacted message.", e);
                rollback(eventJson, e);
            }
        }
    };

    //
    // accessors
    //

    protected ConnectionFactory getConnectionFactory() {
        return connectionFactory;
    }

    public void setConnectionFactory(ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    protected TipaasJsonSerializer getEventSerializer() {
        return eventSerializer;
    }

    public void setEventSerializer(TipaasJsonSerializer eventSerializer) {
        this.eventSerializer = eventSerializer;
    }

    protected boolean isLogMessages() {
        return logMessages;
    }

    public void setLogMessages(boolean logMessages) {
        this.logMessages = logMessages;
    }

    public void setIgnoreNonJobRelatedEvents(boolean ignoreNonJobRelatedEvents) {
        this.ignoreNonJobRelatedEvents = ignoreNonJobRelatedEvents;
    }

    /**
     * Null, true and false select the three expired-message behaviours in onMessageInternal.
     */
    public Boolean getEngineEventExpiryCheckEnabled() {
        return this.engineEventExpiryCheckEnabled;
    }

    protected long getLogMessagesTooLongDurationThreshold() {
        return logMessagesTooLongDurationThreshold;
    }

    /**
     * -1 disables slow-event logging; any other value is milliseconds.
     */
    public void setLogMessagesTooLongDurationThreshold(long logMessagesTooLongDurationThreshold) {
        this.logMessagesTooLongDurationThreshold = logMessagesTooLongDurationThreshold;
    }

    public void setEngineEventExpiryCheckEnabled(Boolean engineEventExpiryCheckEnabled) {
        this.engineEventExpiryCheckEnabled = engineEventExpiryCheckEnabled;
    }

    protected long getFailureReconnectDelay() {
        return failureReconnectDelay;
    }

    /**
     * In seconds; used as the delay before a failed registration is retried.
     */
    public void setFailureReconnectDelay(long failureReconnectDelay) {
        this.failureReconnectDelay = failureReconnectDelay;
    }

    @PreDestroy
    public void destroy() throws JMSException {
        LOG.info("AMQEventSource destroy starts");
        // Waits up to 120 seconds for in-flight handlers. The result is ignored, and sessions and
        // the connection are not closed here.
        gracefulShutdown(Duration.of(120, ChronoUnit.SECONDS));
        LOG.info("AMQEventSource destroy done");
    }

    /**
     * Returns true only when it registers from bindInfo. It returns false when callbacks are
     * already registered or nothing was prepared. A failed registration schedules its own retry
     * and still returns true.
     */
    public boolean startListener() {
        // starts the listener or restarts it if not already started
        if (hasCallbackRegistered()) {
            LOG.debug("EventSource callback is already well registered");
        } else {
            if (bindInfo != null) {
                LOG.info("startListener callback {} for queue {} with {} consumers", bindInfo.getCallback(), bindInfo.getQueueName(), bindInfo.getNumberOfConsumers());
                this.registerEventCallback(bindInfo.getQueueName(), bindInfo.getCallback(), bindInfo.getNumberOfConsumers());
                LOG.info("EventSource listener started for Remote Engine");
                return true;
            } else {
                LOG.warn("Cannot start listener, no bindInfo registered");
            }
        }
        return false;
    }

    public void prepareToBind(EventCallback eventCallback, Map<String, String> properties) {
        // Only records the binding, replacing any earlier one; consumers are created later by
        // startListener. It parses properties the same way as bind.
        bindInfo = new BindInfo(getQueueNameFromProperties(properties), eventCallback, getNbConsumersFromProperties(properties));
        LOG.info("prepareToBind callback {} for queue {} with {} consumers", bindInfo.getCallback(), bindInfo.getQueueName(), bindInfo.getNumberOfConsumers());
    }

    private boolean hasCallbackRegistered() {
        // True once any queue has an entry, even if that entry's session list is still empty after
        // a failed first registration attempt.
        return ! (callbackSessions.isEmpty());
    }

    /**
     * Sessions are closed through unbindAll before the connection is released, so they are not
     * left on a closed connection.
     */
    public void removeListenerAndConnection() {
        if (hasCallbackRegistered()) {
            LOG.info("AMQEventSource remove listener");
            unbindAll();
            LOG.info("AMQEventSource remove listener done");
        }
        releaseConnection();
    }

    /**
     * Release AMQ connection.
     */
    private void releaseConnection() {
        // Uses the same monitor as createJmsSession. The field is set to null even when stop or
        // close fails, so the next session request opens a new connection.
        synchronized (this) {
            if (connection != null) {
                try {
                    LOG.info("AMQEventSource stopping and closing connection");
                    connection.stop();
                    connection.close();
                    LOG.info("AMQEventSource stopping and closing connection done");
                } catch (Exception e) {
                    LOG.error("Exception while stopping and closing connection", e);
                } finally {
                    connection = null;
                }
            }
        }
    }

    public boolean gracefulShutdown(Duration durationToWait) {
        // close the consumers without destroying their sessions, so that we still can commit
        LOG.info("gracefulShutdown waiting for {}",durationToWait);
        // Closing consumers stops new deliveries to the listeners. Their sessions stay open, so
        // handlers still running can commit.
        for (MessageConsumer consumer : consumerPerSession.values()) {
            try {
                long tClose1 = System.currentTimeMillis();
                consumer.close();
                long tClose2 = System.currentTimeMillis();
                LOG.info("AMQ Consumer closed successfully in {}ms", tClose2 - tClose1);
            } catch (Exception e) {
                LOG.warn("Exception during closing consumer" , e);
            }
        }
        // now stop the connection, while sessions are still active, then wait for in-flight messages
        stopConnection();
        // Returns true when in-flight handlers drained within the duration, and false on timeout.
        return awaitTermination(durationToWait);
    }

    private void stopConnection() {
        synchronized (this) {
            // Stops delivery without closing the connection. The field keeps the stopped
            // connection, and createJmsSession will reuse it rather than open a new one.
            if (connection != null) {
                try {
                    long tStop1 = System.currentTimeMillis();
                    LOG.info("AMQEventSource gracefulShutdown stop connection");
                    connection.stop();
                    // the connection is now stopped, no more incoming messages are delivered
                    long tStop2 = System.currentTimeMillis();
                    LOG.info("AMQEventSource gracefulShutdown connection stopped successfully in {}ms", tStop2 - tStop1);
                } catch (Exception e) {
                    LOG.warn("Exception while stopping connection", e);
                }
            }
        }
    }

    /**
     * Polls the in-flight counter. When it reads zero, the method sleeps 1 s and checks again to
     * catch a message delivered just before; otherwise it sleeps 100 ms. For example, with a 120 s
     * budget and a handler ending at 3.2 s, the next check finds zero, and the method returns true
     * about a second later.
     */
    private boolean awaitTermination(Duration durationToWait) {
        LOG.info("awaitTermination for {}",durationToWait);
        long t1 = System.currentTimeMillis();
        Duration timeElapsed = Duration.of(0, ChronoUnit.MILLIS);
        while (timeElapsed.compareTo(durationToWait) < 0) {
            if (countInFlight.get() <= 0) {
                // no message in flight, wait for 1 sec to see if there's a message coming
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // An interrupt is logged and the wait continues, so it cannot end the loop
                    // early.
                    LOG.warn("fail while waiting 1000ms", e);
                }
                if (countInFlight.get() <= 0) {
                    long t2 = System.currentTimeMillis();
                    LOG.info("awaitTermination ended after {}ms", t2 - t1);
                    return true;
                }
            }
            // there are messages in flight or there are just received, wait for them
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                LOG.warn("fail while waiting 100ms", e);
            }
            // Elapsed time is measured from the start, so the total wait is bounded by
            // durationToWait plus at most one 1 s and one 100 ms sleep.
            timeElapsed =Duration.of(System.currentTimeMillis() - t1, ChronoUnit.MILLIS);
        }
        LOG.warn("awaitTermination Duration {} exceeded {}",durationToWait, timeElapsed);
        return false;
    }
}
