/*
 * Reads typed values from a parsed JSON map, returning the caller's default only when the key is
 * absent and casting the stored value otherwise.
 */
package com.velrito.util.maps;

import com.velrito.struct.MyDate;

import java.util.Map;

public class JsonWrapper {
    private final Map<String,Object> json;

    public JsonWrapper(Map<String, Object> json) {
        this.json = json;
    }

    public boolean has(String key) {return json.containsKey(key);}

    public String getString(String key, String defVal) {
        // Only presence is checked, so a key mapped to null returns null rather than the default.
        if(has(key)) return (String) json.get(key);
        return defVal;
    }

    public Number getNumber(String key, Number defVal) {
        if(has(key)) return (Number) json.get(key);
        return defVal;
    }

    public boolean getBoolean(String key, boolean defVal) {
        if(has(key)) return (boolean) json.get(key);
        return defVal;
    }

    public Object get(String key, Object defVal) {
        if(has(key)) return json.get(key);
        return defVal;
    }

    public MyDate getDate(String key, MyDate defVal) {
        // The stored value goes through toString first, so text and numbers both reach the parser.
        if(has(key)) return MyDate.parseUTC(json.get(key).toString());
        return defVal;
    }
}
