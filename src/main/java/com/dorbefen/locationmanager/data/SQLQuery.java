/*
 * getOrder supplies the direction that uploadLog appends to "id " when it sorts rows.
 */
package com.dorbefen.locationmanager.data;

/**
 * Which log rows to read: every row, oldest first.
 */
public class SQLQuery {
    public static SQLQuery create() {
        return new SQLQuery();
    }

    public String getOrder() {
        return "ASC";
    }
}
