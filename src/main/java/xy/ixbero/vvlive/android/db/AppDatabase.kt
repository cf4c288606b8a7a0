/*
 * Defines the app's SQLite database "_app_db" at schema version 2, holding one key-value table
 * "kvs", and gives out one shared instance built lazily from the application context. onCreate
 * builds the table and onUpgrade rebuilds it, discarding its rows.
 */
package xy.ixbero.vvlive.android.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import org.jetbrains.anko.db.INTEGER
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper
import org.jetbrains.anko.db.NOT_NULL
import org.jetbrains.anko.db.PRIMARY_KEY
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.createTable
import org.jetbrains.anko.db.dropTable
import xy.ixbero.vvlive.android.service.AppComponentHolder

class AppDatabase(ctx: Context) : ManagedSQLiteOpenHelper(ctx, "_app_db", null, 2) {

    override fun onCreate(db: SQLiteDatabase?) {
        db ?: return
        // key is the primary key, so each key has at most one row; int1 is NOT NULL, so every
        // insert has to supply it.
        db.createTable("kvs", true,
                "key" to TEXT + PRIMARY_KEY,
                "value" to TEXT,
                "desc" to TEXT,
                "ext" to TEXT,
                "int1" to INTEGER + NOT_NULL
        )
    }

    /**
     * Only an oldVersion of 1 triggers the rebuild; any other old version leaves the table as it
     * is.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        // the version 1 table is dropped and created again
        if (oldVersion == 1) {
            db?.let { it.dropTable("kvs", false) }
            onCreate(db)
        }
    }

    companion object {

        @Volatile
        private var instance: AppDatabase? = null

        private fun setInstance(d: AppDatabase) {
            instance = d
        }

        private fun currentInstance() = instance

        /**
         * The volatile field plus the second check inside the class lock mean at most one instance
         * is built even when threads race on first use.
         */
        fun getInstance(): AppDatabase {
            if (currentInstance() == null) {
                synchronized(AppDatabase::class) {
                    if (currentInstance() == null) {
                        setInstance(AppDatabase(AppComponentHolder.appc.getContext()))
                    }
                }
            }

            return currentInstance()!!
        }

    }

}
