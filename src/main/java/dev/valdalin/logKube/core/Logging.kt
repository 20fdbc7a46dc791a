package dev.valdalin.logKube.core

public fun <Level, Metadata: LogMetadata<out Level>> Logger(
    name: @ParameterName(name = "name") String,
    vararg logAcceptors: @ParameterName(name = "logAcceptors") LogAcceptor<Level, Metadata>,
): Logger<Level, Metadata> = Logger(name = name, logAcceptors = logAcceptors.toList())

/**
 * Acceptors are asked in list order, and a rejecting acceptor's writers are skipped. The message
 * and items lambdas run at most once, only after some acceptor accepts, so a fully rejected event
 * costs no string building.
 */
public inline fun <Level, Metadata: LogMetadata<out Level>> Logger<Level, Metadata>.log(
    metadata: @ParameterName(name = "metadata") Metadata,
    throwable: @ParameterName(name = "throwable") Throwable? = null,
    items: @ParameterName(name = "items") () -> Map<String, String> = { emptyMap() },
    message: @ParameterName(name = "message") () -> String
) {
    val iterator = logAcceptors.iterator()
    // With no acceptors, nothing is evaluated.
    if (!iterator.hasNext()) return
    // The event is built only once the first acceptor accepts the metadata.
    var lastLogAcceptor = iterator.next()
    while (!lastLogAcceptor.acceptLog(metadata)) {
        if (!iterator.hasNext()) return
        lastLogAcceptor = iterator.next()
    }
    // The throwable is turned into its stack-trace text once, and that same event object goes to
    // every writer of every accepting acceptor.
    val logEvent = LogEvent(metadata = metadata, message = message(), throwable = throwable?.stackTraceToString(), items = items())
    lastLogAcceptor.logWriters.forEach { it.log(logEvent) }
    // Continues from the acceptor after the first match, so each acceptor is checked exactly once.
    for (logAcceptor in iterator) {
        if (logAcceptor.acceptLog(metadata)) logAcceptor.logWriters.forEach { it.log(logEvent) }
    }
}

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
    // Copied to a list here, so later writes to the array do not change the writers.
    override val logWriters: List<LogWriter<Level, Metadata>> = logWriters.toList()
    override fun acceptLog(logMetadata: Metadata): Boolean = acceptLogBlock(logMetadata)
}
