package co.valvomex.app.data;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class OfflineDatabase_Impl extends OfflineDatabase {
    private volatile OfflineRecordDao _offlineRecordDao;

    @Override
    protected @NonNull SupportSQLiteOpenHelper createOpenHelper(
        @NonNull final DatabaseConfiguration config) {
        // Schema version 1. Raising it without a matching Migration means Room has no upgrade path
        // for existing databases.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `offline_records` (`clientId` TEXT NOT NULL, `userId` TEXT NOT NULL, `type` TEXT NOT NULL, `createdAt` TEXT NOT NULL, `payloadJson` TEXT NOT NULL, `mediaLocalPaths` TEXT NOT NULL, `status` TEXT NOT NULL, `errorMessage` TEXT, `capturedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`clientId`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // This hash is stored in room_master_table and must equal the first hash passed to
                // RoomOpenHelper below. Room compares them on open to tell whether the on-disk
                // schema matches this entity, so the two must change together.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '450e95b4c416eef63a71a09bbc7bfc39')");
            }

            @Override
            public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `offline_records`");
                // Callbacks are told about the destructive migration after the table is dropped,
                // so every stored record is already gone when they run.
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public void onCreate(@NonNull final SupportSQLiteDatabase db) {
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(@NonNull final SupportSQLiteDatabase db) {
                // The database handle is assigned before the invalidation tracker and user
                // callbacks run, so they can use it during open.
                mDatabase = db;
                internalInitInvalidationTracker(db);
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onOpen(db);
                    }
                }
            }

            @Override
            public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
            }

            @Override
            @NonNull
            public RoomOpenHelper.ValidationResult onValidateSchema(
                @NonNull final SupportSQLiteDatabase db) {
                final HashMap<String, TableInfo.Column> _columnsOfflineRecords = new HashMap<String, TableInfo.Column>(9);
                _columnsOfflineRecords.put("clientId", new TableInfo.Column("clientId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsOfflineRecords.put("userId", new TableInfo.Column("userId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsOfflineRecords.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsOfflineRecords.put("createdAt", new TableInfo.Column("createdAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsOfflineRecords.put("payloadJson", new TableInfo.Column("payloadJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsOfflineRecords.put("mediaLocalPaths", new TableInfo.Column("mediaLocalPaths", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsOfflineRecords.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                // errorMessage is the only nullable column. Every other field must be non-null on
                // insert.
                _columnsOfflineRecords.put("errorMessage", new TableInfo.Column("errorMessage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsOfflineRecords.put("capturedAtMillis", new TableInfo.Column("capturedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysOfflineRecords = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesOfflineRecords = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoOfflineRecords = new TableInfo("offline_records", _columnsOfflineRecords, _foreignKeysOfflineRecords, _indicesOfflineRecords);
                final TableInfo _existingOfflineRecords = TableInfo.read(db, "offline_records");
                // The columns are compared by name, type, nullability and primary-key position.
                // Any drift between the entity and the real table makes opening fail with this
                // Expected/Found message.
                if (!_infoOfflineRecords.equals(_existingOfflineRecords)) {
                    return new RoomOpenHelper.ValidationResult(false, "offline_records(co.valvomex.app.data.OfflineRecord).\n"
                            + " Expected:\n" + _infoOfflineRecords + "\n"
                            + " Found:\n" + _existingOfflineRecords);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "450e95b4c416eef63a71a09bbc7bfc39", "b09ca7aec74646c140f60bd37ecfe72a");
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
        final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    @NonNull
    protected InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // Only offline_records is observed. Observers of this database are notified only for
        // changes to that table.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "offline_records");
    }

    @Override
    public void clearAllTables() {
        // Deleting and vacuuming block on disk I/O, so calling this on the main thread throws.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `offline_records`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside an open transaction, so it is skipped while a caller still
            // holds one. The WAL checkpoint before it folds pending writes into the main file
            // first.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    @NonNull
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        _typeConvertersMap.put(OfflineRecordDao.class, OfflineRecordDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    @NonNull
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
        // Empty, because this database declares no auto-migrations.
        return _autoMigrationSpecsSet;
    }

    @Override
    @NonNull
    public List<Migration> getAutoMigrations(
        @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        final List<Migration> _autoMigrations = new ArrayList<Migration>();
        return _autoMigrations;
    }

    @Override
    public OfflineRecordDao records() {
        // Double-checked lazy creation. The volatile field lets other threads see a fully built
        // DAO without taking the lock.
        if (_offlineRecordDao != null) {
            return _offlineRecordDao;
        } else {
            synchronized(this) {
                if(_offlineRecordDao == null) {
                    _offlineRecordDao = new OfflineRecordDao_Impl(this);
                }
                return _offlineRecordDao;
            }
        }
    }
}
