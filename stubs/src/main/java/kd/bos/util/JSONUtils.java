/*
 * Stand-in for the platform's JSON helper (kd.bos.util), on fastjson: plain JSON text to and from
 * Java values. A failure comes as an IOException, as on the platform.
 */
package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

public class JSONUtils {

    private JSONUtils() {
    }

    /** The value as JSON text. */
    public static String toString(Object object) throws IOException {
        try {
            return JSON.toJSONString(object);
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /** The JSON text read as that class; text that is no JSON of it fails. */
    public static <T> T cast(String json, Class<T> clazz) throws IOException {
        try {
            return JSON.parseObject(json, clazz);
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
