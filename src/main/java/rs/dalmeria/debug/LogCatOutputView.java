/*
 * Displays the stored log entries as a scrolling list, two text rows per entry, and refreshes
 * whenever LogCat broadcasts a new entry. Each constructor calls init, which seeds an ArrayAdapter
 * with a snapshot from Storage. The receiver is registered in onAttachedToWindow and unregistered
 * in onDetachedFromWindow. On each broadcast the whole list is replaced with a fresh Storage
 * snapshot rather than the one received entry being appended.
 */
package rs.dalmeria.debug;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class LogCatOutputView extends ListView
{
    /**
     * Shows each new entry that LogCat broadcasts while the view is attached.
     */
    private final LogCatNotificationReceiver mReceiver = new LogCatNotificationReceiver() {
        @Override
        protected void onReceive(Context context, LogCatEntry entry) {
            // The adapter's list is replaced here, on the UI thread, and the view told at once.
            @SuppressWarnings("unchecked")
            ArrayAdapter<LogCatEntry> adapter = (ArrayAdapter<LogCatEntry>) getAdapter();
            // With notifications off, clear and addAll do not each redraw; the single
            // notifyDataSetChanged below covers both and also turns notifications back on.
            adapter.setNotifyOnChange(false);
            adapter.clear();
            // The adapter was built on the entries list from init, so clear and addAll change that
            // same list, which getView reads by position.
            adapter.addAll(Storage.read());
            adapter.notifyDataSetChanged();
        }
    };

    public LogCatOutputView(Context context) {
        super(context);
        this.init();
    }

    public LogCatOutputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    public LogCatOutputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init();
    }

    public void init()
    {
        // Storage.read returns a copy, which only the receiver below changes, on the UI thread.
        List<LogCatEntry> entries = Storage.read();
        this.setAdapter(new ArrayAdapter<LogCatEntry>(getContext(), android.R.layout.test_list_item, entries) {

            @NonNull
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // Reads the captured list directly; it is the adapter's backing list, so positions
                // stay in step after each refresh.
                LogCatEntry entry = entries.get(position);
                // Recycled rows are reused as they are and only new rows are built; child 0 is the
                // header and child 1 the message, matching the order in inflate.
                if (convertView == null)
                    convertView = inflate();
                ((TextView) ((ViewGroup) convertView).getChildAt(0)).setText(LogCatEntry.dateFormat.format(entry.time) + " " + entry.level.toChar());
                ((TextView) ((ViewGroup) convertView).getChildAt(1)).setText(entry.message);
                return convertView;
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mReceiver.register(getContext());
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistering before super stops refreshes once detachment starts, and unregister only
        // logs a warning if the receiver was never registered.
        mReceiver.unregister(getContext());
        super.onDetachedFromWindow();
    }

    /**
     * Builds each row in code: a vertical layout holding a header TextView with right layout
     * gravity, then a message TextView, with 10 pixels of bottom padding separating entries.
     */
    private LinearLayout inflate()
    {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(0, 0, 0, 10);

        LinearLayout.LayoutParams headerLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        headerLayout.gravity = Gravity.RIGHT;
        TextView header = new TextView(getContext());
        layout.addView(header);
        header.setLayoutParams(headerLayout);

        TextView message = new TextView(getContext());
        layout.addView(message);

        return layout;
    }
}
