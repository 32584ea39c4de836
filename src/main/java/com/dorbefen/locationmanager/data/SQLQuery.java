package com.dorbefen.locationmanager.data;

/**
 * Which log rows to read, and in what order.
 */
public class SQLQuery {
    private static final String ORDER_ASC = "ASC";

    private final String order;

    private SQLQuery(String order) {
        this.order = order;
    }

    /**
     * Selects every row, oldest first.
     */
    public static SQLQuery create() {
        return new SQLQuery(ORDER_ASC);
    }

    public String getOrder() {
        return order;
    }
}
