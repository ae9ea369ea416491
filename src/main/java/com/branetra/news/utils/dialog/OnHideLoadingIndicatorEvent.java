/*
 * Stateless marker event that carries no data, so only its type means anything.
 */
package com.branetra.news.utils.dialog;

public class OnHideLoadingIndicatorEvent {
    public OnHideLoadingIndicatorEvent() {}
}
