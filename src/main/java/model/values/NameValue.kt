/*
 * A name paired with a value, either of which may be null.
 */
package model.values

data class NameValue(val name: String?, val value: String?)
