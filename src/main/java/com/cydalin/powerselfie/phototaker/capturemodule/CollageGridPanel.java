/*
 * Shows the nine collage layouts as a single row in a horizontal scroll view and saves the one the
 * user taps. The constructor fills gridTypes, sets one column per icon, computes the cell size,
 * sizes the grid and only then creates the adapter, because both the grid sizing and the adapter's
 * cells read cellWidth and cellHeight. A tap pauses the host, detaches it, saves the layout to
 * "multi_grid_type", resumes the host and notifies the capture helper. setCaptureHelper must
 * therefore be called before the first tap.
 */
package com.cydalin.powerselfie.phototaker.capturemodule;

import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.cydalin.powerselfie.R;
import com.cydalin.powerselfie.util.Preferences;
import com.cydalin.powerselfie.phototaker.capturemodule.util.CollageCaptureHelper;
import com.cydalin.powerselfie.phototaker.view.HScrollView;

import java.util.ArrayList;
import java.util.List;

public class CollageGridPanel {
    CollageCaptureFragment host;
    CollageCaptureHelper captureHelper;
    /**
     * squareIcons, wideIcons and gridTypes use the same order, so index i names the same layout in
     * each; the adapter relies on this.
     */
    int[] squareIcons = new int[] {
            R.drawable.multi_grid_item_1_1x1_selecter,
            R.drawable.multi_grid_item_1_2x1_selecter,
            R.drawable.multi_grid_item_1_1x2_selecter,
            R.drawable.multi_grid_item_1_3x1_selecter,
            R.drawable.multi_grid_item_1_1x3_selecter,
            R.drawable.multi_grid_item_1_2x2_selecter,
            R.drawable.multi_grid_item_1_4x1_selecter,
            R.drawable.multi_grid_item_1_1x4_selecter,
            R.drawable.multi_grid_item_1_3x3_selecter
    };
    int[] wideIcons = new int[] {
            R.drawable.multi_grid_item_1x1_selecter,
            R.drawable.multi_grid_item_2x1_selecter,
            R.drawable.multi_grid_item_1x2_selecter,
            R.drawable.multi_grid_item_3x1_selecter,
            R.drawable.multi_grid_item_1x3_selecter,
            R.drawable.multi_grid_item_2x2_selecter,
            R.drawable.multi_grid_item_4x1_selecter,
            R.drawable.multi_grid_item_1x4_selecter,
            R.drawable.multi_grid_item_3x3_selecter
    };
    List gridTypes = new ArrayList();
    private String[] gridNames = new String[] {
            "1", "h2", "v2", "h3", "v3", "4", "v4", "h4", "9"
    };

    protected HScrollView scrollView;
    private GridView gridView;
    private View rootView;
    private CollageGridAdapter adapter;
    int selectedIndex;
    int cellWidth;
    int cellHeight;

    protected CollageGridPanel(CollageCaptureFragment host, View root) {
        this.host = host;
        rootView = root;
        gridTypes.add("1x1");
        gridTypes.add("2x1");
        gridTypes.add("1x2");
        gridTypes.add("3x1");
        gridTypes.add("1x3");
        gridTypes.add("2x2");
        gridTypes.add("4x1");
        gridTypes.add("1x4");
        gridTypes.add("3x3");
        scrollView = (HScrollView) rootView
                .findViewById(R.id.multi_frame_scroll_view);
        gridView = (GridView) rootView.findViewById(R.id.multi_gridview);
        // One column per icon puts all nine layouts in one row.
        gridView.setNumColumns(squareIcons.length);
        computeCellSize();
        layoutGrid();
        adapter = new CollageGridAdapter(this);
        gridView.setAdapter(adapter);
        gridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Move events are consumed, so the GridView never sees drags; down and up still
                // reach it, so item clicks keep working.
                boolean result = false;
                if (event.getAction() == MotionEvent.ACTION_MOVE)
                    result = true;
                return result;
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View v, int position,
                    long id) {
                CollageGridPanel.this.host.pauseForGridChange();
                selectedIndex = position;
                CollageGridPanel.this.host.attachToContainer((ViewGroup) null);
                // The new type is saved before resumeAfterGridChange and notifyGridChanged run, so
                // any preference they read already has the new value.
                Preferences.putString("multi_grid_type",
                        (String) gridTypes.get(position));
                CollageGridPanel.this.host.resumeAfterGridChange();
                captureHelper.notifyGridChanged();
            }
        });
    }

    private void layoutGrid() {
        ViewGroup.LayoutParams layoutParams = gridView.getLayoutParams();
        // Without layout params the grid keeps its own size and padding.
        if (layoutParams != null) {
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            // Each cell gets a fifth of its width as extra space. For example, cellWidth 150 gives
            // (150 + 30) * 9 = 1620 px, with 15 px left padding.
            layoutParams.width = (   cellWidth + cellWidth / 5  ) * squareIcons.length;
            gridView.setLayoutParams(layoutParams);
            gridView.setPadding(cellWidth / 10, 0, 0, 0);
        }
    }

    private void computeCellSize() {
        // These defaults give square cells when the drawable's bounds cannot be read.
        int width = 300;
        int height = 300;
        DisplayMetrics metrics = new DisplayMetrics();
        host.getActivity().getWindowManager().getDefaultDisplay()
                .getMetrics(metrics);
        int minScreenSize = Math.min(metrics.widthPixels, metrics.heightPixels);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the drawable's dimensions are read; no bitmap memory is allocated.
        options.inJustDecodeBounds = true;
        try {
            BitmapFactory.decodeResource(host.getActivity().getResources(),
                    R.drawable.multi_grid_1_1x1_n, options);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        if (options.outWidth > 0 && options.outHeight > 0) {
            width = options.outWidth;
            height = options.outHeight;
        }

        // Screens narrower than 480 px fit 3 cells, others fit 4, and the result is then scaled by
        // 5/6. For example, 1080 px gives 270, then 225. 320 px gives 106, then 88.
        cellWidth = minScreenSize
                / (minScreenSize < 480 ? 3 : 4);
        cellWidth = cellWidth * 5 / 6;
        // The height keeps the drawable's aspect ratio. A 120x160 drawable with cellWidth 225
        // gives 225 * 160 / 120 = 300.
        cellHeight = cellWidth * height / width;
    }

    public void refresh() {
        adapter.reload();
        adapter.notifyDataSetChanged();
    }

    public void setCaptureHelper(CollageCaptureHelper captureHelper) {
        this.captureHelper = captureHelper;
    }
}
