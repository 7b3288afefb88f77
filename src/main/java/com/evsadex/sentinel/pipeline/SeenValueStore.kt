package com.evsadex.sentinel.pipeline

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.evsadex.sentinel.detect.EntityType
import com.evsadex.sentinel.detect.SimilarityEngine

/**
 * The values that the screen-text check has seen, each with the alert it got, kept on the device.
 * Disk work: call it off the main thread.
 */
class SeenValueStore(context: Context) : SQLiteOpenHelper(context, "sentinel.db", null, 1) {

    /** A remembered value; [against] and [percent] are set when it got a lookalike alert. */
    data class Seen(val type: EntityType, val value: String, val against: String?, val percent: Int?)

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE seen (id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT NOT NULL, " +
                "value TEXT NOT NULL, against TEXT, percent INTEGER)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /** The normalized values of [type] seen before. */
    fun values(type: EntityType): List<String> =
        readableDatabase.rawQuery("SELECT value FROM seen WHERE type = ?", arrayOf(type.name)).use { c ->
            buildList { while (c.moveToNext()) add(c.getString(0)) }
        }

    fun remember(type: EntityType, value: String, match: SimilarityEngine.Match?) {
        writableDatabase.insert("seen", null, ContentValues().apply {
            put("type", type.name)
            put("value", value)
            put("against", match?.against)
            put("percent", match?.similarityPercent)
        })
    }

    /** Every remembered value, newest first. */
    fun all(): List<Seen> =
        readableDatabase.rawQuery("SELECT type, value, against, percent FROM seen ORDER BY id DESC", null).use { c ->
            buildList {
                while (c.moveToNext()) {
                    add(Seen(EntityType.valueOf(c.getString(0)), c.getString(1), c.getString(2), if (c.isNull(3)) null else c.getInt(3)))
                }
            }
        }
}
