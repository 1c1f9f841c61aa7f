/*
 * Fully qualified names of the Vungle web client and advertisement model classes, private to this
 * file.
 */
package com.fyber.fairbid.plugin.adtransparency.mediation

private const val vungleWebClient = "com.vungle.warren.ui.view.VungleWebClient"

private const val vungleAdvertisement = "com.vungle.warren.model.Advertisement"
