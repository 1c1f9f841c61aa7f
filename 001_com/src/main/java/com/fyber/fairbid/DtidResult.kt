/*
 * Value holder pairing an id string with an optional result code; equality and hashing use both
 * fields.
 */
package com.fyber.fairbid

/**
 * Mock response holding an Odt id and an optional error.
 *
 * @param odtId The obtained Odt id.
 * @param odtError The error associated with the request.
 */
class DtidResult(val odtId: String, val odtError: DtidResultCode?) {
    override fun toString(): String {
        return "MockResponse(oDtId=$odtId, odtError=$odtError)"
    }

    override fun hashCode(): Int {
        var result = odtId.hashCode()
        // A null odtError contributes 0, so two results with the same id and both errors null are
        // equal and hash alike.
        result = 31 * result + (odtError?.hashCode() ?: 0)
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DtidResult) return false

        if (odtId != other.odtId) return false
        if (odtError != other.odtError) return false

        return true
    }
}
