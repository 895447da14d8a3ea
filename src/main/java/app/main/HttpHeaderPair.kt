/*
 * Holds one HTTP header as a name with a value that may be null.
 */
package app.main

class HttpHeaderPair(val name: String, val value: String?)
