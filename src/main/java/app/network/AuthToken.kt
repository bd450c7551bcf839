/*
 * Wraps a single token string without checking its content.
 */
package app.network

internal class AuthToken(val token: String)
