/*
 * Public mutable fields only, with no behaviour; each field keeps Java's default until assigned.
 */
package com.dorbefen.locationmanager.settings;

public class Config {
    public String key;
    public int type;
    public Object defaultValue;
    public Object minValue;
    public String method;
    public boolean keepExisting;
    public boolean excludeFromJson;
}
