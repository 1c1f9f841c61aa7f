/*
 * The type under which the mediation manager is handed to the display side; DisplayManager2 holds
 * it and reaches MediationManager through it.
 */
package com.fyber.fairbid

interface MediationProvider
