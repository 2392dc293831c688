package kr.co.belrator.lib.grid;

import java.util.LinkedHashMap;

/**
 * ParamBox
 * <p>The parameters of a link, keys and values as they were put.</p>
 */
public class ParamBox extends LinkedHashMap<Object, Object> {

    /** The value as text, or "" when the key is absent or null. */
    public String getString(Object key) {
        Object value = get(key);
        return value == null ? "" : value.toString();
    }
}
