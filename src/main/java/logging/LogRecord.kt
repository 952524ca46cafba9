/*
 * Pairs the level a message is written at with the logger's tag, as Logger.log builds it.
 */
package logging

import logapi.Record

data class LogRecord(override val level: Int, val name: String) : Record
