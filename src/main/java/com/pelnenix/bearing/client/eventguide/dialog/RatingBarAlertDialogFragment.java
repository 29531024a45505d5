package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.pelnenix.appSr1E4rJug1.R;
import com.pelnenix.view.StyledRatingBar;

/**
 * Alert dialog that also sets a rating bar from the "rating" integer argument.
 */
public class RatingBarAlertDialogFragment extends AlertDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The superclass must build the dialog first because it sets rootView, which the rating
        // bar lookup needs.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Now the rootView has been set to the dialog's view so we should be able to get the ratingBar.
        if(getArguments() != null) {
            StyledRatingBar dialogRatingBar = (StyledRatingBar) rootView.findViewById(R.id.view_session_detail_main_ratingbar_dialog);
            if (dialogRatingBar != null) {
                // A missing "rating" argument reads as 0, clearing the stars.
                dialogRatingBar.setRating(getArguments().getInt("rating"));
            }
        }
        return dialog;
    }
}
