/*
 * Kinds of tracked event; BaseEventTracker parcels the constant by name and restores it with
 * valueOf.
 */
package bef.rest.befrest.eventTracker;

public enum  EventType {
    CUSTOM, PURCHASE, ADD_TO_CART, START_CHECK_OUT, SEARCH, SHARE, RATE, SIGN_UP, LOGIN, INVITE,
    CONTENT_VIEW
}
