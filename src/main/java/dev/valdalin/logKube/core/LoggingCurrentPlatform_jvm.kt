/*
 * JVM shortcut that builds JvmLogMetadata from the logger's name, the calling thread's name, an
 * optional source and the level, then hands off to the generic log. The conversion to
 * PlatformLogMetadata below just returns the receiver.
 */
package dev.valdalin.logKube.core

public inline fun <Level> JvmLogMetadata<Level>.asPlatformLogMetadata(): PlatformLogMetadata<Level> = this

@Suppress("NOTHING_TO_INLINE")
public inline fun <Level> Logger<Level, JvmLogMetadata<Level>>.log(
    source: String? = null,
    logLevel: Level,
    throwable: Throwable? = null,
    noinline items: () -> Map<String, String> = { emptyMap() },
    noinline message: () -> String
) {
    // The logger's name and the calling thread's name are read when log is called.
    log(
        metadata = JvmLogMetadata(
            loggerName = name,
            loggerThreadName = Thread.currentThread().name,
            source = source,
            level = logLevel
        ),
        throwable = throwable,
        items = items,
        message = message
    )
}
