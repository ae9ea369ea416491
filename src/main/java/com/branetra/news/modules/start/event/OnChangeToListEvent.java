/*
 * Marker event with no fields; the flip start page posts it to the default EventBus.
 */
package com.branetra.news.modules.start.event;

public class OnChangeToListEvent {
}
