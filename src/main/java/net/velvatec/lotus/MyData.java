/*
 * Lazily builds and hands out one shared Room database for the whole process, registering the
 * version 1 to 2 migration and a callback whose hooks do nothing.
 */
package net.velvatec.lotus;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.content.Context;

public class MyData {
    private static AppDatabase dbInstance;

    private static RoomDatabase.Callback mycallback = new RoomDatabase.Callback() {
        @Override
        public void onCreate(SupportSQLiteDatabase db) {
        }

        @Override
        public void onOpen(SupportSQLiteDatabase db) {
        }
    };

    /**
     * synchronized keeps two first callers from building two instances; the context is used only
     * on the first call and ignored afterwards.
     */
    public static synchronized AppDatabase getDB(Context appContext) {
        if (dbInstance == null) {
            dbInstance = Room.databaseBuilder(appContext,
                    AppDatabase.class, "database-name")
                    .addCallback(mycallback)
                    .addMigrations(AppDatabase.MIGRATION_1_2)
                    .build();
        }
        return dbInstance;
    }

}
