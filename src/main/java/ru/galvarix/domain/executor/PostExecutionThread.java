package ru.galvarix.domain.executor;

import rx.Scheduler;

/**
 * Perform actions on posting thread
 */
public interface PostExecutionThread {
	/**
	 * Scheduler on which use case results are delivered to subscribers, as opposed to the
	 * ThreadExecutor that runs the work.
	 */
	Scheduler getScheduler();
}
