/*
 * Shows the ShareUtils task list and polls it while uploads are active. refresh reloads the tasks,
 * redraws the list and schedules itself again 500 ms later if any task is waiting or uploading.
 * onResume starts this loop and onPause cancels the pending run, so it never polls while the
 * screen is hidden.
 */
package com.cydalin.powerselfie.phototaker.share;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cydalin.powerselfie.R;
import com.cydalin.powerselfie.phototaker.activity.BaseActivity;
import com.cydalin.powerselfie.phototaker.share.platform.ShareConstants;
import com.cydalin.powerselfie.phototaker.share.platform.ShareUtils;

import sns.api.model.ShareItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The upload manager: lists the queued share tasks (network, photo) with their state, and
 * refreshes the list while any is still waiting or uploading.
 */
public class ShareTasksActivity extends BaseActivity {
    /**
     * Indexed directly by getState(), so only states 0 to 3 can be shown; any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[] STATE_TEXTS = { R.string.share_task_waiting, R.string.share_upload,
            R.string.share_success, R.string.share_fail };

    /**
     * Created with the activity on the main thread, so refresher runs there and may touch the
     * list.
     */
    private final Handler handler = new Handler();
    /**
     * Replaced wholesale by each refresh; the adapter reads whichever list is current.
     */
    private List<ShareItem> tasks = new ArrayList<ShareItem>();
    private TaskAdapter adapter;

    private final Runnable refresher = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_manager);
        findViewById(R.id.upload_back_butn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ListView list = (ListView) findViewById(R.id.upload_list);
        list.setEmptyView(findViewById(R.id.upload_empty));
        adapter = new TaskAdapter();
        list.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes the pending refresh so polling stops while the screen is hidden.
        handler.removeCallbacks(refresher);
    }

    final void refresh() {
        tasks = ShareUtils.getTasks();
        adapter.notifyDataSetChanged();
        for (ShareItem task : tasks) {
            // One active task is enough; the break keeps a single pending post per refresh.
            if (task.getState() == ShareItem.STATE_WAITING || task.getState() == ShareItem.STATE_UPLOADING) {
                handler.postDelayed(refresher, 500);
                break;
            }
        }
    }

    private class TaskAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return tasks.size();
        }

        @Override
        public Object getItem(int position) {
            return tasks.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change when the list is reloaded.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows reuse the platform two-line layout: text1 holds the network and file name,
                // text2 the state.
                convertView = LayoutInflater.from(ShareTasksActivity.this)
                        .inflate(android.R.layout.simple_list_item_2, parent, false);
            }
            ShareItem task = tasks.get(position);
            int index = ShareUtils.indexOf(task.getTarget());
            // Falls back to the raw target name when ShareUtils.indexOf finds no title for it.
            String target = index >= 0 ? ShareConstants.titles[index] : task.getTarget();
            ((TextView) convertView.findViewById(android.R.id.text1))
                    .setText(target + "  " + new File(task.getImagePath()).getName());
            ((TextView) convertView.findViewById(android.R.id.text2)).setText(STATE_TEXTS[task.getState()]);
            return convertView;
        }
    }
}
