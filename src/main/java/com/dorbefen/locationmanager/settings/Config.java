package com.dorbefen.locationmanager.settings;

/**
 * Describes one setting of SettingsStore.
 */
public class Config {
    public String key;
    // 0 string, 1 integer, 2 float, 3 boolean, 4 long, 5 JSON object, 6 JSON array
    public int type;
    public Object defaultValue;
    public Object minValue;
    // Name of the SettingsStore method that resolves the value, or null.
    public String method;
    public boolean keepExisting;
    public boolean excludeFromJson;
}
