/*
 * A process-wide mutable base URL that stays empty until something assigns it.
 */
package app.security

object ApiConfig {
    var baseUrl: String = ""
}
