/*
 * Checks ArgumentUtil's conversion of org.json values into Java maps and lists, nested objects and
 * arrays included, and how each number type, null and an unsupported value type come out.
 */
package com.pritebex.baba.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArgumentUtilTest {
    @Test
    public void objectsAndArraysConvertRecursively() throws Exception {
        JSONObject json = new JSONObject("{\"s\":\"x\",\"i\":3,\"d\":2.5,\"b\":true,\"n\":null,"
                + "\"o\":{\"a\":[1,1.5,\"y\",false,[2],{\"k\":1}]}}");
        // 1L << 40 = 1099511627776 does not fit an int; fromJsonObject turns it into a double,
        // while small integers stay Integer.
        json.put("l", 1L << 40);
        Map<?, ?> map = (Map<?, ?>) ArgumentUtil.fromJsonObject(json);
        assertEquals("x", map.get("s"));
        assertEquals(3, map.get("i"));
        assertEquals(2.5, map.get("d"));
        assertEquals(true, map.get("b"));
        // A JSON null keeps its key with a null value.
        assertEquals(true, map.containsKey("n") && map.get("n") == null);
        assertEquals((double) (1L << 40), map.get("l"));
        Map<String, Object> inner = new HashMap<>();
        inner.put("k", 1);
        assertEquals(Arrays.asList(1, 1.5, "y", false, Arrays.asList(2), inner), ((Map<?, ?>) map.get("o")).get("a"));
    }

    @Test
    public void arrayPushesOtherValuesAsTextAndObjectRejectsUnknownTypes() throws Exception {
        JSONArray array = new JSONArray().put(1L << 40).put(JSONObject.NULL);
        // fromJsonArray turns the long and JSONObject.NULL into the strings "1099511627776" and
        // "null".
        assertEquals(Arrays.asList(String.valueOf(1L << 40), "null"), ArgumentUtil.fromJsonArray(array));
        JSONObject json = new JSONObject().put("c", new StringBuilder("?"));
        // A value of another type, here a StringBuilder, makes fromJsonObject throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> ArgumentUtil.fromJsonObject(json));
    }
}
