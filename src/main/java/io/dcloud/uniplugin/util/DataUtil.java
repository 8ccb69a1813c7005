package io.dcloud.uniplugin.util;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Reads values of the maps that the page sends. They come from JSON, so a number may be an
 * Integer, Long, Double or BigDecimal, or a numeric string.
 */
public class DataUtil {

    public static String getStringValue(Map<String, Object> map, String key) {
        return getStringValue(map, key, null);
    }

    public static String getStringValue(Map<String, Object> map, String key, String defaultValue) {
        Object value = map.get(key);
        return value == null ? defaultValue : String.valueOf(value);
    }

    /**
     * An absent value, or one that is not a number, gives the default; a fraction is cut to its
     * whole part, so 14.8 gives 14.
     */
    public static int getIntValue(Map<String, Object> map, String key, int defaultValue) {
        Object value = map.get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                return new BigDecimal(((String) value).trim()).intValue();
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }
}
