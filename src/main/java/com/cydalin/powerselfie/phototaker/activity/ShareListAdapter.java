/*
 * Supplies one row per share target to PhotoShareSettingActivity's list, taking each title and
 * preference key from the activity's arrays at the same position. Each row shows the title, plus a
 * bound or unbound icon and status decided by the stored preference and the target's
 * authorization. The row is tagged with its position so the activity can update it directly.
 */
package com.cydalin.powerselfie.phototaker.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydalin.powerselfie.R;
import com.cydalin.powerselfie.util.Preferences;
import com.cydalin.powerselfie.phototaker.share.platform.ShareTarget;
import com.cydalin.powerselfie.phototaker.share.platform.ShareTargetFactory;
import com.cydalin.powerselfie.phototaker.share.platform.ShareUtils;

class ShareListAdapter extends BaseAdapter {
    final PhotoShareSettingActivity activity;

    ShareListAdapter(PhotoShareSettingActivity a) {
        activity = a;
    }

    @Override
    public int getCount() {
        // prefKeys is read at the same positions, so it must be at least as long as titles.
        return activity.titles.length;
    }

    @Override
    public Object getItem(int position) {
        return activity.titles[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ShareViewHolder holder;
        String prefKey = activity.prefKeys[position];
        // Rows are recycled. The holder kept under a tag key avoids repeated findViewById calls.
        if (convertView == null) {
            holder = new ShareViewHolder(this);
            // Row views are inflated without a parent and then found once, at creation time,
            // through the holder.
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_power_selfie_share, null);
            holder.titleView = (TextView) convertView
                    .findViewById(R.id.tv_item_powerselfie_share_title);
            holder.iconView = (ImageView) convertView
                    .findViewById(R.id.iv_item_powerselfie_share_icon);
            holder.statusView = (TextView) convertView
                    .findViewById(R.id.tv_item_powerselfie_share_status);
            convertView.setTag(R.id.tv_item_powerselfie_share_title, holder);
        } else {
            holder = (ShareViewHolder) convertView.getTag(R.id.tv_item_powerselfie_share_title);
        }
        // The row's own tag is its position: PhotoShareSettingActivity finds a row by it.
        convertView.setTag(position);
        holder.titleView.setText(activity.titles[position]);
        // A stored bound flag is checked against the target. If the target is no longer
        // authorized, the row shows unbound and the stale flag is removed, so later taps treat the
        // target as unbound and start authorization again.
        boolean login=Preferences.getBoolean(prefKey, false);
        if(login){
            ShareTarget shareTarget=ShareTargetFactory.getTargetByName(activity, prefKey);
            if(!shareTarget.isAuthorized()){
                holder.statusView.setText(R.string.str_power_selfie_item_bind_status_unbind);
                holder.iconView.setImageResource(ShareUtils.getUnboundIcon(prefKey));
                Preferences.remove(prefKey);
            }else{
                // The status shows the account user name when one is present, else the bound text.
                if (shareTarget.getApi().getUserName() != null)
                    holder.statusView.setText(shareTarget.getApi().getUserName());
                else
                    holder.statusView.setText(R.string.str_power_selfie_item_bind_status_bind);
                holder.iconView.setImageResource(ShareUtils.getBoundIcon(prefKey));
            }
        }else{
            holder.statusView.setText(R.string.str_power_selfie_item_bind_status_unbind);
            holder.iconView.setImageResource(ShareUtils.getUnboundIcon(prefKey));
        }
        return convertView;
    }
}
