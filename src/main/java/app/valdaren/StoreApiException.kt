/*
 * Exception that carries an error code, title, message and status code.
 */
package app.valdaren

class StoreApiException(
    val code: String,
    val title: String,
    override val message: String,
    val statusCode: Int,
) : Exception(message)
