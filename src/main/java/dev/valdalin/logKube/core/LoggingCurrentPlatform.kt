/*
 * Provides four logging calls on a Logger that differ only in the LogLevel written into the
 * metadata. Each call builds a JvmLogMetadata from the logger name, the caller's thread name and
 * the optional source, then asks the logger's acceptors in order whether they accept it. The first
 * acceptance builds one LogEvent and hands it to that acceptor's writers. The same iterator then
 * carries on through the remaining acceptors, so each acceptor is asked exactly once. If no
 * acceptor accepts, or there are none, the message and items lambdas never run and the throwable
 * is never formatted.
 */
package dev.valdalin.logKube.core

public inline fun Logger<LogLevel, JvmLogMetadata<LogLevel>>.debug(
    source: String? = null,
    throwable: Throwable? = null,
    items: () -> Map<String, String> = { emptyMap() },
    message: () -> String,
) {
    // The metadata is built before any check because acceptLog needs it. The thread name is that
    // of whichever thread makes the logging call.
    val metadata = JvmLogMetadata(
        loggerName = this.name,
        loggerThreadName = Thread.currentThread().name,
        source = source,
        level = LogLevel.DEBUG,
    )

    // One explicit iterator is kept so the inner loop below resumes from it instead of starting
    // over, and acceptors before the first accepting one are not asked again.
    val logAcceptorsIterator = logAcceptors.iterator()
    while (logAcceptorsIterator.hasNext()) {
        val logAcceptor = logAcceptorsIterator.next()
        if (logAcceptor.acceptLog(metadata)) {
            // message() and items() run here at most once per call, and throwableInfo stays null
            // when no throwable is given. Example: with acceptors A (rejects), B (accepts), C
            // (rejects) and D (accepts), A is asked, B triggers this build and its writers log, C
            // is asked and skipped, D's writers get the same event, and message() has run once.
            val logEvent = LogEvent(
                metadata = metadata,
                message = message(),
                throwableInfo = throwable?.stackTraceToString(),
                items = items(),
            )
            // Writers run in list order. An exception from a writer propagates out of the call, so
            // later writers and acceptors are not reached.
            for (logWriter in logAcceptor.logWriters)
                logWriter.log(logEvent)
            // The event is built once and shared by every remaining acceptor that accepts it.
            for (nextLogAcceptor in logAcceptorsIterator)
                // A rejection here skips only this acceptor; later acceptors are still asked.
                if (nextLogAcceptor.acceptLog(metadata))
                    for (logWriter in nextLogAcceptor.logWriters)
                        logWriter.log(logEvent)
            // The break is not needed, as the inner loop has already drained the iterator, and
            // leaving it out would only add one more hasNext() call.
            break
        }
    }
}

/**
 * Same flow as debug, with LogLevel.INFO.
 */
public inline fun Logger<LogLevel, JvmLogMetadata<LogLevel>>.info(
    source: String? = null,
    throwable: Throwable? = null,
    items: () -> Map<String, String> = { emptyMap() },
    message: () -> String,
) {
    val metadata = JvmLogMetadata(
        loggerName = this.name,
        loggerThreadName = Thread.currentThread().name,
        source = source,
        level = LogLevel.INFO,
    )

    val logAcceptorsIterator = logAcceptors.iterator()
    while (logAcceptorsIterator.hasNext()) {
        val logAcceptor = logAcceptorsIterator.next()
        if (logAcceptor.acceptLog(metadata)) {
            // Built only after an acceptor accepts, so a call that every acceptor rejects costs
            // only the metadata and the acceptLog checks.
            val logEvent = LogEvent(
                metadata = metadata,
                message = message(),
                throwableInfo = throwable?.stackTraceToString(),
                items = items(),
            )
            for (logWriter in logAcceptor.logWriters)
                logWriter.log(logEvent)
            // The event is built once and shared by every remaining acceptor that accepts it.
            for (nextLogAcceptor in logAcceptorsIterator)
                if (nextLogAcceptor.acceptLog(metadata))
                    for (logWriter in nextLogAcceptor.logWriters)
                        logWriter.log(logEvent)
            break
        }
    }
}

/**
 * Same flow as debug, with LogLevel.WARN.
 */
public inline fun Logger<LogLevel, JvmLogMetadata<LogLevel>>.warn(
    source: String? = null,
    throwable: Throwable? = null,
    items: () -> Map<String, String> = { emptyMap() },
    message: () -> String,
) {
    val metadata = JvmLogMetadata(
        loggerName = this.name,
        loggerThreadName = Thread.currentThread().name,
        source = source,
        level = LogLevel.WARN,
    )

    val logAcceptorsIterator = logAcceptors.iterator()
    while (logAcceptorsIterator.hasNext()) {
        val logAcceptor = logAcceptorsIterator.next()
        if (logAcceptor.acceptLog(metadata)) {
            val logEvent = LogEvent(
                metadata = metadata,
                message = message(),
                throwableInfo = throwable?.stackTraceToString(),
                items = items(),
            )
            for (logWriter in logAcceptor.logWriters)
                logWriter.log(logEvent)
            // The event is built once and shared by every remaining acceptor that accepts it.
            for (nextLogAcceptor in logAcceptorsIterator)
                if (nextLogAcceptor.acceptLog(metadata))
                    for (logWriter in nextLogAcceptor.logWriters)
                        logWriter.log(logEvent)
            break
        }
    }
}

/**
 * Same flow as debug, with LogLevel.ERROR.
 */
public inline fun Logger<LogLevel, JvmLogMetadata<LogLevel>>.error(
    source: String? = null,
    throwable: Throwable? = null,
    items: () -> Map<String, String> = { emptyMap() },
    message: () -> String,
) {
    val metadata = JvmLogMetadata(
        loggerName = this.name,
        loggerThreadName = Thread.currentThread().name,
        source = source,
        level = LogLevel.ERROR,
    )

    // The acceptors' iteration order also sets the order in which their writers receive the event.
    val logAcceptorsIterator = logAcceptors.iterator()
    while (logAcceptorsIterator.hasNext()) {
        val logAcceptor = logAcceptorsIterator.next()
        if (logAcceptor.acceptLog(metadata)) {
            val logEvent = LogEvent(
                metadata = metadata,
                message = message(),
                throwableInfo = throwable?.stackTraceToString(),
                items = items(),
            )
            for (logWriter in logAcceptor.logWriters)
                logWriter.log(logEvent)
            // The event is built once and shared by every remaining acceptor that accepts it.
            for (nextLogAcceptor in logAcceptorsIterator)
                if (nextLogAcceptor.acceptLog(metadata))
                    for (logWriter in nextLogAcceptor.logWriters)
                        logWriter.log(logEvent)
            break
        }
    }
}
