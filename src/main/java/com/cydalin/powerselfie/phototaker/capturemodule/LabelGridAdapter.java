/*
 * Supplies the bottom category tabs: one cell per string resource id given to setLabels, each
 * drawn over a selected or normal background color. One selected index, starting at 0, is changed
 * through setSelected, which redraws the grid. setLabels and setItemSize must both be called
 * before the grid asks for cells, because getCount reads the array and the size is applied only
 * when a cell is first inflated.
 */
package com.cydalin.powerselfie.phototaker.capturemodule;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cydalin.powerselfie.R;

/**
 * 预设下方的标签.
 */
public class LabelGridAdapter extends BaseAdapter {
    private Context context;

    /**
     * -1, or any index outside the label range, leaves every cell in the normal color.
     */
    private int selected;

    private int[] labelIds;

    private int itemWidth;

    private int itemHeight;

    public LabelGridAdapter(Context context) {
        this.context = context;
        selected = 0;
    }

    public int getSelected() {
        return selected;
    }

    public void setSelected(int sel) {
        selected = sel;
        notifyDataSetChanged();
    }

    public void setItemSize(int width, int height) {
        itemWidth = width;
        itemHeight = height;
    }

    public void setLabels(int[] labels) {
        labelIds = labels;
    }

    @Override
    public int getCount() {
        // Fails if setLabels has not yet been called, since the array is still null.
        return labelIds.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns no item, so click handlers work from the position alone.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ItemHolder holder;
        // Inflates and tags a new cell only when there is none to reuse; a recycled cell gets its
        // holder back from the tag.
        if (view == null) {
            holder = new ItemHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.chrome_labelitem, null, false);
            // The size is fixed at inflation, so a setItemSize call made later does not change
            // cells already created.
            view.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemHeight));
            holder.background = view.findViewById(R.id.inside_linear_layout);
            holder.label = (TextView) view.findViewById(R.id.item_label_info);
            view.setTag(holder);
        } else {
            holder = (ItemHolder) view.getTag();
        }
        // Recycled cells are recolored on every bind, so no earlier selection color stays behind.
        if (selected == position) {
            holder.background.setBackgroundColor(context.getResources().getColor(
                    R.color.chrome_capture_panel_bottom_bg_selected));
        } else {
            holder.background.setBackgroundColor(context.getResources().getColor(
                    R.color.chrome_capture_panel_bottom_bg_normal));
        }
        //Set the indication label.
        holder.label.setText(context.getResources().getString(labelIds[position]));
        return view;
    }
}
