/*
 * Runs an action and, when it fails with an error that passes the retry predicate and matches one
 * of the listed throwable classes, runs it again up to retryCount more times, waiting a computed
 * delay between attempts. An instance is configured through its builder or setters.
 * doWithRetryAsync first fills defaults in checkArguments, then builds an RxJava pipeline whose
 * retryWhen stage filters each error, numbers it, runs beforeRetry, logs it and schedules a timer
 * on the scheduler. doWithRetryBlocking simply waits on that Single.
 */
package org.talend.ipaas.rt.common.retry;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;

import lombok.Builder;
import lombok.Setter;
import lombok.Singular;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.ipaas.rt.common.tuple.Tuple;

/**
 * Retries a given action when it fails.
 * - the action can be run asynchronously or blocking
 * - retry delay can be constant, progressive or exponential, with optional jitter
 * - you can define __when__ you want to retry by giving predicates that should be satisfied
 * - you can override default logged message on each retry
 * - you can execute code before retry
 */
@Setter
@Builder
public class RetryAction<A> {

	private static final Logger LOGGER = LoggerFactory.getLogger(RetryAction.class);

	/**
	 * Shared by every instance to draw the jitter fraction.
	 */
	private static final Random RANDOM = new Random();

	@Builder.Default
	private Scheduler scheduler = Schedulers.computation();

	@Builder.Default
	private String actionName = "Action to retry";

	/**
	 * Number of retries after the first attempt; with 2, the action may run up to three times.
	 */
	@Builder.Default
	private int retryCount = 1;

	/**
	 * Base delay in seconds, fed to the timer function chosen by timerType.
	 */
	@Builder.Default
	private int backoffSec = 1;

	@Builder.Default
	private boolean jitter = true;

	@Builder.Default
	private Logger logger = LOGGER;

	private Consumer<? super Throwable> onRetryErrorOverride;

	@Builder.Default
	private TimerType timerType = TimerType.LINEAR;

	@Builder.Default
	private boolean loggingVerbose = true;

	private Predicate<Throwable> retryPredicate;

	@Builder.Default
	private Runnable beforeRetry = () -> { /* noop */ };

	@Singular("throwable")
	private List<Class<? extends Throwable>> throwableToHandle;

	private Action<A> action;

	/**
	 * Only its first value matters: the action result is emitted once this has also emitted, and
	 * checkArguments supplies a one-value default.
	 */
	private Observable<String> unblockAsyncEventObs;

	/**
	 * Executes the action with retries and blocks waiting for the result.
	 *
	 */
	public A doWithRetryBlocking() {
		// Blocks the calling thread until the Single succeeds or signals the final error, which
		// blockingGet then rethrows.
		return doWithRetryAsync().blockingGet();
	}

	/**
	 * Executes the action, delaying each retry on the scheduler.
	 *
	 */
	public Single<A> doWithRetryAsync() {

		// Must run first: it rejects a missing action or missing retry conditions and writes the
		// default predicate and unblock event into the fields, so later calls reuse them.
		checkArguments();

		if (loggingVerbose) {
			logger.info("Try to do action '{}' {} times if error occurs during execution.", actionName, retryCount);
		}

		Function<Integer, Integer> backoffFunc = getTimerFunc(backoffSec, timerType);
		Function<Integer, Long> addJitter = delay -> {
			long delayMillis = delay * 1000L;
			// Equal jitter keeps half the delay and adds a random share of the other half, so 4000
			// ms becomes somewhere from 2000 up to just under 4000 ms.
			if (jitter) return (delayMillis / 2) + ((long)(RANDOM.nextDouble() * delayMillis) / 2);
			return delayMillis;
		};
		// Maps an attempt number to seconds, then to milliseconds with optional jitter.
		Function<Integer, Long> backoffEqualJitterFun = addJitter.compose(backoffFunc);

		Consumer<? super Throwable> onRetryErrorOverrideFun = onRetryErrorOverride != null ? onRetryErrorOverride :
				err -> logger.warn(String.format("Execution error for action '%s': %s", actionName, err.getMessage()), err);

		// Each resubscription by retryWhen runs doAction again and resubscribes to the unblock
		// event; combineLatest emits the result only after both sources have emitted.
		Observable<A> obs =
				Observable
						.combineLatest(
								Observable.just(action).map(Action::doAction),
								unblockAsyncEventObs.take(1),
								(actionResult, asyncEvt) -> actionResult)
						.doOnComplete(() -> {
							if (loggingVerbose) LOGGER.info("Action '{}' executed with success.", actionName);
						})
						.retryWhen(attempts -> attempts
								.flatMap(err -> {
									// an empty throwable list leaves the decision to the retry predicate alone
									if (retryPredicate
											.and(e -> throwableToHandle.isEmpty()
													|| throwableToHandle.stream().anyMatch(c -> c.isAssignableFrom(e.getClass())))
											.test(err)) return Observable.just(err);
									else return Observable.error(err);
								})
								.zipWith(Observable.range(1, retryCount + 1), Tuple::tuple)
								.doOnNext(val -> beforeRetry.run())
								.flatMap(t -> {
									// Attempt numbers run from 1 to retryCount + 1; with
									// retryCount 3, errors 1 to 3 are retried and the fourth is
									// logged at error level and propagated, which ends the
									// retries.
									boolean retry = (int) t.getB() < retryCount + 1;
									if (retry) onRetryErrorOverrideFun.accept(t.getA());
									else logger.error(String.format("Execution error for action '%s': %s", actionName, t.getA().getMessage()), t.getA());
									return retry ? Observable.just(t.getB()) : Observable.error(t.getA());
								})
								.flatMap(retry -> Observable.just(retry)
										.map(backoffEqualJitterFun::apply)
										.doOnNext(logRetry(retryCount, retry)))
								.flatMap(delay -> Observable.timer(delay, TimeUnit.MILLISECONDS, scheduler)));

		// Single.fromObservable expects exactly one value; if the unblock observable completes
		// without emitting, the Single fails instead of succeeding.
		return Single.fromObservable(obs);

	}

	private void checkArguments() {
		if (action == null) throw new IllegalArgumentException("The action to proceed is not set");
		// At least one retry condition is required, either throwable classes or a predicate.
		if (throwableToHandle.isEmpty() && retryPredicate == null)
			throw new IllegalArgumentException("No retry predicates are set");
		if (retryPredicate == null) retryPredicate = err -> true;
		if (unblockAsyncEventObs == null) unblockAsyncEventObs = Observable.just("unblocked asynchronous evt");
	}

	/**
	 * The attempt number is captured per retry, while the delay arrives from the stream.
	 */
	private Consumer<Long> logRetry(int count, int retry) {
		return delay -> // Retry X/Y in Z millis for action ABC
				logger.warn("Retry {}/{} in {} millis for action {}", retry, count, delay, actionName);
	}

	private Function<Integer, Integer> getTimerFunc(int delaySec, TimerType timerType) {
		switch (timerType) {
		case PROGRESSIVE: return count -> delaySec * count;
		// With backoffSec 2, attempt 3 waits 8 seconds before jitter; a base of 1 always gives 1
		// second.
		case EXPONENTIAL: return count -> (int) Math.pow(delaySec, count);
		default: return count -> delaySec;
		}
	}

	/**
	 * Hand-written part of the Lombok builder; Lombok generates the remaining builder methods and
	 * build for the fields declared here and for the defaulted fields.
	 */
	public static class RetryActionBuilder<A> {
		private Predicate<Throwable> retryPredicate;
		private Consumer<? super Throwable> onRetryErrorOverride;
		private ArrayList<Class<? extends Throwable>> throwableToHandle;
		private Action<A> action;
		private Observable<String> unblockAsyncEventObs;

		public RetryActionBuilder<A> onRetryErrorOverride(Consumer<? super Throwable> onRetryErrorOverride) {
			this.onRetryErrorOverride = onRetryErrorOverride;
			return this;
		}

		public RetryActionBuilder<A> retryPredicate(Predicate<Throwable> retryPredicate) {
			this.retryPredicate = retryPredicate;
			return this;
		}

		/**
		 * Creates the list lazily so repeated calls accumulate classes; duplicates are kept.
		 */
		public RetryActionBuilder<A> throwable(Class<? extends Throwable> throwable) {
			if (this.throwableToHandle == null) {
				this.throwableToHandle = new ArrayList<>();
			}
			this.throwableToHandle.add(throwable);
			return this;
		}

		/**
		 * Rejects a null collection and appends to any classes already added through throwable.
		 */
		public RetryActionBuilder<A> throwableToHandle(Collection<? extends Class<? extends Throwable>> throwableToHandle) {
			if (throwableToHandle == null) {
				throw new NullPointerException("throwableToHandle cannot be null");
			}
			if (this.throwableToHandle == null) {
				this.throwableToHandle = new ArrayList<>();
			}

			this.throwableToHandle.addAll(throwableToHandle);
			return this;
		}


		public RetryActionBuilder<A> clearThrowableToHandle() {
			if (this.throwableToHandle != null) {
				this.throwableToHandle.clear();
			}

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
	}

}
