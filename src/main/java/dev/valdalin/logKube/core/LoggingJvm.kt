/*
 * Serializable JVM metadata: logger name, thread name, optional source and the generic level.
 */
package dev.valdalin.logKube.core

import kotlinx.serialization.Serializable

@Serializable
public data class JvmLogMetadata<Level>(
    public val loggerName: String,
    public val loggerThreadName: String,
    public val source: String?,
    override val level: Level,
): PlatformLogMetadata<Level>
