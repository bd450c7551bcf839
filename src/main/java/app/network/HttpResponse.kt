/*
 * Holds a request's success flag, HTTP status code and body text.
 */
package app.network

internal class HttpResponse(val isSuccess: Boolean, val statusCode: Int, val responseBody: String)
