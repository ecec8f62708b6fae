package ru.galvarix.domain.executor;

import java.util.concurrent.Executor;

/**
 * Run {@link Runnable}s on certain thread
 */
public interface ThreadExecutor extends Executor {
}
