package com.selnotro.cache.android;

import android.database.sqlite.SQLiteDatabase;

/**
 * Small SQL string helpers for the cache database.
 */
public class SQLUtility {

    /**
     * 生成 "a = ? AND b = ?" 形式的查询条件。
     */
    public static String getSelectionAnd(String... columns) {
        // ("url", "post") gives "url = ? AND post = ?"; no columns gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (String column : columns) {
            if (sb.length() > 0) {
                sb.append(" AND ");
            }
            sb.append(column).append(" = ?");
        }
        return sb.toString();
    }

    public static void createTable(SQLiteDatabase db, String table, String columns) {
        // IF NOT EXISTS makes repeated calls harmless; table and column text are inserted as
        // given.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (" + columns + ")");
    }
}
