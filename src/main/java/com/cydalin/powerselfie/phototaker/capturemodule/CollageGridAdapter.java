/*
 * Fills the collage layout grid with one icon per layout. The icon set comes from the
 * "preview_aspect_ratio" preference: "4:3" picks the wide icons, and any other value, including
 * the default "1:1", picks the square ones. The cell whose index in panel.gridTypes matches the
 * saved "multi_grid_type" is drawn as selected. reload re-reads both preferences, and the panel
 * then calls notifyDataSetChanged.
 */
package com.cydalin.powerselfie.phototaker.capturemodule;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.cydalin.powerselfie.R;
import com.cydalin.powerselfie.util.Preferences;

class CollageGridAdapter extends BaseAdapter {
    final CollageGridPanel panel;
    private String selectedType;
    private int[] icons;

    public CollageGridAdapter(CollageGridPanel panel) {
        this.panel = panel;
        if ("4:3".equals(Preferences.getString(
                "preview_aspect_ratio", "1:1"))) {
            icons = panel.wideIcons;
        } else {
            icons = panel.squareIcons;
        }
        selectedType = Preferences.getString("multi_grid_type",
                "2x2");
        // If the saved type is not in gridTypes, indexOf gives -1 and no cell is selected. reload
        // does not update this index.
        panel.selectedIndex = panel.gridTypes.indexOf(selectedType);
    }

    public void reload() {
        selectedType = Preferences.getString("multi_grid_type",
                "2x2");
        if ("4:3".equals(Preferences.getString(
                "preview_aspect_ratio", "1:1"))) {
            icons = panel.wideIcons;
        } else {
            icons = panel.squareIcons;
        }
    }

    @Override
    public int getCount() {
        return icons.length;
    }

    @Override
    public Object getItem(int position) {
        return icons[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GridViewHolder holder = null;
        // A new cell is inflated only when there is no view to recycle; a recycled cell reuses its
        // holder from the tag.
        if (convertView == null) {
            holder = new GridViewHolder(this);
            // The view is inflated with no parent, so its size is set explicitly from the panel's
            // computed cell width and height.
            convertView = LayoutInflater.from(panel.host.getActivity()).inflate(
                    R.layout.gallery_item, null);
            convertView.setLayoutParams(new AbsListView.LayoutParams(
                    panel.cellWidth, panel.cellHeight));
            holder.iconView = (ImageView) convertView
                    .findViewById(R.id.multi_grid_item_image);
            convertView.setTag(holder);
        } else {
            holder = (GridViewHolder) convertView.getTag();
        }
        holder.iconView.setBackgroundResource(icons[position]);
        // For example, the default "2x2" is index 5 in gridTypes, so cell 5 is selected.
        if (panel.gridTypes.indexOf(selectedType) == position) {
            holder.iconView.setSelected(true);
        } else {
            holder.iconView.setSelected(false);
        }
        return convertView;
    }
}
