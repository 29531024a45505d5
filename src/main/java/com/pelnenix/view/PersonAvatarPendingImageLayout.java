/*
 * A PendingImageLayout that also finds a text view for a person's initials. It extends findViews,
 * so that view is looked up in the same onFinishInflate pass as the image and progress bar.
 */
package com.pelnenix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.pelnenix.appSr1E4rJug1.R;

public class PersonAvatarPendingImageLayout extends PendingImageLayout {

    private TextView defaultInitials;

    public PersonAvatarPendingImageLayout(Context context) {
        super(context);
    }

    public PersonAvatarPendingImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PersonAvatarPendingImageLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void findViews() {
        // Calls super first so the image and progress bar fields are set as well;
        // getInitialsTextView returns null until this has run.
        super.findViews();
        this.defaultInitials = (TextView) findViewById(R.id.default_person_initials);
    }

    public TextView getInitialsTextView() {
        return defaultInitials;
    }
}
