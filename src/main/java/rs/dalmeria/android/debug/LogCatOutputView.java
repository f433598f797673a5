/*
 * ListView that shows the stored log entries, one row per entry, with a header of time and level
 * letter above the message. Each constructor calls init, which snapshots Storage and builds an
 * adapter over that snapshot. Rows are built in code by inflate rather than from a layout
 * resource.
 */
package rs.dalmeria.android.debug;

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

public class LogCatOutputView extends ListView {

    public LogCatOutputView(Context context) {
        super(context);
        init();
    }

    public LogCatOutputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LogCatOutputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The adapter wraps the copy that Storage.read returns, so it shows the entries stored at init.
     */
    public void init() {
        final List<LogCatEntry> entries = Storage.read();

        // test_list_item only satisfies the ArrayAdapter constructor; the getView override below
        // builds its rows itself.
        setAdapter(new ArrayAdapter<LogCatEntry>(getContext(), android.R.layout.test_list_item, entries) {
            @Override
            public @NonNull
            View getView(int position, View convertView, ViewGroup parent) {
                LogCatEntry entry = entries.get(position);

                // Recycled rows are reused as they are and only their two texts reset, which
                // relies on every convertView having come from inflate.
                if (convertView == null) {
                    convertView = inflate();
                }

                ((TextView) ((ViewGroup)convertView).getChildAt(0)).setText(LogCatEntry.DATE_FORMAT.format(entry.time) + " " + entry.level.toChar());
                ((TextView) ((ViewGroup)convertView).getChildAt(1)).setText(entry.message);

                return convertView;
            }
        });
    }

    /**
     * Child 0 is the header and child 1 the message; getView finds both by these indexes.
     */
    private LinearLayout inflate() {
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // 10 px of bottom padding separates consecutive rows.
        linearLayout.setPadding(0, 0, 0, 10);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.RIGHT;

        TextView header = new TextView(getContext());
        linearLayout.addView(header);
        header.setLayoutParams(layoutParams);

        TextView message = new TextView(getContext());
        linearLayout.addView(message);

        return linearLayout;
    }
}
