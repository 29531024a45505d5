package com.pelnenix.bearing.client.eventguide.schedule.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Event;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.Days;
import org.joda.time.LocalDate;

/**
 * The schedule's day spinner. Each row's display_text is either a day written
 * "year month day weekday" (for example "2018 03 05 1", weekday 0 being Sunday) or the label of
 * the "before event" / "after event" row, which is shown as it is.
 */
public class DateSpinnerAdapter extends CursorAdapter {

    /**
     * Matches a day row only: four-digit year, two-digit month and day, then the weekday digit,
     * which is not captured. Label rows fail the match.
     */
    private static final Pattern DAY_ROW = Pattern.compile("(\\d{4}) (\\d{2}) (\\d{2}) \\d");
    private static final String DISPLAY_TEXT = "display_text";

    public DateSpinnerAdapter(Context context, Cursor cursor) {
        super(context, cursor, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_item, parent, false);
    }

    @Override
    public View newDropDownView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view.findViewById(android.R.id.text1)).setText(readableText(displayText(cursor)));
    }

    /**
     * @return the row's day as "yyyy-MM-dd", or the row's text as it is for the before/after rows;
     * null when there is no such row
     */
    public String getFormattedItem(int position) {
        Cursor cursor = getCursor();
        if (cursor == null || !cursor.moveToPosition(position)) {
            return null;
        }
        String text = displayText(cursor);
        Matcher day = text == null ? null : DAY_ROW.matcher(text);
        // "2018 03 05 1" gives "2018-03-05". Text that does not match comes back as it is, and
        // null when the cursor has no display_text column.
        return day != null && day.matches() ? day.group(1) + "-" + day.group(2) + "-" + day.group(3) : text;
    }

    /**
     * Finds the row for the day of the given time: before the event's first day the "before
     * event" row, after its last day the "after event" row, when the spinner has them; otherwise
     * the day row nearest to that day (the earlier one on a tie).
     *
     * @param event    the event the days belong to
     * @param calendar the time, in the event's time zone
     * @return the row's position, or -1 when no row fits
     */
    public int getClosestPositionToDate(Event event, Calendar calendar) {
        Cursor cursor = getCursor();
        if (cursor == null || calendar == null) {
            return -1;
        }
        // Locale.US keeps the digits ASCII, whatever the default locale, so the text compares with
        // the event's days and parses below.
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        dayFormat.setTimeZone(calendar.getTimeZone());
        String day = dayFormat.format(calendar.getTime());
        String firstDay = event.getDateFormatter().format(event.getStartDate());
        String lastDay = event.getDateFormatter().format(event.getEndDate());
        // Plain string comparison orders "yyyy-MM-dd" days as dates. This holds only while the
        // event's date formatter gives that same form.
        boolean beforeEvent = day.compareTo(firstDay) < 0;
        boolean afterEvent = day.compareTo(lastDay) > 0;

        String beforeLabel = mContext.getString(R.string.schedule_schedule_before_event);
        String afterLabel = mContext.getString(R.string.schedule_schedule_after_event);
        int closest = -1;
        int closestDistance = Integer.MAX_VALUE;
        for (int position = 0; position < cursor.getCount(); position++) {
            // getFormattedItem leaves the cursor on this position, so displayText(cursor) below
            // reads the same row.
            String rowDay = getFormattedItem(position);
            if ((beforeEvent && beforeLabel.equals(rowDay)) || (afterEvent && afterLabel.equals(rowDay))) {
                return position;
            }
            // Only day rows count toward the distance; label rows and rows without text are passed
            // over.
            if (rowDay != null && DAY_ROW.matcher(displayText(cursor)).matches()) {
                int distance = Math.abs(Days.daysBetween(LocalDate.parse(day), LocalDate.parse(rowDay)).getDays());
                // Strict "<" keeps the first row on a tie, so the earlier position wins.
                if (distance < closestDistance) {
                    closest = position;
                    closestDistance = distance;
                }
            }
        }
        return closest;
    }

    private static String displayText(Cursor cursor) {
        int index = cursor.getColumnIndex(DISPLAY_TEXT);
        return index >= 0 ? cursor.getString(index) : null;
    }

    /**
     * A day row as a readable day ("Monday, March 5"), a label row as it is.
     */
    private static String readableText(String text) {
        Matcher day = text == null ? null : DAY_ROW.matcher(text);
        if (day == null || !day.matches()) {
            return text;
        }
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes the time fields so only the day is set. Calendar months start at 0, hence
        // the "- 1".
        calendar.clear();
        calendar.set(Integer.parseInt(day.group(1)), Integer.parseInt(day.group(2)) - 1, Integer.parseInt(day.group(3)));
        return new SimpleDateFormat("EEEE, MMMM d", Locale.getDefault()).format(calendar.getTime());
    }
}
