package com.pelnenix.view;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.appSr1E4rJug1.R;

/**
 * The parts of a list's empty state (layout empty_list_view): an icon, a title, a description
 * and an action button. Each part shows only once it is given something; what is shown can be
 * saved as an {@link EmptyListItem} and shown again later.
 */
public class EmptyListViewHolder {

    public final TextView title;
    public final Button actionButton;
    private final ImageView icon;
    private final TextView description;

    private final EmptyListItem emptyListItem;

    /**
     * Finds the empty state's parts inside the given view, all hidden.
     */
    public EmptyListViewHolder(View view) {
        this(view, new EmptyListItem());
    }

    /**
     * Finds the empty state's parts inside the given view and shows what the item saved.
     */
    public EmptyListViewHolder(View view, EmptyListItem item) {
        icon = (ImageView) view.findViewById(R.id.empty_list_icon);
        title = (TextView) view.findViewById(R.id.empty_list_title);
        description = (TextView) view.findViewById(R.id.empty_list_description);
        actionButton = (Button) view.findViewById(R.id.empty_list_action_button);
        // A null item is replaced by a new one, so everything starts hidden (icon 0, texts null).
        emptyListItem = item != null ? item : new EmptyListItem();
        // The setters both show each part and write it back into the item. The item passed in is
        // the one later changes go into.
        setIconDrawableRes(emptyListItem.iconRes);
        setTitleText(emptyListItem.titleText);
        setDescriptionText(emptyListItem.descriptionText);
        setActionButtonText(emptyListItem.actionButtonText);
    }

    /**
     * @return what the empty state shows now, to be saved and given back to the constructor
     */
    public EmptyListItem getEmptyListItem() {
        // This is the live item, not a snapshot: later setter calls change it.
        return emptyListItem;
    }

    /**
     * Hides the icon, title, description and action button.
     */
    public void hideAllElements() {
        // This also clears the item, so whatever is saved afterwards restores an all-hidden state.
        setIconDrawableRes(0);
        setTitleText(null);
        setDescriptionText(null);
        setActionButtonText(null);
    }

    /**
     * Shows the given drawable as the icon; 0 hides the icon.
     */
    public void setIconDrawableRes(int drawableRes) {
        emptyListItem.iconRes = drawableRes;
        if (drawableRes == 0) {
            // The old drawable is cleared, not only hidden.
            icon.setImageDrawable(null);
            icon.setVisibility(View.GONE);
        } else {
            icon.setImageResource(drawableRes);
            icon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the title; null hides it.
     */
    public void setTitleText(String text) {
        emptyListItem.titleText = text;
        showText(title, text);
    }

    /**
     * Shows the description; null hides it.
     */
    public void setDescriptionText(String text) {
        emptyListItem.descriptionText = text;
        showText(description, text);
    }

    /**
     * Shows the action button with the given label; null hides it.
     */
    public void setActionButtonText(String text) {
        emptyListItem.actionButtonText = text;
        showText(actionButton, text);
    }

    /**
     * The listener is not part of the saved item. It must be set again after restoring.
     */
    public void setActionButtonOnClickListener(View.OnClickListener listener) {
        actionButton.setOnClickListener(listener);
    }

    private static void showText(TextView view, String text) {
        view.setText(text);
        // Only null hides a text. An empty string still shows an empty view.
        view.setVisibility(text != null ? View.VISIBLE : View.GONE);
    }

    /**
     * What an empty state shows: texts (null when hidden) and the icon (0 when none).
     */
    public static class EmptyListItem implements Parcelable {
        private int iconRes;
        private String titleText;
        private String descriptionText;
        private String actionButtonText;

        EmptyListItem() {
        }

        /**
         * Fields must be read in the same order writeToParcel writes them.
         */
        private EmptyListItem(Parcel in) {
            iconRes = in.readInt();
            titleText = in.readString();
            descriptionText = in.readString();
            actionButtonText = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(iconRes);
            dest.writeString(titleText);
            dest.writeString(descriptionText);
            dest.writeString(actionButtonText);
        }

        public static final Parcelable.Creator<EmptyListItem> CREATOR = new Parcelable.Creator<EmptyListItem>() {
            @Override
            public EmptyListItem createFromParcel(Parcel in) {
                return new EmptyListItem(in);
            }

            @Override
            public EmptyListItem[] newArray(int size) {
                return new EmptyListItem[size];
            }
        };
    }
}
