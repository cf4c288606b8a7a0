// Stand-in for Anko 0.10.x SQLite helpers (org.jetbrains.anko.db, anko-sqlite; not served by any registry):
// ManagedSQLiteOpenHelper.use, createTable/dropTable, insert, update…whereSimple…exec, select…whereSimple…exec and
// the column types. Written from the app's callers (db/AppDatabase, db/KeyValueStore); values go to SQLite as
// bound arguments / ContentValues, never pasted into SQL.
package org.jetbrains.anko.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** SQLiteOpenHelper whose database stays open while any [use] block runs and is closed after the last one. */
abstract class ManagedSQLiteOpenHelper(
        ctx: Context,
        name: String?,
        factory: SQLiteDatabase.CursorFactory? = null,
        version: Int = 1
) : SQLiteOpenHelper(ctx, name, factory, version) {
    private var openCount = 0
    private var db: SQLiteDatabase? = null

    /** Runs [f] with the writable database. */
    fun <T> use(f: (SQLiteDatabase) -> T): T {
        val database = openDatabase()
        try {
            return f(database)
        } finally {
            closeDatabase()
        }
    }

    @Synchronized
    private fun openDatabase(): SQLiteDatabase {
        openCount++
        return db ?: writableDatabase.also { db = it }
    }

    @Synchronized
    private fun closeDatabase() {
        openCount--
        if (openCount == 0) {
            db?.close()
            db = null
        }
    }
}

/** A column type (with its modifiers) as written in CREATE TABLE. */
interface SqlType {
    val name: String
    val modifier: String?

    fun render(): String = if (modifier == null) name else "$name $modifier"

    /** This type with the constraint [m] added. */
    operator fun plus(m: SqlTypeModifier): SqlType =
            SqlTypeImpl(name, if (modifier == null) m.modifier else "$modifier ${m.modifier}")
}

/** A column constraint such as PRIMARY KEY. */
class SqlTypeModifier(val modifier: String)

private class SqlTypeImpl(override val name: String, override val modifier: String? = null) : SqlType

val TEXT: SqlType = SqlTypeImpl("TEXT")
val INTEGER: SqlType = SqlTypeImpl("INTEGER")
val PRIMARY_KEY = SqlTypeModifier("PRIMARY KEY")
val NOT_NULL = SqlTypeModifier("NOT NULL")

private fun String.quoted() = "`" + replace("`", "``") + "`"

fun SQLiteDatabase.createTable(tableName: String, ifNotExists: Boolean = false, vararg columns: Pair<String, SqlType>) {
    val ifNot = if (ifNotExists) "IF NOT EXISTS " else ""
    val cols = columns.joinToString(", ") { "${it.first.quoted()} ${it.second.render()}" }
    execSQL("CREATE TABLE $ifNot${tableName.quoted()} ($cols);")
}

fun SQLiteDatabase.dropTable(tableName: String, ifExists: Boolean = false) {
    val ifEx = if (ifExists) "IF EXISTS " else ""
    execSQL("DROP TABLE $ifEx${tableName.quoted()};")
}

/** Inserts one row; returns its row id, or -1 on error. */
fun SQLiteDatabase.insert(tableName: String, vararg values: Pair<String, Any?>): Long =
        insert(tableName, null, values.toContentValues())

fun SQLiteDatabase.update(tableName: String, vararg values: Pair<String, Any?>): UpdateQueryBuilder =
        UpdateQueryBuilder(this, tableName, values)

fun SQLiteDatabase.select(tableName: String, vararg columns: String): SelectQueryBuilder =
        SelectQueryBuilder(this, tableName, columns)

class UpdateQueryBuilder(
        private val db: SQLiteDatabase,
        private val tableName: String,
        private val values: Array<out Pair<String, Any?>>
) {
    private var selection: String? = null
    private var selectionArgs: Array<out String>? = null

    /** [select] with `?` placeholders bound to [args]. */
    fun whereSimple(select: String, vararg args: String): UpdateQueryBuilder {
        selection = select
        selectionArgs = args
        return this
    }

    /** Runs the update; returns the number of rows changed. */
    fun exec(): Int {
        @Suppress("UNCHECKED_CAST")
        return db.update(tableName, values.toContentValues(), selection, selectionArgs as Array<String>?)
    }
}

class SelectQueryBuilder(
        private val db: SQLiteDatabase,
        private val tableName: String,
        private val columns: Array<out String>
) {
    private var selection: String? = null
    private var selectionArgs: Array<out String>? = null

    /** [select] with `?` placeholders bound to [args]. */
    fun whereSimple(select: String, vararg args: String): SelectQueryBuilder {
        selection = select
        selectionArgs = args
        return this
    }

    /** Runs the query and hands the cursor to [f]; the cursor is closed afterwards. */
    fun <T> exec(f: (Cursor) -> T): T {
        @Suppress("UNCHECKED_CAST")
        val cursor = db.query(tableName, columns as Array<String>, selection, selectionArgs as Array<String>?,
                null, null, null)
        try {
            return f(cursor)
        } finally {
            cursor.close()
        }
    }
}

private fun Array<out Pair<String, Any?>>.toContentValues(): ContentValues {
    val values = ContentValues()
    for ((key, value) in this) {
        when (value) {
            null -> values.putNull(key)
            is Boolean -> values.put(key, value)
            is Byte -> values.put(key, value)
            is ByteArray -> values.put(key, value)
            is Double -> values.put(key, value)
            is Float -> values.put(key, value)
            is Int -> values.put(key, value)
            is Long -> values.put(key, value)
            is Short -> values.put(key, value)
            is String -> values.put(key, value)
            else -> throw IllegalArgumentException("Non-supported value type: ${value.javaClass.name}")
        }
    }
    return values
}
