/*
 * The record of past impressions (placement, ad unit, network and time in seconds) in a small
 * SQLite database, which the frequency caps of placements, ad units and networks are checked
 * against. The database is opened on first use.
 */
package com.fyber.fairbid

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import com.fyber.fairbid.internal.Logger

class ImpressionsStore(context: Context?) {

    val dbHelper: SQLiteOpenHelper? = context?.let { ImpressionsDbHelper(it) }

    /**
     * Stores one impression and returns its row id, or -1 when it could not be stored.
     */
    @Synchronized
    fun recordImpression(placementId: Int, adUnitId: Int, networkId: Int): Long {
        val helper = dbHelper ?: return -1L
        return try {
            val values = ContentValues().apply {
                put(COLUMN_PLACEMENT_ID, placementId)
                put(COLUMN_AD_UNIT_ID, adUnitId)
                put(COLUMN_NETWORK_ID, networkId)
                put(COLUMN_TIMESTAMP, System.currentTimeMillis() / 1000L)
            }
            helper.writableDatabase.insert(TABLE, null, values)
        } catch (e: SQLiteException) {
            Logger.error("ImpressionsStore - the impression could not be stored", e)
            -1L
        }
    }

    /**
     * How many impressions of the placement (level 0), ad unit (level 1) or network instance
     * (level 2) with this id were recorded within the last `seconds` seconds; 0 when none can be
     * read.
     */
    @Synchronized
    fun countImpressions(level: Int, id: Int, seconds: Int): Int {
        val helper = dbHelper ?: return 0
        val column = when (level) {
            0 -> COLUMN_PLACEMENT_ID
            1 -> COLUMN_AD_UNIT_ID
            else -> COLUMN_NETWORK_ID
        }
        val since = System.currentTimeMillis() / 1000L - seconds
        return try {
            helper.readableDatabase.rawQuery(
                "SELECT COUNT(*) FROM $TABLE WHERE $column = ? AND $COLUMN_TIMESTAMP > ?",
                arrayOf(id.toString(), since.toString())
            ).use { cursor -> if (cursor.moveToFirst()) cursor.getInt(0) else 0 }
        } catch (e: SQLiteException) {
            Logger.error("ImpressionsStore - the impressions could not be counted", e)
            0
        }
    }

    private class ImpressionsDbHelper(context: Context) :
        SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE $TABLE (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "$COLUMN_PLACEMENT_ID INTEGER, $COLUMN_AD_UNIT_ID INTEGER, " +
                    "$COLUMN_NETWORK_ID INTEGER, $COLUMN_TIMESTAMP INTEGER)"
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            db.execSQL("DROP TABLE IF EXISTS $TABLE")
            onCreate(db)
        }
    }

    companion object {
        private const val DATABASE_NAME = "fairbid_impressions.db"
        private const val DATABASE_VERSION = 1
        const val TABLE = "past_impressions"
        const val COLUMN_PLACEMENT_ID = "placement_id"
        const val COLUMN_AD_UNIT_ID = "ad_unit_id"
        const val COLUMN_NETWORK_ID = "network_id"
        const val COLUMN_TIMESTAMP = "timestamp"
    }
}
