/*
 * Two filter modes. id() gives the lowercase name, and parse accepts trimmed, case-insensitive
 * text, returning null for anything else.
 */
package com.branovo.veilcollector.model;

import java.util.Locale;

public enum FilterMode {
    WHITELIST,
    BLACKLIST;

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static FilterMode parse(String value) {
        if (value == null) {
            return null;
        }
        return switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "whitelist" -> WHITELIST;
            case "blacklist" -> BLACKLIST;
            default          -> null;
        };
    }

    /**
     * Uses the same parsing, but substitutes fallback for null or unknown text.
     */
    public static FilterMode fromString(String value, FilterMode fallback) {
        FilterMode parsed = parse(value);
        return parsed != null ? parsed : fallback;
    }
}
