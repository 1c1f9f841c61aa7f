/*
 * How the Test Suite groups a network instance: traditional waterfall, programmatic, the
 * marketplace, or non-traditional.
 */
package com.fyber.fairbid

enum class InstanceType {
    TRADITIONAL,
    PROGRAMMATIC,
    MARKETPLACE,
    NON_TRADITIONAL
}
