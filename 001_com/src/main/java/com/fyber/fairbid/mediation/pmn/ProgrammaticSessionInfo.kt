package com.fyber.fairbid.mediation.pmn

/**
 * Holds info for a single PMN network for one app session.
 * The session id is nullable.
 */
data class ProgrammaticSessionInfo(
    val programmaticName: String,
    val appId: String,
    val sessionId: String?,
)
