/*
 * Casts to PlatformLogMetadata and throws ClassCastException when the receiver doesn't implement
 * it.
 */
package dev.valdalin.logKube.core

public inline fun <Level> LogMetadata<out Level>.asPlatformLogMetadata(): PlatformLogMetadata<Level> = this as PlatformLogMetadata<Level>
