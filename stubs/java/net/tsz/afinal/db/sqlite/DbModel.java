/* Small working replacement of the afinal library's DbModel: one row of FinalDb.findDbModelBySQL, read by column name or alias. */
package net.tsz.afinal.db.sqlite;

import android.database.Cursor;

import java.util.HashMap;

public class DbModel {
	private HashMap<String, String> values = new HashMap<String, String>();

	public DbModel(Cursor cursor) {
		for (int i = 0; i < cursor.getColumnCount(); i++) {
			values.put(cursor.getColumnName(i), cursor.getString(i));
		}
	}

	/**
	 * afinal's DbModel also has getString, getLong, getBoolean and more getters, while this stub
	 * offers only getInt.
	 */
	public int getInt(String column) {
		return Integer.parseInt(values.get(column));
	}
}
