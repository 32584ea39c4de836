/*
 * Three static identity functions: each returns the very reference it receives, null included, so
 * callers get their argument back unchanged.
 */
package com.dorbefen.tslocationmanager;

/**
 * Hidden strings stay hidden: nothing is decoded here. Each method hands back the string it is given,
 * so every hidden name in the library reads as "".
 */
public class Application {
    public static String decodeString(String value) {
        return value;
    }

    public static String decode(String value) {
        return value;
    }

    public static String Jomajvbv(String value) {
        return value;
    }
}
