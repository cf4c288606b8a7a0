/*
 * Unchecked exception thrown when payload data is missing or of the wrong class.
 */
package xy.ixbero.android.message.model

class PayloadException(message: String, throwable: Throwable?) : RuntimeException(message, throwable)
