package com.pelnenix.bearing.client.eventdirectory.event;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appSr1E4rJug1.R;

/**
 * This is a ViewGroup class designed to manually position the views within Event Items in
 * the My Events list. Also supports a configuration with no white card.
 */
public class MyEventsListItemLayout extends ViewGroup {

    // the circle displayed inline with the date, typically to the left of the white card
    View circle;

    // the line immediately above the circle
    View lineAboveCircle;

    // the line immediately below the circle
    View lineBelowCircle;

    // the timeline holding the circle and its lines
    View timeline;

    // the date shown next to the timeline
    View date;

    // the entire white card/shadow unit that wraps around event item content
    View whiteCard;

    //padding between objects within the view
    private int spacing;

    // this is the biggest buffer. The bottom of the timeline likes this much buffer
    //between it and the edge of the white card
    private int largeBuffer;

    // this is 1/2 the largest buffer; it accomplishes more padding between the
    //edge of the circle and the time card
    private int halfBuffer;

    /**
     * Every constructor goes through init so the child views and buffer sizes exist whichever
     * inflation path creates this layout.
     */
    public MyEventsListItemLayout(Context context) {
        super(context);
        init(context);
    }

    public MyEventsListItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MyEventsListItemLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Sets up the standard layout structure for the My Events list's event item
     * @param context
     */
    private void init(Context context)
    {
        // Inflation order fixes child order: the backdrop comes first, so the separator and date
        // are added after it and drawn above it.
        inflate(context, R.layout._list_item_event_directory_card_backdrop, this);
        inflate(context, R.layout.list_item_separator, this);
        inflate(context, R.layout._ed_list_date, this);
        spacing = getResources().getDimensionPixelSize(R.dimen.padding_small);
        largeBuffer = getResources().getDimensionPixelSize(R.dimen.padding_xlarge);
        // Rounds down half of the extra-large padding; for example, 25px gives 12px.
        halfBuffer = (int) Math.floor(largeBuffer / 2f);
    }

    /**
     * Looks the children up only after inflation, so the fields stay null until this runs;
     * whiteCard may still be null in the configuration without a card.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        circle = findViewById(R.id.cc_event_directory_timeline_dot);
        // The dimmed alpha here is the same value circleEnabled(false) restores.
        circle.setAlpha(0.3f);
        lineAboveCircle = findViewById(R.id.vertical_line_above_dot);
        lineAboveCircle.setAlpha(0.3f);
        lineBelowCircle = findViewById(R.id.vertical_line_below_dot);
        lineBelowCircle.setAlpha(0.3f);
        timeline = findViewById(R.id.cc_ed_card_timeline);
        whiteCard = findViewById(R.id.cc_event_directory_white_card);
        date = findViewById(R.id.list_item_date);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The super call only records a provisional size; setMeasuredDimension at the end replaces
        // it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // see what size we're to be, then measure each of our components' preferred sizes
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // The date and card get an unbounded height so they report their full content height, not
        // one capped by the parent.
        int dateSpecHeightUnbounded = MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED);

        int dateHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
        int dateWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);

        // this sets the bounds for the timeline
        timeline.measure(dateWidthSpec, dateHeightSpec);

        // Fixed gap between the timeline and the date/card column; the same width is taken off for
        // both.
        int horizontalSpace = getResources().getDimensionPixelSize(R.dimen.padding_large);

        // this measurement constrains the width to the available width minus the timeline and a fixed space
        int dateWidthSpecWithTimeline = MeasureSpec.makeMeasureSpec(width - timeline.getMeasuredWidth() - horizontalSpace, MeasureSpec.AT_MOST);

        date.measure(dateWidthSpecWithTimeline, dateSpecHeightUnbounded);

        // The card is optional, so every use of whiteCard checks for null first.
        if(whiteCard != null) {
            // the white card gets the same width constraint as the date
            int whiteCardSpecWidth = MeasureSpec.makeMeasureSpec(width - timeline.getMeasuredWidth() - horizontalSpace, MeasureSpec.AT_MOST);
            whiteCard.measure(whiteCardSpecWidth, dateSpecHeightUnbounded);
        }

        // calculate the height, given the sum of the start time line and the (potentially missing)
        // white card, with the proper spacing in between.
        int measuredHeight = lineAboveCircle.getMeasuredHeight() + circle.getMeasuredHeight() + largeBuffer;
        // With a card, the height adds the card and a half buffer; without one, another
        // line-above-circle height is added in its place.
        if(whiteCard != null) {
            measuredHeight += whiteCard.getMeasuredHeight() + halfBuffer;
        }
        else {
            measuredHeight += lineAboveCircle.getMeasuredHeight();
        }
        int measuredWidth = width;

        // The timeline is measured again, capped at the final row height, so its lines can stretch
        // to the row but never past it.
        int timelineSpec = MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.AT_MOST);
        timeline.measure(dateWidthSpec, timelineSpec);

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // this lays out the timeline and date in the top half of the card, with all edges adjacent
        int timelineLeft = spacing * 2;
        int timelineTop = 0;

        // position the timeline wherever measurement indicates it "should" fit
        timeline.layout(timelineLeft, timelineTop,
                timelineLeft + timeline.getMeasuredWidth(),
                timeline.getMeasuredHeight());

        // Uses the timeline's right edge plus the left offset, so the date starts one more
        // offset past the timeline.
        int dateLeft = timelineLeft + timeline.getRight();

        // this pushes the date down to align with the top of the whiteCard
        int dateTop = lineAboveCircle.getBottom();

        // The date reaches to this view's right edge; r - l is its width, as r is relative to the
        // parent.
        date.layout(dateLeft, dateTop,
                r - l,
                dateTop + date.getMeasuredHeight());

        if(whiteCard != null) {
            // then layout the whiteCard using the timeline and the date
            int whiteCardTop = dateTop + date.getBaseline() + halfBuffer;
            int whiteCardLeft = dateLeft;

            whiteCard.layout(whiteCardLeft, whiteCardTop,
                    whiteCardLeft + whiteCard.getMeasuredWidth(),
                    whiteCardTop + whiteCard.getMeasuredHeight());
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the line's space, so the row height and timeline geometry
     * stay the same.
     */
    public void bottomLineEnabled(boolean enabled) {
        lineBelowCircle.setVisibility(enabled ? VISIBLE : INVISIBLE);
    }

    public void circleEnabled(boolean enabled) {
        circle.setAlpha(enabled ? 1.0f: 0.3f);
    }
}
