/*
 * Runs an Action and re-subscribes to it after failures using RxJava, waiting between attempts for
 * a delay that is derived from the attempt number and optionally jittered. RetryActionBuilder
 * gathers the settings, fills defaults for any that were never set, and constructs the instance,
 * which setters can still change afterwards. doWithRetryAsync first validates and completes the
 * settings. It then builds a chain in which each error is filtered, numbered and logged, and is
 * then turned into a timer whose tick starts the next attempt. doWithRetryBlocking waits on that
 * chain's single result.
 */
package org.talend.ipaas.rt.common.retry;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.ipaas.rt.common.tuple.Tuple;

/**
 * A retry logic helper.
 *
 * @param <A> the result type of this action
 */
public class RetryAction<A> {

    /**
     * Default logger for instances; verbose success messages go here whatever logger is
     * configured.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(RetryAction.class);
    private static final Random RANDOM = new Random();

    private Scheduler scheduler;
    private String actionName;
    /**
     * Retries allowed after the first failed attempt, so the action runs at most retryCount + 1
     * times.
     */
    private int retryCount;
    /**
     * Base delay in seconds, turned into a per-attempt delay by the function from getTimerFunc.
     */
    private int backoffSec;
    private boolean jitter;
    private Logger logger;
    private Consumer<? super Throwable> onRetryErrorOverride;
    private TimerType timerType;
    private boolean loggingVerbose;
    /**
     * An error is retried only when both this predicate and the throwableToHandle check accept it.
     */
    private Predicate<Throwable> retryPredicate;
    private Runnable beforeRetry;
    /**
     * Error classes to retry, matched with isAssignableFrom so subclasses count; an empty list
     * lets any class pass this check.
     */
    private List<Class<? extends Throwable>> throwableToHandle;
    private Action<A> action;
    /**
     * Gate that must emit before a successful result is passed on; each attempt takes only its
     * first item.
     */
    private Observable<String> unblockAsyncEventObs;

    /**
     * Blocks the calling thread until the chain yields its result or its final error.
     */
    public A doWithRetryBlocking() {
        return doWithRetryAsync().blockingGet();
    }

    public Single<A> doWithRetryAsync() {

        // Must run before the chain is built, because it fills retryPredicate and
        // unblockAsyncEventObs, which the chain reads; it fails fast when no action or retry
        // criterion is set.
        checkArguments();

        if (loggingVerbose)
            logger.info("Try to do action '{}' {} times if error occurs during execution.", actionName, retryCount);

        Function<Integer, Integer> backoffFunc = getTimerFunc(backoffSec, timerType);

        // Converts seconds to milliseconds; with jitter the result is half the delay plus a random
        // share of the other half, so 4 s becomes 2000 plus 0 to 1999, giving 2000 to 3999 ms.
        Function<Integer, Long> addJitter = delay -> {
            long delayMillis = 1000L * delay;
            if (jitter) {
                //equal jitter
                return delayMillis / 2 + (((long)(RANDOM.nextDouble() * delayMillis)) / 2);
            } else {
                return delayMillis;
            }
        };

        // Attempt number to seconds, then to milliseconds; with PROGRESSIVE and backoffSec 2,
        // attempt 3 gives 6 s, which with jitter becomes 3000 to 5999 ms.
        Function<Integer, Long> backoffEqualJitterFun = addJitter.compose(backoffFunc);

        // Handles errors that will be retried; by default it logs a warning with the stack trace.
        // The last error is logged separately at error level, even when an override is set.
        Consumer<? super Throwable> onRetryErrorOverrideFun = onRetryErrorOverride != null ? onRetryErrorOverride : err -> {
            logger.warn(String.format("Execution error for action '%s': %s", actionName, err.getMessage()), err);
        };

        // Each subscription calls doAction anew, and retryWhen re-subscribes after every timer
        // tick, so the action runs once per attempt; combineLatest holds the result until
        // unblockAsyncEventObs has emitted. In the handler, an error rejected by retryPredicate,
        // or matching no class of a non-empty throwableToHandle, is re-emitted as an error, which
        // stops retrying and fails the result. Accepted errors are zipped with attempt numbers 1
        // to retryCount + 1. beforeRetry runs for each of them, including the last one, which is
        // not retried.
        Observable<A> obs = Observable
            .combineLatest(
                Observable.just(action).map(Action::doAction),
                unblockAsyncEventObs.take(1),
                (actionResult, asyncEvt) -> actionResult)
            .doOnComplete(() -> { if (loggingVerbose) LOGGER.info("Action '{}' executed with success.", actionName); })
            .retryWhen(
                attempts -> attempts
                    .flatMap(err ->
                        retryPredicate
                            .and(e -> throwableToHandle.isEmpty()
                                || throwableToHandle.stream().anyMatch(c -> c.isAssignableFrom(e.getClass())))
                            .test(err) ?
                        Observable.just(err) :
                        Observable.error(err))
                    .zipWith(Observable.range(1, retryCount + 1), Tuple::tuple)
                    .doOnNext(t -> beforeRetry.run())
                    .flatMap(t -> {

                        // With retryCount 3, errors 1 to 3 each lead to a delayed retry and the
                        // fourth is terminal; with retryCount 0 the first accepted error is
                        // terminal.
                        boolean retry = t.getB() < (retryCount + 1);
                        if (retry) {
                            onRetryErrorOverrideFun.accept(t.getA());
                        } else {
                            logger.error(String.format("Execution error for action '%s': %s", actionName, t.getA().getMessage()), t.getA());
                        }

                        // The attempt number feeds the delay computation and a timer on the
                        // scheduler; returning the error instead makes retryWhen fail the whole
                        // chain with it.
                        return retry ? Observable.just(t.getB()) : Observable.error(t.getA());
                    })
                    .flatMap(retry -> Observable
                        .just(retry)
                        .map(backoffEqualJitterFun::apply)
                        .doOnNext(logRetry(retryCount, retry)))
                    .flatMap(delay -> Observable.timer(delay, TimeUnit.MILLISECONDS, scheduler))
            );

        // On success the chain emits one result and completes, and the Single takes that result as
        // its value.
        return Single.fromObservable(obs);
    }

    /**
     * Defaults written here stay in the fields, so later calls see them as configured. If only
     * classes are given, the predicate accepts everything, so the class check decides alone.
     */
    private void checkArguments() {
        if (action == null) {
            throw new IllegalArgumentException("The action to proceed is not set");
        }
        if (throwableToHandle.isEmpty() && retryPredicate == null) {
            throw new IllegalArgumentException("No retry predicates are set");
        }
        if (retryPredicate == null) {
            retryPredicate = e -> true;
        }
        if (unblockAsyncEventObs == null) {
            unblockAsyncEventObs = Observable.just("unblocked asynchronous evt");
        }
    }

    /**
     * Logged once per retry with the attempt number, the configured retry count and the computed
     * delay in milliseconds.
     */
    private Consumer<Long> logRetry(int count, int retry) {
        return delay -> logger.warn("Retry {}/{} in {} millis for action {}", retry, count, delay, actionName);
    }

    /**
     * Maps a 1-based attempt to seconds: PROGRESSIVE multiplies (backoffSec 2 gives 2, 4, 6),
     * EXPONENTIAL raises to the power (2 gives 2, 4, 8, while 1 stays 1), and LINEAR or anything
     * else stays constant. Casting a large power from double to int saturates at
     * Integer.MAX_VALUE.
     */
    private Function<Integer, Integer> getTimerFunc(int backoffSec, TimerType timerType) {
        switch (timerType) {
            case PROGRESSIVE:
                return count -> backoffSec * count;
            case EXPONENTIAL:
                return count -> (int)Math.pow(backoffSec, count);
            default:
                return count -> backoffSec;
        }
    }

    /**
     * Defaults the builder substitutes for unset settings: computation scheduler, one retry,
     * one-second constant backoff with jitter, the class logger, verbose logging and a no-op
     * beforeRetry.
     */
    private static <A> Scheduler defaultScheduler() {
        return Schedulers.computation();
    }

    private static <A> String defaultActionName() {
        return "Action to retry";
    }

    private static <A> int defaultRetryCount() {
        return 1;
    }

    private static <A> int defaultBackoffSec() {
        return 1;
    }

    private static <A> boolean defaultJitter() {
        return true;
    }

    private static <A> Logger defaultLogger() {
        return LOGGER;
    }

    private static <A> TimerType defaultTimerType() {
        return TimerType.LINEAR;
    }

    private static <A> boolean defaultLoggingVerbose() {
        return true;
    }

    private static <A> Runnable defaultBeforeRetry() {
        return () -> {};
    }

    /**
     * Assigns the settings without any checks; validation and the remaining defaults happen in
     * checkArguments on each doWithRetryAsync call.
     */
    RetryAction(Scheduler scheduler, String actionName, int retryCount, int backoffSec, boolean jitter,
                Logger logger, Consumer<? super Throwable> onRetryErrorOverride, TimerType timerType,
                boolean loggingVerbose, Predicate<Throwable> retryPredicate, Runnable beforeRetry,
                List<Class<? extends Throwable>> throwableToHandle, Action<A> action, Observable<String> unblockAsyncEventObs) {
        this.scheduler = scheduler;
        this.actionName = actionName;
        this.retryCount = retryCount;
        this.backoffSec = backoffSec;
        this.jitter = jitter;
        this.logger = logger;
        this.onRetryErrorOverride = onRetryErrorOverride;
        this.timerType = timerType;
        this.loggingVerbose = loggingVerbose;
        this.retryPredicate = retryPredicate;
        this.beforeRetry = beforeRetry;
        this.throwableToHandle = throwableToHandle;
        this.action = action;
        this.unblockAsyncEventObs = unblockAsyncEventObs;
    }

    public static <A> RetryActionBuilder<A> builder() {
        return new RetryActionBuilder<A>();
    }

    /**
     * Setters replace settings on a built instance; checkArguments validates them on the next
     * doWithRetryAsync call.
     */
    public void setScheduler(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setBackoffSec(int backoffSec) {
        this.backoffSec = backoffSec;
    }

    public void setJitter(boolean jitter) {
        this.jitter = jitter;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public void setOnRetryErrorOverride(Consumer<? super Throwable> onRetryErrorOverride) {
        this.onRetryErrorOverride = onRetryErrorOverride;
    }

    public void setTimerType(TimerType timerType) {
        this.timerType = timerType;
    }

    public void setLoggingVerbose(boolean loggingVerbose) {
        this.loggingVerbose = loggingVerbose;
    }

    public void setRetryPredicate(Predicate<Throwable> retryPredicate) {
        this.retryPredicate = retryPredicate;
    }

    public void setBeforeRetry(Runnable beforeRetry) {
        this.beforeRetry = beforeRetry;
    }

    public void setThrowableToHandle(List<Class<? extends Throwable>> throwableToHandle) {
        this.throwableToHandle = throwableToHandle;
    }

    public void setAction(Action<A> action) {
        this.action = action;
    }

    public void setUnblockAsyncEventObs(Observable<String> unblockAsyncEventObs) {
        this.unblockAsyncEventObs = unblockAsyncEventObs;
    }

    /**
     * A setting with a Set flag gets its default in build only when it was never set, so an
     * explicit 0, false or null is kept; settings without a flag pass through as given and stay
     * null when unset.
     */
    public static class RetryActionBuilder<A> {
        private boolean schedulerSet;
        private Scheduler schedulerValue;
        private boolean actionNameSet;
        private String actionNameValue;
        private boolean retryCountSet;
        private int retryCountValue;
        private boolean backoffSecSet;
        private int backoffSecValue;
        private boolean jitterSet;
        private boolean jitterValue;
        private boolean loggerSet;
        private Logger loggerValue;
        private Consumer<? super Throwable> onRetryErrorOverride;
        private boolean timerTypeSet;
        private TimerType timerTypeValue;
        private boolean loggingVerboseSet;
        private boolean loggingVerboseValue;
        private Predicate<Throwable> retryPredicate;
        private boolean beforeRetrySet;
        private Runnable beforeRetryValue;
        private ArrayList<Class<? extends Throwable>> throwableToHandle;
        private Action<A> action;
        private Observable<String> unblockAsyncEventObs;

        RetryActionBuilder() {
        }

        public RetryActionBuilder<A> scheduler(Scheduler scheduler) {
            this.schedulerValue = scheduler;
            this.schedulerSet = true;
            return this;
        }

        public RetryActionBuilder<A> actionName(String actionName) {
            this.actionNameValue = actionName;
            this.actionNameSet = true;
            return this;
        }

        public RetryActionBuilder<A> retryCount(int retryCount) {
            this.retryCountValue = retryCount;
            this.retryCountSet = true;
            return this;
        }

        public RetryActionBuilder<A> backoffSec(int backoffSec) {
            this.backoffSecValue = backoffSec;
            this.backoffSecSet = true;
            return this;
        }

        public RetryActionBuilder<A> jitter(boolean jitter) {
            this.jitterValue = jitter;
            this.jitterSet = true;
            return this;
        }

        public RetryActionBuilder<A> logger(Logger logger) {
            this.loggerValue = logger;
            this.loggerSet = true;
            return this;
        }

        public RetryActionBuilder<A> onRetryErrorOverride(Consumer<? super Throwable> onRetryErrorOverride) {
            this.onRetryErrorOverride = onRetryErrorOverride;
            return this;
        }

        public RetryActionBuilder<A> timerType(TimerType timerType) {
            this.timerTypeValue = timerType;
            this.timerTypeSet = true;
            return this;
        }

        public RetryActionBuilder<A> loggingVerbose(boolean loggingVerbose) {
            this.loggingVerboseValue = loggingVerbose;
            this.loggingVerboseSet = true;
            return this;
        }

        public RetryActionBuilder<A> retryPredicate(Predicate<Throwable> retryPredicate) {
            this.retryPredicate = retryPredicate;
            return this;
        }

        public RetryActionBuilder<A> beforeRetry(Runnable beforeRetry) {
            this.beforeRetryValue = beforeRetry;
            this.beforeRetrySet = true;
            return this;
        }


        /**
         * Appends one class; repeated calls accumulate, and duplicates are kept.
         */
        public RetryActionBuilder<A> throwable(Class<? extends Throwable> throwable) {
            if (this.throwableToHandle == null)
                this.throwableToHandle = new ArrayList<>();
            this.throwableToHandle.add(throwable);
            return this;
        }

        /**
         * Appends all the given classes to those already added; a null collection is rejected.
         */
        public RetryActionBuilder<A> throwableToHandle(Collection<? extends Class<? extends Throwable>> throwableToHandle) {
            if (throwableToHandle == null)
                throw new NullPointerException("throwableToHandle cannot be null");
            if (this.throwableToHandle == null)
                this.throwableToHandle = new ArrayList<>();
            this.throwableToHandle.addAll(throwableToHandle);
            return this;
        }

        /**
         * Empties the accumulated classes, so later throwable calls start from nothing.
         */
        public RetryActionBuilder<A> clearThrowableToHandle() {
            if (throwableToHandle != null)
                this.throwableToHandle.clear();
            return this;
        }

        public RetryActionBuilder<A> action(Action<A> action) {
            this.action = action;
            return this;
        }

        public RetryActionBuilder<A> unblockAsyncEventObs(Observable<String> unblockAsyncEventObs) {
            this.unblockAsyncEventObs = unblockAsyncEventObs;
            return this;
        }

        /**
         * Copies the class list into an unmodifiable snapshot so that later builder changes never
         * reach the built instance, then resolves each unset flagged setting to its default.
         */
        public RetryAction<A> build() {
            java.util.List<Class<? extends Throwable>> throwableToHandle;
            //noinspection Duplicates
            switch (this.throwableToHandle == null ? 0 : this.throwableToHandle.size()) {
                case 0:
                    throwableToHandle = java.util.Collections.emptyList();
                    break;
                case 1:
                    throwableToHandle = java.util.Collections.singletonList(this.throwableToHandle.get(0));
                    break;
                default:
                    throwableToHandle = java.util.Collections.unmodifiableList(new ArrayList<>(this.throwableToHandle));
            }
            Scheduler schedulerValue = this.schedulerValue;
            if (!schedulerSet) schedulerValue = RetryAction.defaultScheduler();
            String actionNameValue = this.actionNameValue;
            if (!actionNameSet) actionNameValue = RetryAction.defaultActionName();
            int retryCountValue = this.retryCountValue;
            if (!retryCountSet) retryCountValue = RetryAction.defaultRetryCount();
            int backoffSecValue = this.backoffSecValue;
            if (!backoffSecSet) backoffSecValue = RetryAction.defaultBackoffSec();
            boolean jitterValue = this.jitterValue;
            if (!jitterSet) jitterValue = RetryAction.defaultJitter();
            Logger loggerValue = this.loggerValue;
            if (!loggerSet) loggerValue = RetryAction.defaultLogger();
            TimerType timerTypeValue = this.timerTypeValue;
            if (!timerTypeSet) timerTypeValue = RetryAction.defaultTimerType();
            boolean loggingVerboseValue = this.loggingVerboseValue;
            if (!loggingVerboseSet) loggingVerboseValue = RetryAction.defaultLoggingVerbose();
            Runnable beforeRetryValue = this.beforeRetryValue;
            if (!beforeRetrySet) beforeRetryValue = RetryAction.defaultBeforeRetry();
            return new RetryAction<A>(schedulerValue, actionNameValue, retryCountValue, backoffSecValue, jitterValue,
                loggerValue, onRetryErrorOverride, timerTypeValue, loggingVerboseValue, retryPredicate, beforeRetryValue,
                throwableToHandle, action, unblockAsyncEventObs);
        }

        /**
         * Shows the raw builder fields, so unset settings appear as zero, false or null rather
         * than the defaults build would use.
         */
        public String toString() {
            return "RetryAction.RetryActionBuilder(scheduler$value=" + this.schedulerValue + ", actionName$value=" + this.actionNameValue + ", retryCount$value=" + this.retryCountValue + ", backoffSec$value=" + this.backoffSecValue + ", jitter$value=" + this.jitterValue + ", logger$value=" + this.loggerValue + ", onRetryErrorOverride=" + this.onRetryErrorOverride + ", timerType$value=" + this.timerTypeValue + ", loggingVerbose$value=" + this.loggingVerboseValue + ", retryPredicate=" + this.retryPredicate + ", beforeRetry$value=" + this.beforeRetryValue + ", throwableToHandle=" + this.throwableToHandle + ", action=" + this.action + ", unblockAsyncEventObs=" + this.unblockAsyncEventObs + ")";
        }
    }
}
