/*
 * Private string constants naming IronSource SDK classes in JVM binary-name form.
 */
package com.fyber.fairbid.plugin.adtransparency.mediation

private const val webController = "com.ironsource.sdk.controller.x"

/**
 * The escaped dollar gives "com.ironsource.sdk.controller.x$i", the binary name of a class nested
 * inside webController.
 */
private const val webControllerViewClient = "$webController\$i"

private const val webControllerNativeAPI = "$webController\$d"

private const val controllerMessageHandler = "com.ironsource.sdk.controller.h"
