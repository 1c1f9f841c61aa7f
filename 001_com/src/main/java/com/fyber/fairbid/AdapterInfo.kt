/*
 * One entry of the "adapters" list of an analytics event: what an adapter supports and how it is
 * set up. Each is a map of its fields (those without a value are left out), so it goes into the
 * event's JSON as an object. AdapterInfoWithStartState also tells whether the adapter has started.
 */
package com.fyber.fairbid

class AdapterInfo(
    adTypes: List<String>,
    programmaticAdTypes: List<String>?,
    activitiesOk: Boolean,
    onBoard: Boolean,
    configured: Boolean,
    credentialsOk: Boolean,
    name: String,
    permissionsOk: Boolean,
    cleartextPermitted: Boolean,
    version: String,
    metadata: List<String>,
    screenshots: List<String>,
    minimumVersion: String,
    belowMinimumVersion: Boolean?,
    eagerInit: Boolean?
) : Map<String, Any?> by (linkedMapOf(
    "name" to name,
    "version" to version,
    "ad_types" to adTypes,
    "programmatic_ad_types" to programmaticAdTypes,
    "on_board" to onBoard,
    "configured" to configured,
    "credentials_ok" to credentialsOk,
    "permissions_ok" to permissionsOk,
    "activities_ok" to activitiesOk,
    "cleartext_permitted" to cleartextPermitted,
    "metadata" to metadata,
    "screenshots" to screenshots,
    "min_version" to minimumVersion,
    "below_min_version" to belowMinimumVersion,
    "eager_init" to eagerInit
).filterValues { it != null })

class AdapterInfoWithStartState(
    adTypes: List<String>,
    programmaticAdTypes: List<String>?,
    activitiesOk: Boolean,
    onBoard: Boolean,
    configured: Boolean,
    credentialsOk: Boolean,
    name: String,
    permissionsOk: Boolean,
    cleartextPermitted: Boolean,
    version: String,
    started: Boolean,
    metadata: List<String>,
    screenshots: List<String>,
    minimumVersion: String,
    belowMinimumVersion: Boolean?,
    eagerInit: Boolean?
) : Map<String, Any?> by (AdapterInfo(
    adTypes, programmaticAdTypes, activitiesOk, onBoard, configured, credentialsOk, name,
    permissionsOk, cleartextPermitted, version, metadata, screenshots, minimumVersion,
    belowMinimumVersion, eagerInit
) + ("started" to started))
