/*
 * Checks that DataUtil.getIntValue reads an int from a map entry whatever form the value takes,
 * and falls back to the caller's default for absent or unreadable values; getStringValue gives
 * null, or the given default, for an absent key.
 */
package io.dcloud.uniplugin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class DataUtilTest {

  @Test
  public void numbersFromJsonInEveryFormReadAsInts() {
    Map<String, Object> map = new HashMap<>();
    map.put("integer", 14);
    map.put("long", 15L);
    // Fractions are dropped, not rounded: 16.9 gives 16, BigDecimal 17.5 gives 17 and "19.7" gives
    // 19.
    map.put("double", 16.9);
    map.put("decimal", new BigDecimal("17.5"));
    // Surrounding spaces are trimmed, so " 18 " reads as 18.
    map.put("text", " 18 ");
    map.put("fraction", "19.7");
    assertEquals(14, DataUtil.getIntValue(map, "integer", 0));
    assertEquals(15, DataUtil.getIntValue(map, "long", 0));
    assertEquals(16, DataUtil.getIntValue(map, "double", 0));
    assertEquals(17, DataUtil.getIntValue(map, "decimal", 0));
    assertEquals(18, DataUtil.getIntValue(map, "text", 0));
    assertEquals(19, DataUtil.getIntValue(map, "fraction", 0));
  }

  @Test
  public void absentOrUnreadableValuesGiveTheDefault() {
    Map<String, Object> map = new HashMap<>();
    map.put("word", "wide");
    // A Boolean is not read as 1 or 0; like non-numeric text, it yields the default 7.
    map.put("flag", true);
    assertEquals(7, DataUtil.getIntValue(map, "word", 7));
    assertEquals(7, DataUtil.getIntValue(map, "flag", 7));
    assertEquals(7, DataUtil.getIntValue(map, "missing", 7));
    assertNull(DataUtil.getStringValue(map, "missing"));
    assertEquals("left", DataUtil.getStringValue(map, "missing", "left"));
    assertEquals("wide", DataUtil.getStringValue(map, "word", "left"));
  }
}
