/*
 * Marker event with no fields; its type alone is the message.
 */
package com.branetra.news.modules.start.event;

public class OnNextTopTeaserSelectedEvent {
}
