/*
 * An item's id and optional name, with two flags that default to false.
 */
package items

data class ItemRecord(val id: Long, val name: String?, val unexpected: Boolean = false, val main: Boolean = false)
