package com.branetra.news.utils;

import java.util.List;

public class CollectionUtils {

    /**
     * Joins the items' string values with separator, e.g. [a, b] and ";" give "a;b"; an empty or
     * null list gives "".
     */
    public static String join(List<?> items, String separator) {
        StringBuilder builder = new StringBuilder();
        if (items == null) {
            return "";
        }
        // The separator goes only between items. A null item appears as the text "null".
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                builder.append(separator);
            }
            builder.append(items.get(i));
        }
        return builder.toString();
    }
}
