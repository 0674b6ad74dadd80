/*
 * Exception carrying an integer status and a string code besides its message.
 */
package iq.ailati.app.data

class ApiException(val status: Int, val code: String, override val message: String) : Exception(message)
