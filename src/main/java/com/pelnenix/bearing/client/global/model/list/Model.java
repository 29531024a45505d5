package com.pelnenix.bearing.client.global.model.list;

/**
 * The base of the models behind the guide's lists: it knows how far its data is loaded.
 */
public abstract class Model {

    /**
     * How far a model's data is loaded.
     */
    public enum ModelState {
        /** A page is being loaded. */
        loading,
        /** Nothing is loaded (yet, or any more): the data is to be loaded from the start. */
        needsReload,
        /** The pages asked for are loaded. */
        loaded,
        /** Loading failed. */
        error
    }

    /**
     * A new model has nothing loaded.
     */
    private ModelState state = ModelState.needsReload;

    /**
     * @return how far the data is loaded, never null
     */
    public ModelState getState() {
        return state;
    }

    /**
     * The value is stored as given, null included.
     */
    public void setState(ModelState state) {
        this.state = state;
    }

    /**
     * @return the model's state for the log
     */
    protected String stateToString() {
        // The enum constant's name, e.g. "State=loaded".
        return String.format("State=%s", state);
    }
}
