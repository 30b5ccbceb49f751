// Stand-in for the table library's TableFixHeaders: a small working replacement with only the
// members this app calls.
package com.inqbarna.tablefixheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.inqbarna.tablefixheaders.adapters.BaseTableAdapter;

import java.util.ArrayList;

/**
 * A table whose header row stays on top and whose header column stays at the left while the body
 * is dragged under them. Every cell is sized to the adapter's getWidth(column) and getHeight(row).
 */
public class TableFixHeaders extends ViewGroup {
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuild();
        }

        @Override
        public void onInvalidated() {
            rebuild();
        }
    };

    private BaseTableAdapter adapter;
    /**
     * Cells and their view types by [row + 1][column + 1]; null when there are no cells.
     */
    private View[][] cells;
    private int[][] cellTypes;
    /**
     * Column widths and row heights by column + 1 and row + 1, so index 0 is the header.
     */
    private int[] widths = new int[0];
    private int[] heights = new int[0];
    private int scrollXPos;
    private int scrollYPos;
    private float lastX;
    private float lastY;

    public TableFixHeaders(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(BaseTableAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        rebuild();
    }

    /**
     * Makes every cell anew from the adapter; the old cells are offered back as convertView to
     * cells of the same view type.
     */
    private void rebuild() {
        SparseArray<ArrayList<View>> recycled = new SparseArray<>();
        if (cells != null) {
            for (int r = 0; r < cells.length; r++) {
                for (int c = 0; c < cells[r].length; c++) {
                    ArrayList<View> pool = recycled.get(cellTypes[r][c]);
                    if (pool == null) {
                        pool = new ArrayList<>();
                        recycled.put(cellTypes[r][c], pool);
                    }
                    pool.add(cells[r][c]);
                }
            }
        }
        removeAllViewsInLayout();
        cells = null;
        widths = new int[0];
        heights = new int[0];
        if (adapter != null && !adapter.isEmpty()) {
            int rows = Math.max(0, adapter.getRowCount());
            int columns = Math.max(0, adapter.getColumnCount());
            widths = new int[columns + 1];
            for (int c = -1; c < columns; c++) {
                widths[c + 1] = adapter.getWidth(c);
            }
            heights = new int[rows + 1];
            for (int r = -1; r < rows; r++) {
                heights[r + 1] = adapter.getHeight(r);
            }
            cells = new View[rows + 1][columns + 1];
            cellTypes = new int[rows + 1][columns + 1];
            // Children are drawn in the order they are added: the body first, then the headers
            // over it, and the corner over the headers.
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < columns; c++) {
                    addCell(r, c, recycled);
                }
            }
            for (int c = 0; c < columns; c++) {
                addCell(-1, c, recycled);
            }
            for (int r = 0; r < rows; r++) {
                addCell(r, -1, recycled);
            }
            addCell(-1, -1, recycled);
        }
        requestLayout();
        invalidate();
    }

    private void addCell(int row, int column, SparseArray<ArrayList<View>> recycled) {
        int type = adapter.getItemViewType(row, column);
        ArrayList<View> pool = recycled.get(type);
        View convertView = pool == null || pool.isEmpty() ? null : pool.remove(pool.size() - 1);
        View view = adapter.getView(row, column, convertView, this);
        cells[row + 1][column + 1] = view;
        cellTypes[row + 1][column + 1] = type;
        LayoutParams params = view.getLayoutParams();
        addViewInLayout(view, -1, params != null ? params : generateDefaultLayoutParams(), true);
    }

    private static int sum(int[] values) {
        int total = 0;
        for (int v : values) {
            total += v;
        }
        return total;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(sum(widths), widthMeasureSpec),
                resolveSize(sum(heights), heightMeasureSpec));
        if (cells == null) {
            return;
        }
        for (int r = 0; r < cells.length; r++) {
            for (int c = 0; c < cells[r].length; c++) {
                cells[r][c].measure(MeasureSpec.makeMeasureSpec(widths[c], MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(heights[r], MeasureSpec.EXACTLY));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        positionCells();
    }

    /**
     * Places the cells for the current scroll position: the headers keep their place on one
     * axis and move with the body on the other.
     */
    private void positionCells() {
        scrollXPos = Math.max(0, Math.min(scrollXPos, sum(widths) - getWidth()));
        scrollYPos = Math.max(0, Math.min(scrollYPos, sum(heights) - getHeight()));
        if (cells == null) {
            return;
        }
        int top = 0;
        for (int r = 0; r < cells.length; r++) {
            int y = r == 0 ? 0 : top - scrollYPos;
            int left = 0;
            for (int c = 0; c < cells[r].length; c++) {
                int x = c == 0 ? 0 : left - scrollXPos;
                cells[r][c].layout(x, y, x + widths[c], y + heights[r]);
                left += widths[c];
            }
            top += heights[r];
        }
    }

    /**
     * Scrolls the body to the given offset, kept within the table.
     */
    @Override
    public void scrollTo(int x, int y) {
        scrollXPos = x;
        scrollYPos = y;
        positionCells();
        invalidate();
    }

    /**
     * Dragging a finger scrolls the body with it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                scrollTo(scrollXPos + Math.round(lastX - event.getX()),
                        scrollYPos + Math.round(lastY - event.getY()));
                lastX = event.getX();
                lastY = event.getY();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
