/*
 * The names the 3.68.1 code gives the pause signal types: one signal class that follows the
 * activity lifecycle (ActivityPauseSignal) and one listener interface.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.PauseSignal

typealias PauseSignal2 = ActivityPauseSignal
typealias BasePauseSignal = PauseSignal
typealias PauseListener = PauseSignal.PauseListener
typealias PauseListener2 = PauseSignal.PauseListener

/**
 * Pauses once no activity has been resumed for a second: the app went to the background.
 */
class BackgroundSignal : ActivityPauseSignal(1000, "Background signal")

/**
 * The name the session components give the background signal.
 */
typealias AutoRequestPauseSignal = BackgroundSignal
