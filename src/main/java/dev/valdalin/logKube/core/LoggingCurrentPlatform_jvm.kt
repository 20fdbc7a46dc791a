package dev.valdalin.logKube.core

/**
 * Unchecked cast; it holds because JvmLogMetadata is used here as this platform's
 * PlatformLogMetadata.
 */
public actual inline fun <Level> JvmLogMetadata<Level>.asPlatformLogMetadata(): PlatformLogMetadata<Level> = this as PlatformLogMetadata<Level>

@Suppress("NOTHING_TO_INLINE")
public inline fun <Level> Logger<Level, JvmLogMetadata<Level>>.log(
    source: @ParameterName(name = "source") String? = null,
    logLevel: @ParameterName(name = "logLevel") Level,
    throwable: @ParameterName(name = "throwable") Throwable? = null,
    noinline items: @ParameterName(name = "items") () -> Map<String, String> = { mapOf<String, String>() },
    noinline message: @ParameterName(name = "message") () -> String
) {
    // The location is the logger's name, and the thread is the calling thread, read when log is
    // called.
    log(
        metadata = JvmLogMetadata(
            location = name,
            threadName = Thread.currentThread().name,
            source = source,
            logLevel = logLevel
        ),
        throwable = throwable,
        items = items,
        message = message
    )
}
