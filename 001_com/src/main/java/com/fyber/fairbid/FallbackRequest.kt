/*
 * A listener registered on an exchange fallback (setListener); the fallback keeps it among its
 * state listeners, which are visited on every state change.
 */
package com.fyber.fairbid

interface FallbackRequest
