/*
 * Three severities that injectors attach to each message they log.
 */
package com.fyber.fairbid.plugin.adtransparency.utils

enum class LogLevel { INFO, WARN, ERROR }
