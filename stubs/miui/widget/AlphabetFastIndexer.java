// Stand-in for the vendor's alphabet index: a column of the attached list's section labels;
// touching a label scrolls the list to that section, and scrolling marks the current one.
package miui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

public class AlphabetFastIndexer extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ListView list;
    private int current = -1;

    public AlphabetFastIndexer(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    /** The labels always stand in one column here. */
    public void setVerticalPosition(boolean vertical) {
    }

    public void attatch(ListView listView) {
        list = listView;
    }

    public AbsListView.OnScrollListener decorateScrollListener(final AbsListView.OnScrollListener listener) {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                listener.onScrollStateChanged(view, scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                SectionIndexer indexer = indexer();
                if (indexer != null && total > 0) {
                    current = indexer.getSectionForPosition(first);
                    invalidate();
                }
                listener.onScroll(view, first, visible, total);
            }
        };
    }

    private SectionIndexer indexer() {
        ListAdapter adapter = list == null ? null : list.getAdapter();
        return adapter instanceof SectionIndexer ? (SectionIndexer) adapter : null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        SectionIndexer indexer = indexer();
        if (indexer == null) {
            return;
        }
        Object[] sections = indexer.getSections();
        float step = (float) getHeight() / sections.length;
        for (int i = 0; i < sections.length; i++) {
            paint.setColor(i == current ? Color.rgb(0, 120, 215) : Color.DKGRAY);
            canvas.drawText(String.valueOf(sections[i]), getWidth() / 2f, step * (i + 1) - step / 4, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        SectionIndexer indexer = indexer();
        if (indexer == null || getHeight() == 0) {
            return false;
        }
        int count = indexer.getSections().length;
        int section = Math.max(0, Math.min(count - 1, (int) (event.getY() * count / getHeight())));
        list.setSelection(indexer.getPositionForSection(section));
        return true;
    }
}
