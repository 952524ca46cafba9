/*
 * The code, message and optional locale of an error; Failure implements it.
 */
package json

import java.util.Locale

interface ErrorInfo {
    val code: String
    val message: String?
    val locale: Locale?
}
