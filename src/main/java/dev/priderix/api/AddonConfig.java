/*
 * String-keyed addon settings; the getters take a fallback default, set stores strings only, and
 * saving is a separate call.
 */
package dev.priderix.api;

public interface AddonConfig {
    String get(String key, String defaultValue);
    int getInt(String key, int defaultValue);
    boolean getBoolean(String key, boolean defaultValue);
    void set(String key, String value);
    void save();
}
