/*
 * Routes each log call through a logger's acceptors to their writers. A Logger holds a name and an
 * ordered list of acceptors. log asks the acceptors, in order, whether to take the metadata, and
 * every acceptor that agrees passes one shared LogEvent to each of its writers in list order. The
 * message, the items and the stack-trace text are produced only if at least one acceptor agrees.
 */
package dev.valdalin.logKube.core

/**
 * The acceptors are copied into a list in the order they are passed.
 */
public fun <Level, Metadata: LogMetadata<out Level>> Logger(
    name: String,
    vararg logAcceptors: LogAcceptor<Level, Metadata>,
): Logger<Level, Metadata> = Logger(name = name, logAcceptors = logAcceptors.toList())

public inline fun <Level, Metadata: LogMetadata<out Level>> Logger<Level, Metadata>.log(
    metadata: Metadata,
    throwable: Throwable? = null,
    items: () -> Map<String, String> = { emptyMap() },
    message: () -> String
) {
    val iterator = logAcceptors.iterator()
    if (!iterator.hasNext()) return
    // The event is built only once the first acceptor accepts the metadata.
    var lastLogAcceptor = iterator.next()
    // If every acceptor rejects the metadata, the message and items lambdas are never called and
    // no stack-trace text is built.
    while (!lastLogAcceptor.acceptLog(metadata)) {
        if (!iterator.hasNext()) return
        lastLogAcceptor = iterator.next()
    }
    val logEvent = LogEvent(metadata = metadata, message = message(), throwableInfo = throwable?.stackTraceToString(), items = items())
    lastLogAcceptor.logWriters.forEach { it.log(logEvent) }
    // This reuses the same iterator, so each acceptor's acceptLog runs once. For example, with A
    // rejecting and B and C accepting, A, B and C are each asked once, and B's writers and then
    // C's writers get the same event.
    for (logAcceptor in iterator) {
        if (logAcceptor.acceptLog(metadata)) logAcceptor.logWriters.forEach { it.log(logEvent) }
    }
}

/**
 * By default every metadata value is accepted, and the given writer list is kept as is.
 */
public inline fun <Level, Metadata: LogMetadata<out Level>> LogAcceptor(
    logWriters: List<LogWriter<Level, Metadata>>,
    noinline acceptLogBlock: (Metadata) -> Boolean = { true }
) : LogAcceptor<Level, Metadata> = object : LogAcceptor<Level, Metadata> {
    override val logWriters: List<LogWriter<Level, Metadata>> = logWriters
    override fun acceptLog(logMetadata: Metadata): Boolean = acceptLogBlock(logMetadata)
}

public inline fun <Level, Metadata: LogMetadata<out Level>> LogAcceptor(
    logWriters: Array<LogWriter<Level, Metadata>>,
    noinline acceptLogBlock: (Metadata) -> Boolean = { true }
) : LogAcceptor<Level, Metadata> = object : LogAcceptor<Level, Metadata> {
    // The array is copied into a list here, so later changes to the array do not reach this
    // acceptor.
    override val logWriters: List<LogWriter<Level, Metadata>> = logWriters.toList()
    override fun acceptLog(logMetadata: Metadata): Boolean = acceptLogBlock(logMetadata)
}

public interface LogMetadata<out Level> {
    public val level: Level
}

public enum class LogLevel {
    DEBUG,
    INFO,
    WARN,
    ERROR,
}

/**
 * Built once per call and shared by every writer that gets it; [throwableInfo] is the throwable's
 * stack-trace text.
 */
public class LogEvent<Level, Metadata: LogMetadata<out Level>>(
    public val metadata: Metadata,
    public val message: String,
    public val throwableInfo: String?,
    public val items: Map<String, String>,
)

public class Logger<Level, Metadata: LogMetadata<out Level>>(
    public val name: String,
    public val logAcceptors: List<LogAcceptor<Level, Metadata>>,
)

public interface LogAcceptor<Level, Metadata: LogMetadata<out Level>> {
    public val logWriters: List<LogWriter<Level, Metadata>>
    public fun acceptLog(logMetadata: Metadata): Boolean
}

/**
 * Implemented by the library's caller and handed in through a [LogAcceptor].
 */
public interface LogWriter<Level, Metadata: LogMetadata<out Level>> {
    public fun log(logEvent: LogEvent<Level, Metadata>)
}
