package com.pelnenix.bearing.client.model;

/**
 * Marks a model that the user can navigate to from the event guide.
 */
public interface INavigable {
}
