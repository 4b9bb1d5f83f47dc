/*
 * Exception subclass that carries only a message, with no cause.
 */
package br.com.dormetor.quioco

class PixException(message: String) : Exception(message)
