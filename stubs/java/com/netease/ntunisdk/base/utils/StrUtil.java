package com.netease.ntunisdk.base.utils;

import java.util.regex.Pattern;

/**
 * Stand-in for the unisdk host's string helpers.
 */
public class StrUtil {
    private static final Pattern BASE64 = Pattern.compile("([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?");

    /**
     * True for a non-empty text made only of Base64 groups; line breaks are ignored.
     */
    public static boolean isBase64(String text) {
        if (text == null) {
            return false;
        }
        String compact = text.replaceAll("\\s", "");
        return !compact.isEmpty() && BASE64.matcher(compact).matches();
    }
}
