/*
 * Small working replacement of the afinal library's FinalDb: real SQLite through android.database.sqlite,
 * one database file per app. An entity class has a table named after the class with '.' as '_' and a
 * column for each non-static String, int, long or boolean field (the field name, or the @Id column,
 * which is the key). Where and order fragments are the caller's SQL; values of saved and deleted
 * objects are bound as arguments.
 */
package net.tsz.afinal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.db.sqlite.DbModel;

public class FinalDb {
	private static final String NAME = "afinal.db";
	private static FinalDb last;
	private String path;
	private SQLiteDatabase db;

	private FinalDb(Context context) {
		path = context.getDatabasePath(NAME).getPath();
		db = context.openOrCreateDatabase(NAME, Context.MODE_PRIVATE, null);
	}

	public static synchronized FinalDb create(Context context) {
		if (last == null || !last.db.isOpen() || !last.path.equals(context.getDatabasePath(NAME).getPath())) {
			last = new FinalDb(context);
		}
		return last;
	}

	/**
	 * afinal declares an int or Integer key AUTOINCREMENT and leaves it out of the insert, so the
	 * database picks it. Here every field, the key included, is inserted as it stands, so two
	 * entities still holding the same key value make the second insertOrThrow throw.
	 */
	public void save(Object entity) {
		ContentValues cv = new ContentValues();
		try {
			for (Field f : fields(entity.getClass())) {
				Object v = f.get(entity);
				if (v instanceof Boolean) {
					cv.put(column(f), (Boolean) v ? 1 : 0);
				} else if (v instanceof Number) {
					cv.put(column(f), ((Number) v).longValue());
				} else {
					cv.put(column(f), (String) v);
				}
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		db.insertOrThrow(table(entity.getClass()), null, cv);
	}

	public void delete(Object entity) {
		try {
			for (Field f : fields(entity.getClass())) {
				if (f.isAnnotationPresent(Id.class)) {
					db.delete(table(entity.getClass()), column(f) + "=?", new String[] { String.valueOf(f.get(entity)) });
				}
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	public void deleteByWhere(Class<?> clazz, String where) {
		db.delete(table(clazz), where, null);
	}

	public <T> List<T> findAll(Class<T> clazz) {
		return find(clazz, null, null);
	}

	public <T> List<T> findAll(Class<T> clazz, String orderBy) {
		return find(clazz, null, orderBy);
	}

	public <T> List<T> findAllByWhere(Class<T> clazz, String where) {
		return find(clazz, where, null);
	}

	/**
	 * The first row of the query, or null when it has none. A table is not created here.
	 */
	public DbModel findDbModelBySQL(String sql) {
		Cursor c = db.rawQuery(sql, null);
		try {
			return c.moveToFirst() ? new DbModel(c) : null;
		} finally {
			c.close();
		}
	}

	private <T> List<T> find(Class<T> clazz, String where, String orderBy) {
		List<T> list = new ArrayList<T>();
		Cursor c = db.query(table(clazz), null, where, null, null, null, orderBy);
		try {
			while (c.moveToNext()) {
				T o = clazz.getDeclaredConstructor().newInstance();
				for (Field f : fields(clazz)) {
					int i = c.getColumnIndex(column(f));
					Class<?> t = f.getType();
					if (c.isNull(i)) {
						continue;
					} else if (t == String.class) {
						f.set(o, c.getString(i));
					} else if (t == boolean.class) {
						f.setBoolean(o, c.getInt(i) != 0);
					} else if (t == int.class) {
						f.setInt(o, c.getInt(i));
					} else {
						f.setLong(o, c.getLong(i));
					}
				}
				list.add(o);
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		} finally {
			c.close();
		}
		return list;
	}

	/** Creates the class's table when it is missing and returns its name. */
	private String table(Class<?> clazz) {
		String name = clazz.getName().replace('.', '_');
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name).append(" (");
		for (Field f : fields(clazz)) {
			sql.append(column(f)).append(f.getType() == String.class ? " TEXT" : " INTEGER");
			sql.append(f.isAnnotationPresent(Id.class) ? " PRIMARY KEY," : ",");
		}
		sql.setCharAt(sql.length() - 1, ')');
		db.execSQL(sql.toString());
		return name;
	}

	private static List<Field> fields(Class<?> clazz) {
		List<Field> list = new ArrayList<Field>();
		for (Field f : clazz.getDeclaredFields()) {
			Class<?> t = f.getType();
			if (!Modifier.isStatic(f.getModifiers())
					&& (t == String.class || t == int.class || t == long.class || t == boolean.class)) {
				f.setAccessible(true);
				list.add(f);
			}
		}
		return list;
	}

	private static String column(Field f) {
		Id id = f.getAnnotation(Id.class);
		return id != null && id.column().length() > 0 ? id.column() : f.getName();
	}
}
