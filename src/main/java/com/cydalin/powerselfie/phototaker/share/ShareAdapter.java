/*
 * Lists the share platforms for ShareMultiActivity, one row per entry in ShareConstants.titles,
 * with each row's icon taken from the ShareConstants.names entry at the same index. Drawing a row
 * also drops that platform from the saved selection if it is marked selected but its target is no
 * longer authorized.
 */
package com.cydalin.powerselfie.phototaker.share;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydalin.powerselfie.R;
import com.cydalin.powerselfie.util.Preferences;
import com.cydalin.powerselfie.phototaker.share.platform.ShareConstants;
import com.cydalin.powerselfie.phototaker.share.platform.ShareTargetFactory;
import com.cydalin.powerselfie.phototaker.share.platform.ShareUtils;

class ShareAdapter extends BaseAdapter {

	final ShareMultiActivity activity;
	
    /**
     * Parallel to labels by index; getCount counts labels, so names needs at least as many entries
     * as titles.
     */
    private String[] labels = ShareConstants.titles;
    private String[] packageNames = ShareConstants.names;

	ShareAdapter(ShareMultiActivity activity) {
		super();
		this.activity = activity;
	}

    public int getCount() {
        return this.labels.length;
    }

    public Object getItem(int position) {
        return labels[position];
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
    	String packageName = packageNames[position];
    	
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(activity.getApplicationContext());
            convertView = inflater.inflate(R.layout.item_share_snslist, null);
        }
        convertView.setTag(position);

        TextView title = (TextView) convertView.findViewById(R.id.share_to_title);
        ImageView icon = (ImageView) convertView.findViewById(R.id.share_item_logo);

        title.setText(labels[position]);
        icon.setImageResource(ShareUtils.getIconRes(packageName));
        // A package saved as selected whose target reports not authorized is removed from the
        // activity's selectedTargets and its preference is deleted; this runs each time the row is
        // drawn.
        if (Preferences.getBoolean(packageName, false)
        		&& !ShareTargetFactory.getTargetByName(activity, packageName).isAuthorized()) {
			activity.selectedTargets.remove(packageName);
			Preferences.remove(packageName);
		}
		return convertView;
    }
}
