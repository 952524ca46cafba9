/*
 * Wraps a received list together with its chunk's position in the whole, and extracts that
 * position from an untyped result.
 */
package io.renbeza.client

import paging.PageChunk

/**
 * A list that came in chunks; [chunk] tells which part of the whole it holds.
 */
class ChunkedList<T>(items: List<T>, val chunk: Chunk) : List<T> by items {

    /**
     * Items [start] to [end] (exclusive) of the whole; [capped] when more exist than were sent.
     */
    data class Chunk(override val chunk: Int, override val start: Int, override val end: Int, override val last: Boolean,
                     override val capped: Boolean) : PageChunk<Any?>

    /**
     * Interface delegation does not forward toString, so this prints the elements rather than the
     * object.
     */
    override fun toString() = toList().toString()
}

/** The Chunk of a result list, or null. */
fun chunk(list: Any?): ChunkedList.Chunk? = (list as? ChunkedList<*>)?.chunk
