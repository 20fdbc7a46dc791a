/*
 * Tests the shared Logger behaviour using Int levels. TestMetadata carries only a level, and
 * CollectingWriter keeps each event it gets, in order. The counters messageCalls and itemsCalls
 * record how often the lazy message and items lambdas run. Together these show whether an event
 * was built, how many times, and which acceptor's writers received it.
 */
package dev.valdalin.logKube.core

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame
import kotlin.test.assertTrue

/**
 * Minimal metadata holding only an Int level, so acceptor blocks can filter on it.
 */
internal data class TestMetadata(override val level: Int): LogMetadata<Int>

/**
 * Stores every event it receives in events, in arrival order, so tests can count events or compare
 * event identity.
 */
internal class CollectingWriter<Level, Metadata: LogMetadata<out Level>>: LogWriter<Level, Metadata> {
    val events = mutableListOf<LogEvent<Level, Metadata>>()
    override fun log(logEvent: LogEvent<Level, Metadata>) {
        events += logEvent
    }
}

class LoggingTest {
    /**
     * Each counter starts at 0 for this instance; the zero checks in
     * noAcceptorOrOnlyRejectingOnesRunNeitherLambda depend on that.
     */
    private var messageCalls = 0
    private var itemsCalls = 0
    /**
     * Uses a pre-increment, so the first call returns "message 1" and leaves the counter at 1.
     */
    private fun message(): String = "message ${++messageCalls}"
    private fun items(): Map<String, String> = mapOf("call" to "${++itemsCalls}")

    @Test
    fun loggerFromVarargAcceptorsGivesOneEventToTheWritersOfEach() {
        val first = CollectingWriter<Int, TestMetadata>()
        val second = CollectingWriter<Int, TestMetadata>()
        val logger = Logger("app", LogAcceptor(listOf(first)), LogAcceptor(listOf(second)))

        // Function references stand in for the lambdas so that each of their runs is counted.
        logger.log(TestMetadata(1), items = ::items, message = ::message)

        assertEquals(1, messageCalls)
        assertEquals(1, itemsCalls)
        // One shared event object, with each lambda run only once, means the event was built a
        // single time for both acceptors.
        assertSame(first.events.single(), second.events.single())
    }

    @Test
    fun genericLogHandsTheCallersMetadataMessageItemsAndStackTrace() {
        val writer = CollectingWriter<Int, TestMetadata>()
        // Exercises the constructor that takes a list of acceptors instead of varargs.
        val logger = Logger("app", listOf(LogAcceptor(listOf(writer))))
        val metadata = TestMetadata(2)
        val throwable = IllegalStateException("boom")

        logger.log(metadata, throwable, items = { mapOf("user" to "ada") }) { "saved" }

        val event = writer.events.single()
        assertSame(metadata, event.metadata)
        assertEquals("saved", event.message)
        assertEquals(mapOf("user" to "ada"), event.items)
        assertEquals(throwable.stackTraceToString(), event.throwableInfo)
    }

    @Test
    fun acceptorBlockDecidesWhatItsWritersGetAndNoBlockAcceptsAll() {
        val fromList = CollectingWriter<Int, TestMetadata>()
        val fromArray = CollectingWriter<Int, TestMetadata>()
        val withoutBlock = CollectingWriter<Int, TestMetadata>()
        val logger = Logger(
            "app",
            LogAcceptor(listOf(fromList)) { it.level >= 2 },
            LogAcceptor(arrayOf<LogWriter<Int, TestMetadata>>(fromArray)) { it.level < 2 },
            LogAcceptor(listOf(withoutBlock)),
        )

        logger.log(TestMetadata(1)) { "low" }
        logger.log(TestMetadata(3)) { "high" }

        assertEquals(listOf("high"), fromList.events.map { it.message })
        assertEquals(listOf("low"), fromArray.events.map { it.message })
        assertEquals(listOf("low", "high"), withoutBlock.events.map { it.message })
    }

    @Test
    fun acceptorsAreAskedInOrderAndARejectersWritersGetNothing() {
        val asked = mutableListOf<String>()
        val writers = List(4) { CollectingWriter<Int, TestMetadata>() }
        val logger = Logger(
            "app",
            listOf("a" to false, "b" to true, "c" to false, "d" to true).mapIndexed { index, (name, accepts) ->
                LogAcceptor(listOf(writers[index])) { asked += name; accepts }
            },
        )

        logger.log(TestMetadata(1)) { "message" }

        assertEquals(listOf("a", "b", "c", "d"), asked)
        // The writers of the rejecting acceptors "a" and "c" receive nothing.
        assertEquals(listOf(0, 1, 0, 1), writers.map { it.events.size })
    }

    @Test
    fun noAcceptorOrOnlyRejectingOnesRunNeitherLambda() {
        val writer = CollectingWriter<Int, TestMetadata>()
        // With no acceptors there is nothing to infer the type arguments from, so they are given
        // explicitly.
        Logger<Int, TestMetadata>("app").log(TestMetadata(1), items = ::items, message = ::message)
        // The same writer sits under two rejecting acceptors, so it stays empty only if both
        // reject.
        Logger("app", LogAcceptor(listOf(writer)) { false }, LogAcceptor(listOf(writer)) { false })
            .log(TestMetadata(1), items = ::items, message = ::message)

        assertEquals(0, messageCalls)
        assertEquals(0, itemsCalls)
        assertTrue(writer.events.isEmpty())
    }

    @Test
    fun arrayAcceptorCopiesTheArray() {
        val kept = CollectingWriter<Int, TestMetadata>()
        val putInLater = CollectingWriter<Int, TestMetadata>()
        val writers = arrayOf<LogWriter<Int, TestMetadata>>(kept)
        val logger = Logger("app", LogAcceptor(writers))
        // Replacing the array slot after the logger is built does not change its writers, which
        // shows LogAcceptor copied the array.
        writers[0] = putInLater

        logger.log(TestMetadata(1)) { "message" }

        assertEquals(1, kept.events.size)
        assertTrue(putInLater.events.isEmpty())
    }
}
