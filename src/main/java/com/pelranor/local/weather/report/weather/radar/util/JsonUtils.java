package com.pelranor.local.weather.report.weather.radar.util;

import com.google.gson.Gson;
import com.utility.DebugLog;

/**
 * Gson helpers. fromJsonOrNull returns null instead of throwing when the text is not JSON of that shape.
 */
public class JsonUtils {

    public static <T> T fromJsonOrNull(String json, Class<T> type) {
        try {
            return new Gson().fromJson(json, type);
        } catch (Exception e) {
            DebugLog.loge(e);
            return null;
        }
    }
}
