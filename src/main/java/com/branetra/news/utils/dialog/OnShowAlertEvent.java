/*
 * Holds an alert's title and message ints, optional positive and negative click listeners, and an
 * optional list of Integer format arguments. Three constructors fill the fields, and the getters
 * return them unchanged, so a receiver must handle null listeners and a null list.
 */
package com.branetra.news.utils.dialog;

import android.content.DialogInterface;

import java.util.Arrays;
import java.util.List;

public class OnShowAlertEvent {
    int title;
    int message;
    DialogInterface.OnClickListener positiveListener;
    DialogInterface.OnClickListener negativeListener;
    List<Integer> formatStrings;

    /**
     * Both listeners and the format list stay null.
     */
    public OnShowAlertEvent(int title, int message) {
        this.title = title;
        this.message = message;
        this.positiveListener = null;
        this.negativeListener = null;
        this.formatStrings = null;
    }

    /**
     * Arrays.asList gives a fixed-size list backed by the varargs array, so a call with no extra
     * arguments gives an empty list, not null.
     */
    public OnShowAlertEvent(int title, int message, Integer... formatStrings) {
        this.title = title;
        this.message = message;
        this.positiveListener = null;
        this.negativeListener = null;
        this.formatStrings = Arrays.asList(formatStrings);
    }

    public OnShowAlertEvent(int title, int message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener,
                            List<Integer> formatStrings) {
        this.title = title;
        this.message = message;
        this.positiveListener = positiveListener;
        this.negativeListener = negativeListener;
        this.formatStrings = formatStrings;
    }

    public int getTitle() {
        return title;
    }

    public int getMessage() {
        return message;
    }

    public DialogInterface.OnClickListener getPositiveListener() {
        return positiveListener;
    }

    public DialogInterface.OnClickListener getNegativeListener() {
        return negativeListener;
    }

    public List<Integer> getFormatStrings() {
        return formatStrings;
    }
}
