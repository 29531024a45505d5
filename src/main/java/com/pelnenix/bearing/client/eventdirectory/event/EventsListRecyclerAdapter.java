/*
 * Shows the loader's flat list in a RecyclerView, using layout resource ids as view types: a
 * Calendar becomes a month header, a LightWeightEvent becomes an event row, and while hasMore is
 * set one extra position after the data shows a load-more spinner. Event rows style their action
 * button as open or download depending on whether the event's oid is in the downloaded set, and
 * pass button and delete clicks to the IEventAction listener. removeAnEvent deletes one event row
 * together with its header when that header is left with no events.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelnenix.appSr1E4rJug1.R;
import com.pelnenix.bearing.client.model.LightWeightEvent;
import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.view.StyledMaterialButton;
import com.pelnenix.view.util.ISwipable;
import com.loopeer.itemtouchhelperextension.Extension;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class EventsListRecyclerAdapter extends RecyclerView.Adapter<EventsListRecyclerAdapter.ViewHolder> {

    private List<Object> data;
    private Set<String> downloadedEventOids;
    private IEventAction eventActionListener;

    private boolean hasMore;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, @LayoutRes int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The view type is itself a layout resource id, so it can be inflated directly and then
        // matched to a holder class.
        View v = inflater.inflate(viewType, parent, false);

        ViewHolder holder;
        switch (viewType) {
            case R.layout.events_list_header:
                holder = new HeaderViewHolder(v);
                break;
            case R.layout.events_list_item:
                holder = new ItemViewHolder(v, eventActionListener);
                break;
            default:
                // The spinner row gets a plain holder, and onBindViewHolder binds nothing to it.
                holder = new ViewHolder(v);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // determine type here and perform actions
        if (holder instanceof HeaderViewHolder) {
            // load the header text
            String datePattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMMM yyyy");
            SimpleDateFormat sdf = new SimpleDateFormat(datePattern, Locale.getDefault());
            Calendar c = (Calendar) data.get(position);

            ((HeaderViewHolder) holder).title.setText(sdf.format(c.getTime()));
        } else if (holder instanceof ItemViewHolder) {
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            LightWeightEvent event = (LightWeightEvent) data.get(position);
            boolean showLine = true;
            // The divider is hidden when the next row is a header; after the last event the next
            // position maps to the spinner type, so the divider stays visible there.
            if (getItemViewType(position + 1) == R.layout.events_list_header) {
                showLine = false;
            }
            // A null downloaded set means every event is shown as not downloaded.
            itemHolder.bindView(event, downloadedEventOids != null && downloadedEventOids.contains(event.getOid()), showLine);
        }
    }

    @Override
    public int getItemCount() {
        int dataCount = 0;

        if (data != null) {
            dataCount = data.size();
        }

        if (hasMore) {
            // The extra position is the load-more spinner row.
            dataCount++;
        }

        return dataCount;
    }

    @Override
    public int getItemViewType(int position) {
        // positions outside the data show the load more spinner
        if (data == null || position > data.size() - 1 || position < 0) {
            return R.layout.sw_load_more_spinner;
        }

        // if the item is a Calendar return the header layout,
        // otherwise return the list item layout
        return data.get(position) instanceof Calendar ? R.layout.events_list_header : R.layout.events_list_item;
    }

    public void setHasMore(boolean hasMore) {
        // Notifying only on a real change keeps the spinner row from being inserted or removed
        // twice.
        if (this.hasMore != hasMore) {
            this.hasMore = hasMore;
            // The spinner row after the last data row appears or disappears.
            if (hasMore) {
                // hasMore is already set, so the last position is the spinner; with 10 data rows
                // it is inserted at 10.
                notifyItemInserted(getItemCount() - 1);
            } else {
                // hasMore is already cleared, so getItemCount equals the data size, which is where
                // the spinner was; with 10 data rows, position 10 is removed.
                notifyItemRemoved(getItemCount());
            }
        }
    }

    public boolean hasMore() {
        return hasMore;
    }

    public void swapData(List<Object> data) {
        this.data = data;
        // The whole list is refreshed because no change set is computed between the old and new
        // data.
        notifyDataSetChanged();
    }

    public void swapDownloadedEvent(Set<String> downloadedEvents) {
        // Changing the downloaded set can restyle any row's button, so all rows are rebound.
        this.downloadedEventOids = downloadedEvents;
        notifyDataSetChanged();
    }

    public void setEventActionListener(IEventAction listener) {
        // Each ItemViewHolder keeps the listener it was created with, so this must be set before
        // rows are created to reach them.
        this.eventActionListener = listener;
    }

    /**
     * Remove the event, and its section header if no other event remains under it
     */
    public void removeAnEvent(LightWeightEvent event) {

        int position = getItemPosition(event);
        int itemCountToRemove = 1;

        if (position != -1) {
            int startPositionToRemove = position;
            int previousItemPosition = position - 1;
            int nextItemPosition = position + 1;

            // Neighbours are checked before removal; an event next to an event row shares its
            // section, since a different month always has a header between them.
            boolean hasOtherEventInSameDate = getItemViewType(previousItemPosition) == R.layout.events_list_item ||
                    getItemViewType(nextItemPosition) == R.layout.events_list_item;
            boolean shouldRemoveHeader = !hasOtherEventInSameDate;

            // For [March, e1, April, e2], removing e2 at 3 sees a header at 2 and the spinner type
            // at 4, so the April header at 2 is removed too and the range (2, 2) is notified.
            data.remove(position);

            if (shouldRemoveHeader && previousItemPosition >= 0 && getItemViewType(previousItemPosition) == R.layout.events_list_header) {
                // The header sits before the removed event, so its index has not shifted.
                data.remove(previousItemPosition);
                itemCountToRemove++;
                startPositionToRemove = previousItemPosition;
            }

            notifyItemRangeRemoved(startPositionToRemove, itemCountToRemove);
        }
    }

    public int getItemPosition(LightWeightEvent event) {
        if (this.data == null) {
            return -1;
        }

        for (int i = 0 ; i < this.data.size() ; i++) {
            Object obj = this.data.get(i);
            if (obj instanceof LightWeightEvent) {
                LightWeightEvent e = (LightWeightEvent) obj;
                // Events are matched by oid, so another instance of the same event is found; the
                // first match wins.
                if (e.getOid().equals(event.getOid())) {
                    return i;
                }
            }
        }

        return -1;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        View view;

        public ViewHolder(View itemView) {
            super(itemView);
            // Holds the same view as itemView.
            view = itemView;
        }
    }

    public static class HeaderViewHolder extends ViewHolder {
        TextView title;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.list_header_title);
        }
    }

    public class ItemViewHolder extends ViewHolder
            implements View.OnClickListener, ISwipable, Extension {
        View contentView;
        View actionDelete;

        ImageView eventIcon;
        TextView eventName;
        TextView eventLocality;
        TextView eventTime;
        StyledMaterialButton actionButton;
        View divider;

        private LightWeightEvent item;
        IEventAction eventActionListener;
        private boolean isDownloaded;

        public ItemViewHolder(View itemView, IEventAction eventActionListener) {
            super(itemView);

            contentView = itemView.findViewById(R.id.content_view);
            contentView.setClickable(true);
            actionDelete = itemView.findViewById(R.id.action_delete);

            eventIcon = (ImageView) itemView.findViewById(R.id.event_icon);
            eventName = (TextView) itemView.findViewById(R.id.event_name);
            eventLocality = (TextView) itemView.findViewById(R.id.event_locality);
            eventTime = (TextView) itemView.findViewById(R.id.event_time);
            actionButton = (StyledMaterialButton) itemView.findViewById(R.id.event_action_button);
            divider = itemView.findViewById(R.id.divider);

            this.eventActionListener = eventActionListener;

            // The action button and the delete view share one onClick, which branches on the
            // clicked view's id.
            actionButton.setOnClickListener(this);
            actionDelete.setOnClickListener(this);
        }

        public void bindView(LightWeightEvent event, boolean isDownloadedEvent, boolean showLine) {
            Context context = itemView.getContext();

            eventName.setText(event.getName());
            eventLocality.setText(event.getLocality());
            String datePattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMM d, yyyy");
            SimpleDateFormat sdf = new SimpleDateFormat(datePattern, Locale.getDefault());
            // Start and end dates use the same locale pattern and are joined with a dash.
            eventTime.setText(sdf.format(event.getStartDate().getTime()) + " - " + sdf.format(event.getEndDate().getTime()));

            // While the icon loads and if loading fails, the default icon is shown.
            Glide.with(eventIcon.getContext())
                    .load(BucketUtil.parseBucketFlag(event.getIconUrl()))
                    .fitCenter()
                    .placeholder(com.pelnenix.bearing.R.drawable.ic_default)
                    .error(com.pelnenix.bearing.R.drawable.ic_default)
                    .into(eventIcon);

            // A downloaded event gets a grey open button; any other event gets the app-coloured
            // download button, with preview wording when the event is a preview.
            if (isDownloadedEvent) {
                actionButton.setTextColor(context.getResources().getColor(R.color.cc_dark_grey));
                actionButton.setStyledBackgroundColor(R.color.cc_light_grey);
                if (event.getIsPreview()) {
                    actionButton.setText(context.getText(com.pelnenix.bearing.R.string.directory_preview_event_open));
                } else {
                    actionButton.setText(context.getText(com.pelnenix.bearing.R.string.directory_event_open));
                }
            } else {
                actionButton.setTextColor(context.getResources().getColor(R.color.app_button_text_color));
                actionButton.setStyledBackgroundColor(R.color.app_button_color);
                if (event.getIsPreview()) {
                    actionButton.setText(context.getText(com.pelnenix.bearing.R.string.directory_preview_event_download));
                } else {
                    actionButton.setText(context.getText(com.pelnenix.bearing.R.string.directory_event_download));
                }
            }


            if (showLine) {
                divider.setVisibility(View.VISIBLE);
            } else {
                divider.setVisibility(View.GONE);
            }

            // Holders are recycled, so the bound event and its downloaded state are stored here
            // for onClick and isSwipable to read.
            this.isDownloaded = isDownloadedEvent;
            this.item = event;
        }

        @Override
        public void onClick(View v) {
            // Clicks are ignored when the holder was created before any listener was set.
            if (eventActionListener == null) {
                return;
            }

            switch (v.getId()) {
                case R.id.event_action_button:
                    eventActionListener.openEvent(item, isDownloaded);
                    break;
                case R.id.action_delete:
                    // Delete is passed on only for downloaded events.
                    if (isDownloaded) {
                        eventActionListener.deleteEvent(item);
                    }
                    break;
            }
        }

        @Override
        public boolean isSwipable() {
            // Only downloaded rows can be swiped open to show the delete action.
            return isDownloaded;
        }

        @Override
        public View getContentView() {
            return contentView;
        }

        @Override
        public float getActionWidth() {
            // The delete view's width is zero until it has been laid out.
            return actionDelete.getWidth();
        }
    }
}
