/*
 * Sealed serializable root, so implementations such as JvmLogMetadata can be serialized
 * polymorphically.
 */
package dev.valdalin.logKube.core

import kotlinx.serialization.Serializable

@Serializable
public sealed interface PlatformLogMetadata<out Level>: LogMetadata<Level>
