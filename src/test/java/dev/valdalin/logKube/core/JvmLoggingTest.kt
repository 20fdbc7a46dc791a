/*
 * Tests the JVM-facing logging calls, where level methods and log build JvmLogMetadata from the
 * logger name, the current thread's name, the given source and the level. Events go through
 * LogAcceptor to CollectingWriter, which records each one in arrival order. The tests also cover
 * casting LogMetadata back with asPlatformLogMetadata and JSON round trips through the platform
 * serializer.
 */
package dev.valdalin.logKube.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertSame
import kotlin.test.assertTrue

class JvmLoggingTest {
    @Test
    fun levelCallsFillJvmMetadataFromTheLoggerAndTheCallingThread() {
        val writer = CollectingWriter<LogLevel, JvmLogMetadata<LogLevel>>()
        val logger = Logger("service", LogAcceptor(listOf(writer)))

        // The thread is named so its name can be checked in the metadata, and join waits until all
        // four events are recorded before asserting.
        thread(name = "worker-7") {
            logger.debug(source = "db") { "d" }
            logger.info(source = "db") { "i" }
            logger.warn(source = "db") { "w" }
            logger.error(source = "db") { "e" }
        }.join()

        // Expecting LogLevel.entries to match the four calls means the entries must be exactly
        // debug, info, warn and error, in that order.
        assertEquals(
            LogLevel.entries.map { JvmLogMetadata("service", "worker-7", "db", it) },
            writer.events.map { it.metadata },
        )
        assertEquals(listOf("d", "i", "w", "e"), writer.events.map { it.message })
    }

    @Test
    fun levelCallBuildsTheEventOnlyOnceSomethingAccepts() {
        // Counts runs of both the items and the message lambdas together.
        var calls = 0
        val first = CollectingWriter<LogLevel, JvmLogMetadata<LogLevel>>()
        val second = CollectingWriter<LogLevel, JvmLogMetadata<LogLevel>>()
        val throwable = RuntimeException("down")

        // A block that always returns false rejects the event, so neither lambda runs and calls
        // stays 0.
        Logger("service", LogAcceptor(listOf(first)) { false })
            .warn(items = { calls++; emptyMap() }) { calls++; "rejected" }
        assertEquals(0, calls)
        assertTrue(first.events.isEmpty())

        // Both acceptors accept, yet calls ends at 2, one per lambda: the event is built once and
        // the same object reaches both writers.
        Logger("service", LogAcceptor(listOf(first)), LogAcceptor(listOf(second)))
            .warn(throwable = throwable, items = { calls++; mapOf("k" to "v") }) { calls++; "accepted" }
        assertEquals(2, calls)
        assertSame(first.events.single(), second.events.single())
        assertEquals(mapOf("k" to "v"), first.events.single().items)
        assertEquals(throwable.stackTraceToString(), first.events.single().throwableInfo)
    }

    @Test
    fun jvmLogKeepsTheCallersOwnLevelType() {
        val writer = CollectingWriter<String, JvmLogMetadata<String>>()
        val logger = Logger("service", LogAcceptor(listOf(writer)))

        // The level here is a String, so the writer and metadata are typed by String instead of
        // LogLevel.
        logger.log(source = "cache", logLevel = "NOTICE") { "m" }

        // No thread is started, so the expected thread name is the test's own thread.
        assertEquals(
            JvmLogMetadata("service", Thread.currentThread().name, "cache", "NOTICE"),
            writer.events.single().metadata,
        )
    }

    @Test
    fun asPlatformLogMetadataGivesTheSameObjectOrThrows() {
        val metadata = JvmLogMetadata("service", "main", null, LogLevel.INFO)
        val asLogMetadata: LogMetadata<LogLevel> = metadata

        assertSame(metadata, metadata.asPlatformLogMetadata())
        assertSame(metadata, asLogMetadata.asPlatformLogMetadata())
        // TestMetadata is not a JvmLogMetadata, so the cast fails.
        assertFailsWith<ClassCastException> { TestMetadata(1).asPlatformLogMetadata() }
    }

    @Test
    fun jvmMetadataRoundTripsThroughThePlatformSerializer() {
        val metadata = JvmLogMetadata("service", "main", "db", LogLevel.WARN)
        // Encoding through the base PlatformLogMetadata serializer and decoding must give back an
        // equal JvmLogMetadata.
        val serializer = PlatformLogMetadata.serializer(serializer<LogLevel>())

        val json = Json.encodeToString(serializer, metadata)

        assertEquals(metadata, Json.decodeFromString(serializer, json))
    }
}
