package com.pelnenix.bearing.client.eventguide.detail.adapter;

/**
 * Receives the actions of the session detail header; a SessionDetailMainSection holds one, which is
 * not parcelled with it.
 */
public interface SessionDetailMainCallback {
}
