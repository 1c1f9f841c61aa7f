/*
 * A source of configuration values read by key.
 */
package com.fyber.fairbid

interface KeyValueSource
