package com.branetra.news.utils.text;

import android.text.Html;

/**
 * Cleans texts from the news JSON for display in plain text views.
 */
public class Filter {

    /**
     * Turns a text that may hold HTML markup and entities into plain text: tags and inline images
     * are dropped, entities decoded ("&amp;" becomes "&"), non-breaking spaces and runs of white
     * space become one space, and the result is trimmed. null gives "".
     */
    public static String filterString(CharSequence text) {
        if (text == null) {
            return "";
        }
        String plain = Html.fromHtml(text.toString()).toString();
        return plain.replace("\ufffc", "").replace('\u00a0', ' ').replaceAll("\\s+", " ").trim();
    }
}
