/*
 * Collects the networks to share to, then turns them and the photos into upload tasks. onCreate
 * re-picks the saved one-click networks that are still bound and authorised. List taps either
 * toggle a bound network in selectedTargets or start its sign-in, whose result comes back through
 * onAuthorizeResult. send checks the selection and the network, builds one ShareItem per network
 * and existing photo, and hands them to ShareUtils.startShare. The location screen answers through
 * onActivityResult with request code 1.
 */
package com.cydalin.powerselfie.phototaker.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cydalin.common.ToastUtils;
import com.cydalin.powerselfie.R;
import com.cydalin.powerselfie.phototaker.activity.BaseActivity;
import com.cydalin.powerselfie.phototaker.share.location.LocationFinder;
import com.cydalin.powerselfie.phototaker.share.platform.ShareConstants;
import com.cydalin.powerselfie.phototaker.share.platform.ShareTarget;
import com.cydalin.powerselfie.phototaker.share.platform.ShareTargetFactory;
import com.cydalin.powerselfie.phototaker.share.platform.ShareUtils;
import com.cydalin.powerselfie.util.Preferences;

import sns.api.model.ShareItem;

import java.io.File;
import java.util.ArrayList;

/**
 * Shares the photos of the "image_paths" extra to several social networks at once: the networks
 * are listed (ShareAdapter), a bound one is picked or unpicked by a tap, an unbound one is signed
 * in first; a text and a nearby place can be added. Send queues one task per photo and network and
 * remembers the networks as the one-click choice ("one_click_selected").
 */
public class ShareMultiActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        View.OnClickListener, ShareContent {
    /** Names of the picked networks. */
    final ArrayList<String> selectedTargets = new ArrayList<String>();
    /**
     * Never null after onCreate: a missing extra becomes an empty list.
     */
    private ArrayList<String> imagePaths;
    private ListView listView;
    private ShareAdapter adapter;
    private EditText descText;
    private TextView locationText;
    /**
     * Starts empty, so items carry an empty place when none was picked.
     */
    private String location = "";
    /**
     * The network whose sign-in was started last; its dialog is dismissed in onDestroy.
     */
    private ShareTarget signingIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_share);
        imagePaths = getIntent().getStringArrayListExtra("image_paths");
        if (imagePaths == null) {
            imagePaths = new ArrayList<String>();
        }
        findViewById(R.id.share_back_butn).setOnClickListener(this);
        findViewById(R.id.share_send_butn).setOnClickListener(this);
        findViewById(R.id.share_location).setOnClickListener(this);
        descText = (EditText) findViewById(R.id.share_img_desc);
        locationText = (TextView) findViewById(R.id.share_location_text);
        listView = (ListView) findViewById(R.id.share_snslist);
        // In multiple-choice mode the list flips an item's check before onItemClick runs, so the
        // handler reads the new state.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        adapter = new ShareAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // The last one-click choice is picked again where the network is still bound.
        String last = Preferences.getString("one_click_selected", "[]");
        // Uses the same "[a, b]" parsing as the one-click dialog; a name is kept only if indexOf
        // finds it and the network is both bound in Preferences and still authorised.
        for (String name : last.substring(1, last.length() - 1).split(", ")) {
            int position = ShareUtils.indexOf(name);
            if (position >= 0 && Preferences.getBoolean(name, false)
                    && ShareTargetFactory.getTargetByName(this, name).isAuthorized()) {
                selectedTargets.add(name);
                listView.setItemChecked(position, true);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A list position is used directly as an index into ShareConstants.names.
        String name = ShareConstants.names[position];
        ShareTarget target = ShareTargetFactory.getTargetByName(this, name);
        if (Preferences.getBoolean(name, false) && target.isAuthorized()) {
            if (listView.isItemChecked(position)) {
                selectedTargets.add(name);
            } else {
                selectedTargets.remove(name);
            }
        } else {
            // Unchecked again because the network is not usable until sign-in succeeds; a
            // successful sign-in checks it.
            listView.setItemChecked(position, false);
            signingIn = target;
            target.share(this, this);
        }
    }

    @Override
    public void onAuthorizeResult(int code, boolean success) {
        if (success) {
            // The code is used both as an index into names and as the list position to check.
            String name = ShareConstants.names[code];
            Preferences.putBoolean(name, true);
            // Guards against a duplicate when the network was already picked.
            if (!selectedTargets.contains(name)) {
                selectedTargets.add(name);
            }
            listView.setItemChecked(code, true);
            adapter.notifyDataSetChanged();
        } else {
            ToastUtils.show(R.string.share_error_oauth_failed, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.share_back_butn:
            finish();
            break;
        case R.id.share_location:
            startActivityForResult(new Intent(this, LocationFinder.class), 1);
            break;
        case R.id.share_send_butn:
            send();
            break;
        default:
            break;
        }
    }

    private void send() {
        if (selectedTargets.isEmpty()) {
            ToastUtils.show(R.string.share_warning_no_selected, Toast.LENGTH_SHORT);
            return;
        }
        // A network type of 0 stops the send with the network error toast.
        if (ShareUtils.getNetworkType(this) == 0) {
            ToastUtils.show(R.string.common_network_error, Toast.LENGTH_SHORT);
            return;
        }
        String text = descText.getText().toString();
        // One timestamp is shared by every item of this send.
        String time = String.valueOf(System.currentTimeMillis());
        ArrayList<ShareItem> items = new ArrayList<ShareItem>();
        for (String target : selectedTargets) {
            // Numbering restarts for each network and counts only files that exist.
            int count = 0;
            for (String path : imagePaths) {
                File file = new File(path);
                if (file.exists()) {
                    // With several paths and the text "hi", a network gets "hi _1", "hi _2" and so
                    // on, and a missing first file makes the second one "hi _1". With a single
                    // path the text stays as typed.
                    String itemText = imagePaths.size() == 1 ? text : text + " _" + ++count;
                    ShareItem item = new ShareItem(path, target, itemText, location, "", "", time);
                    item.setFileSize((int) file.length());
                    items.add(item);
                }
            }
        }
        // The one-click choice is saved only when startShare accepts the items; otherwise the
        // screen stays open and shows the no-image toast.
        if (ShareUtils.startShare(items, this)) {
            Preferences.putString("one_click_selected", selectedTargets.toString());
            ToastUtils.show(R.string.share_upload, Toast.LENGTH_SHORT);
            finish();
        } else {
            ToastUtils.show(R.string.share_warning_no_image, Toast.LENGTH_SHORT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the location screen started from onClick; a cancelled pick leaves
        // the location unchanged.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
            location = data.getStringExtra("location");
            locationText.setText(location);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when no sign-in was started.
        if (signingIn != null) {
            signingIn.dismissDialog();
        }
    }
}
