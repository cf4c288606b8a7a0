package xy.ixbero.vvlive.android.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import org.a.a.b.c_2
import org.a.a.b.d_2
import org.a.a.b.j
import xy.ixbero.vvlive.android.service.AppComponentHolder

/**
 * Version 2. Raising it needs a matching branch in onUpgrade.
 */
class AppDatabase(ctx: Context) : d_2(ctx, "_app_db", null, 2) {

    override fun onCreate(db: SQLiteDatabase?) {
        db ?: return
        c_2.a(db, "kvs", true,
                "key" to j.b().a(j.c()),
                "value" to j.b(),
                "desc" to j.b(),
                "ext" to j.b(),
                "int1" to j.a().a(j.d())
        )
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        // the version 1 table is dropped and created again
        if (oldVersion == 1) {
            db?.let { c_2.a(it, "kvs", false) }
            onCreate(db)
        }
    }

    companion object {

        private var instance: AppDatabase? = null

        private fun setInstance(d: AppDatabase) {
            instance = d
        }

        private fun currentInstance() = instance

        /**
         * Built once on first use, under a lock, from the context held by AppComponentHolder.
         */
        fun getInstance(): AppDatabase {
            if (currentInstance() == null) {
                synchronized(AppDatabase::class) {
                    if (currentInstance() == null) {
                        setInstance(AppDatabase(AppComponentHolder.getInstance().getContext()))
                    }
                }
            }

            return currentInstance()!!
        }

    }

}
