package android.databinding.generated.callback;

/**
 * A click listener as the data-binding compiler generates it: a click is passed on to the binding
 * that made it, together with the source id the binding gave it, so one method of the binding
 * handles the clicks of all its views.
 */
public final class OnClickListener implements android.view.View.OnClickListener {
    final Listener mListener;
    /**
     * The id the binding gave this view; it never changes after construction.
     */
    final int mSourceId;

    public OnClickListener(Listener listener, int sourceId) {
        mListener = listener;
        mSourceId = sourceId;
    }

    @Override
    public void onClick(android.view.View callbackArg_0) {
        // The source id is fixed when the listener is made and passed back on every click, so one
        // binding method can tell its views apart.
        mListener._internalCallbackOnClick(mSourceId , callbackArg_0);
    }

    /**
     * Implemented by the binding classes; sourceId tells which of their views was clicked.
     */
    public interface Listener {
        void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0);
    }
}
