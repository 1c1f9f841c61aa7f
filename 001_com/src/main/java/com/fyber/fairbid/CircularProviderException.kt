/*
 * Thrown when a configuration section would be given a default-value provider whose own chain of
 * providers already leads back to it.
 */
package com.fyber.fairbid

class CircularProviderException : Exception("The default value provider would form a cycle")
