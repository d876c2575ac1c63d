/*
 * Stand-in for React Native's ReadableMap, whose maps in React Native 0.20.1 need its native code:
 * a plain map of the values that JavaScript would pass.
 */
package net.pelvevik.androidcolocator.stubs;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;

import java.util.HashMap;
import java.util.Iterator;

public final class PlainReadableMap extends HashMap<String, Object> implements ReadableMap {
    public PlainReadableMap with(final String key, final Object value) {
        put(key, value);
        return this;
    }

    @Override
    public boolean hasKey(final String name) {
        return containsKey(name);
    }

    @Override
    public boolean isNull(final String name) {
        return get(name) == null;
    }

    @Override
    public boolean getBoolean(final String name) {
        return (Boolean) get(name);
    }

    @Override
    public double getDouble(final String name) {
        return ((Number) get(name)).doubleValue();
    }

    @Override
    public int getInt(final String name) {
        return ((Number) get(name)).intValue();
    }

    @Override
    public String getString(final String name) {
        return (String) get(name);
    }

    @Override
    public ReadableArray getArray(final String name) {
        return (ReadableArray) get(name);
    }

    @Override
    public ReadableMap getMap(final String name) {
        return (ReadableMap) get(name);
    }

    @Override
    public ReadableType getType(final String name) {
        Object value = get(name);
        if (value == null) return ReadableType.Null;
        if (value instanceof Boolean) return ReadableType.Boolean;
        if (value instanceof Number) return ReadableType.Number;
        if (value instanceof String) return ReadableType.String;
        // Here any value that is not null, a Boolean, a Number, a String or a ReadableMap is
        // reported as an Array, whatever its class. React Native's own map holds only values that
        // JavaScript passed, so it never meets such a case.
        return value instanceof ReadableMap ? ReadableType.Map : ReadableType.Array;
    }

    @Override
    public ReadableMapKeySetIterator keySetIterator() {
        final Iterator<String> keys = keySet().iterator();
        return new ReadableMapKeySetIterator() {
            @Override
            public boolean hasNextKey() {
                return keys.hasNext();
            }

            @Override
            public String nextKey() {
                return keys.next();
            }
        };
    }
}
