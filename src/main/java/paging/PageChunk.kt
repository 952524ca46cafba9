/*
 * Describes one chunk's position; start 0 and end 10 cover ten items.
 */
package paging

/** A chunk of a paged list of T: items [start] to [end] (exclusive); [capped] when more exist. */
interface PageChunk<T> {
    val chunk: Int
    val start: Int
    val end: Int
    val last: Boolean
    val capped: Boolean
}
