package com.pelnenix.bearing.client.global.controller;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appSr1E4rJug1.R;

/**
 * A fragment showing one list. Subclasses give the layout ({@link #getContentId()}), which holds
 * a RecyclerView with id recycler_view; it gets a LinearLayoutManager unless the layout set one.
 * When the layout also holds an empty_list_view, that view shows while the list's adapter has no
 * rows, and a loading_indicator view shows while {@link #setLoading(boolean)} says so. The list's
 * scroll position is kept across a saved state.
 */
public abstract class RecyclerFragment extends Fragment {

    /**
     * The key is prefixed with the class name so it does not clash with keys subclasses put in the
     * same state.
     */
    private static final String LIST_POSITION = "RecyclerFragment.listPosition";

    private RecyclerView recyclerView;
    private View emptyView;
    private View loadingIndicator;
    /**
     * This is the adapter the observer was registered on. Keeping it lets onDestroyView unregister
     * from that same adapter even if the list's adapter changed since.
     */
    private RecyclerView.Adapter<?> observedAdapter;

    /**
     * Any change in the row count re-checks the empty view. Moves keep the count, so they are not
     * watched.
     */
    private final RecyclerView.AdapterDataObserver emptyObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyViewVisibility();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            updateEmptyViewVisibility();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyViewVisibility();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyViewVisibility();
        }
    };

    /**
     * @return the layout of this fragment
     */
    protected abstract int getContentId();

    /**
     * @return the content uri of the list's data, or null when it has none
     */
    protected Uri getListUri() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getContentId(), container, false);
        // The layout must hold recycler_view; without it the next line throws.
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        if (recyclerView.getLayoutManager() == null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        }
        emptyView = view.findViewById(R.id.empty_list_view);
        loadingIndicator = view.findViewById(R.id.loading_indicator);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter is set in the subclass's onCreateView, so it is there now.
        observedAdapter = recyclerView.getAdapter();
        // The observer is registered only when both views exist, so updateEmptyViewVisibility
        // never sees either of them null.
        if (emptyView != null && observedAdapter != null) {
            observedAdapter.registerAdapterDataObserver(emptyObserver);
            updateEmptyViewVisibility();
        }
    }

    @Override
    public void onDestroyView() {
        // This uses the same test as the registration, so only an observer that was registered
        // gets removed. Left registered, the adapter would keep the destroyed view reachable.
        if (emptyView != null && observedAdapter != null) {
            observedAdapter.unregisterAdapterDataObserver(emptyObserver);
        }
        observedAdapter = null;
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Null when the list is gone, for example when state is saved after onDestroyView. Nothing
        // is stored then.
        Parcelable position = getSavedListPositionfromLayoutManager();
        if (position != null) {
            outState.putParcelable(LIST_POSITION, position);
        }
    }

    /**
     * @return the list, which has a layout manager
     */
    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * @return the list position kept in the given saved state, or null
     */
    public Parcelable getListPositionFromBundle(Bundle savedInstanceState) {
        return savedInstanceState != null ? savedInstanceState.getParcelable(LIST_POSITION) : null;
    }

    /**
     * @return the list's current position, to be given back to its layout manager later; null
     * when the list is not there
     */
    public Parcelable getSavedListPositionfromLayoutManager() {
        if (recyclerView == null || recyclerView.getLayoutManager() == null) {
            return null;
        }
        return recyclerView.getLayoutManager().onSaveInstanceState();
    }

    /**
     * Shows or hides the layout's loading indicator, if it has one.
     */
    public void setLoading(boolean loading) {
        if (loadingIndicator != null) {
            // GONE rather than INVISIBLE, so the hidden indicator takes no space.
            loadingIndicator.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    private void updateEmptyViewVisibility() {
        emptyView.setVisibility(observedAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }
}
