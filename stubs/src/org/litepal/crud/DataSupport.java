package org.litepal.crud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.litepal.LitePalApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for LitePal's DataSupport (1.x): the base class of stored entities. Each entity class
 * has a table named after the class; its columns are the class's non-static, non-transient
 * fields of simple types (numbers, boolean, char, String), plus the primary key "id". Tables
 * are created, and columns added, on first use. Every value goes to SQLite as a parameter.
 */
public class DataSupport {

    /**
     * Date fields and fields holding other entities are skipped, while LitePal also stores Date
     * values and association links.
     */
    private static final List<Class<?>> SIMPLE = Arrays.<Class<?>>asList(Integer.class, Long.class,
            Short.class, Byte.class, Boolean.class, Float.class, Double.class, Character.class, String.class);

    private static SQLiteOpenHelper sHelper;
    private static final Set<Class<?>> sReady = new HashSet<Class<?>>();

    /** Row id of this object, 0 while it is not stored. */
    private transient long baseObjId;

    /** Inserts this object (or updates its row when it is already stored) and sets its id. */
    public synchronized boolean save() {
        if (baseObjId > 0 && update(baseObjId) > 0) {
            return true;
        }
        long id = db(getClass()).insert(getClass().getSimpleName(), null, values(this));
        if (id == -1) {
            return false;
        }
        setId(this, id);
        return true;
    }

    /** Writes this object's fields into the row with the given id. */
    public synchronized int update(long id) {
        // Writes every stored field, defaults included (0, false, null), unlike LitePal, whose
        // update leaves default-valued fields untouched unless setToDefault names them.
        return db(getClass()).update(getClass().getSimpleName(), values(this), "id = ?",
                new String[]{String.valueOf(id)});
    }

    /** Deletes this object's row. */
    public synchronized int delete() {
        if (baseObjId <= 0) {
            return 0;
        }
        int n = db(getClass()).delete(getClass().getSimpleName(), "id = ?",
                new String[]{String.valueOf(baseObjId)});
        baseObjId = 0;
        return n;
    }

    /** conditions[0] is a where clause with ? marks ("" for all rows), the rest its values. */
    public static ClusterQuery where(String... conditions) {
        return new ClusterQuery(conditions);
    }

    public static int deleteAll(Class<?> modelClass, String... conditions) {
        return db(modelClass).delete(modelClass.getSimpleName(), clause(conditions), args(conditions));
    }

    /** A query built by where(...), optionally ordered, run by find(Class). */
    public static class ClusterQuery {
        private final String[] mConditions;
        private String mOrder;

        ClusterQuery(String[] conditions) {
            mConditions = conditions;
        }

        public ClusterQuery order(String column) {
            mOrder = column;
            return this;
        }

        public <T> List<T> find(Class<T> modelClass) {
            List<T> list = new ArrayList<T>();
            Cursor c = db(modelClass).query(modelClass.getSimpleName(), null, clause(mConditions),
                    args(mConditions), null, null, mOrder);
            try {
                while (c.moveToNext()) {
                    T obj = newInstance(modelClass);
                    for (Field f : fields(modelClass)) {
                        int i = c.getColumnIndex(f.getName());
                        if (i >= 0 && !c.isNull(i)) {
                            f.set(obj, read(c, i, f.getType()));
                        }
                    }
                    ((DataSupport) obj).baseObjId = c.getLong(c.getColumnIndex("id"));
                    list.add(obj);
                }
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } finally {
                c.close();
            }
            return list;
        }
    }

    private static String clause(String[] conditions) {
        return conditions == null || conditions.length == 0 || conditions[0] == null
                || conditions[0].trim().isEmpty() ? null : conditions[0];
    }

    private static String[] args(String[] conditions) {
        return clause(conditions) == null || conditions.length < 2 ? null
                : Arrays.copyOfRange(conditions, 1, conditions.length);
    }

    private static <T> T newInstance(Class<T> cls) {
        try {
            java.lang.reflect.Constructor<T> ctor = cls.getDeclaredConstructor();
            ctor.setAccessible(true);
            return ctor.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(cls.getName() + " needs a no-argument constructor", e);
        }
    }

    /** The stored fields of cls and its superclasses below DataSupport. */
    private static List<Field> fields(Class<?> cls) {
        List<Field> list = new ArrayList<Field>();
        for (Class<?> k = cls; k != null && k != DataSupport.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                int m = f.getModifiers();
                if (!Modifier.isStatic(m) && !Modifier.isTransient(m) && !f.isSynthetic()
                        && (f.getType().isPrimitive() || SIMPLE.contains(f.getType()))) {
                    f.setAccessible(true);
                    list.add(f);
                }
            }
        }
        return list;
    }

    private static String sqlType(Class<?> t) {
        if (t == float.class || t == double.class || t == Float.class || t == Double.class) {
            return "REAL";
        }
        return t == String.class || t == char.class || t == Character.class ? "TEXT" : "INTEGER";
    }

    private static Object read(Cursor c, int i, Class<?> t) {
        if (t == int.class || t == Integer.class) return c.getInt(i);
        if (t == long.class || t == Long.class) return c.getLong(i);
        if (t == short.class || t == Short.class) return c.getShort(i);
        if (t == byte.class || t == Byte.class) return (byte) c.getInt(i);
        if (t == boolean.class || t == Boolean.class) return c.getInt(i) != 0;
        if (t == float.class || t == Float.class) return c.getFloat(i);
        if (t == double.class || t == Double.class) return c.getDouble(i);
        if (t == char.class || t == Character.class) return c.getString(i).charAt(0);
        return c.getString(i);
    }

    /** All stored fields but the id, as parameters for insert/update. */
    private static ContentValues values(DataSupport obj) {
        ContentValues cv = new ContentValues();
        try {
            for (Field f : fields(obj.getClass())) {
                if (f.getName().equalsIgnoreCase("id")) {
                    continue;
                }
                Object v = f.get(obj);
                if (v == null) {
                    cv.putNull(f.getName());
                } else if (v instanceof Boolean) {
                    cv.put(f.getName(), (Boolean) v ? 1 : 0);
                } else if (v instanceof Float || v instanceof Double) {
                    cv.put(f.getName(), ((Number) v).doubleValue());
                } else if (v instanceof Number) {
                    cv.put(f.getName(), ((Number) v).longValue());
                } else {
                    cv.put(f.getName(), v.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return cv;
    }

    /** Sets the row id, and the entity's own "id" field if it has one. */
    private static void setId(DataSupport obj, long id) {
        obj.baseObjId = id;
        try {
            for (Field f : fields(obj.getClass())) {
                if (f.getName().equalsIgnoreCase("id")) {
                    if (f.getType() == int.class || f.getType() == Integer.class) f.set(obj, (int) id);
                    else if (f.getType() == long.class || f.getType() == Long.class) f.set(obj, id);
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** The database, with the table of cls created (or given its new columns) on first use. */
    private static synchronized SQLiteDatabase db(Class<?> cls) {
        if (sHelper == null) {
            Context context = LitePalApplication.getContext();
            // litepal.xml is not read: the file name and version are fixed, and tables come from
            // the classes used rather than LitePal's mapping list and version-driven schema
            // upgrades.
            sHelper = new SQLiteOpenHelper(context, "litepal.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        SQLiteDatabase db = sHelper.getWritableDatabase();
        if (sReady.add(cls)) {
            String table = cls.getSimpleName();
            db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (id INTEGER PRIMARY KEY AUTOINCREMENT)");
            Set<String> columns = new HashSet<String>();
            Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
            while (c.moveToNext()) {
                columns.add(c.getString(c.getColumnIndex("name")).toLowerCase());
            }
            c.close();
            // Only adds columns, so a field removed from the class keeps its column, whereas
            // LitePal drops such columns when the version rises.
            for (Field f : fields(cls)) {
                if (!columns.contains(f.getName().toLowerCase())) {
                    db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + f.getName() + " " + sqlType(f.getType()));
                }
            }
        }
        return db;
    }
}
