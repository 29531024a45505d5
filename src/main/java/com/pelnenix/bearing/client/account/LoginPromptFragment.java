package com.pelnenix.bearing.client.account;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.databinding.LoginPromptBinding;

/**
 * The prompt that asks the user to sign in to the selected event: the event's logo and a welcome
 * with its name, a sign-in button and a close button (see {@link LoginPromptViewModel}). It is
 * shown over the event guide's home with the tag {@link #TAG}.
 */
public class LoginPromptFragment extends DialogFragment {

    public static final String TAG = LoginPromptFragment.class.getSimpleName();

    private LoginPromptViewModel viewModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no event selected, the prompt still shows, with a null logo and name.
        Event event = Event.getSelectedEvent();
        viewModel = new LoginPromptViewModel(event == null ? null : event.getEventThumbUrl(),
                event == null ? null : event.getName());
        LoginPromptBinding binding = LoginPromptBinding.inflate(inflater, container, false);
        binding.setViewModel(viewModel);
        return binding.getRoot();
    }

    /**
     * A prompt closed without signing in lets the guide dispatch the player actions that waited
     * while it showed.
     */
    @Override
    public void onDetach() {
        // viewModel is null if the view was never created; detaching then tells the model nothing.
        if (viewModel != null) {
            // Passes the activity the fragment is leaving, read before super.onDetach runs.
            viewModel.onDetach(getActivity());
        }
        super.onDetach();
    }
}
