package com.pelnenix.bearing.client.util.resource.processor;

/**
 * Marks what is to be done with an image once it is at hand. A download request carries it (see
 * ImageMessage and LoadableRequest) to whoever handles the request's result.
 */
public interface IDrawableProcessor {
}
