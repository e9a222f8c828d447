/*
 * Builds and drives a full-screen share sheet over PhotoPreviewActivity for one photo path kept in
 * imagePaths. Construction inflates the layout, adds icon rows that depend on the locale, and
 * wraps the content in a SharePopupWindow; showAtGravity then displays it. onClick checks the
 * choice (network, installed app, mail client), records selectedId and selectedView, and starts
 * the slide-out. When the slide-out ends, handler message 1 closes the window and, unless cancel
 * or the backdrop was chosen, calls activity.onShareSelected(). handleSelection dispatches on the
 * stored selectedId to a direct share, the multi-share screen, a one-click share through
 * ShareUtils, or the system chooser.
 */
package com.cydalin.powerselfie.phototaker.share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Toast;

import com.cydalin.common.ToastUtils;
import com.cydalin.powerselfie.R;
import com.cydalin.powerselfie.util.DeviceUtils;
import com.cydalin.powerselfie.util.Preferences;
import com.cydalin.powerselfie.phototaker.analytics.Analytics;
import com.cydalin.powerselfie.phototaker.activity.PhotoPreviewActivity;
import com.cydalin.powerselfie.phototaker.dialog.OneClickShareDialog;
import com.cydalin.powerselfie.phototaker.dialog.ShareDialogListener;
import com.cydalin.powerselfie.phototaker.share.platform.ShareConstants;
import com.cydalin.powerselfie.phototaker.share.platform.ShareTargetFactory;
import com.cydalin.powerselfie.phototaker.share.platform.ShareUtils;
import com.cydalin.powerselfie.wxapi.WechatApi;
import com.cydalin.powerselfie.wxapi.WechatInstallChecker;

import sns.api.model.ShareItem;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SharePopupController implements View.OnClickListener {

	private Button otherShareButton;
	private Button cancelButton;
	private Button oneClickShareButton;
	/**
	 * The direct-share paths and handler message 2 read index 0, so setImagePath must have run
	 * before any of them.
	 */
	ArrayList imagePaths = new ArrayList();
	/**
	 * prepareShareItems rebuilds this from oneClickTargets and imagePaths before each one-click
	 * share.
	 */
	ArrayList shareItems = new ArrayList();

	private LinearLayout multiShareLayout;
	/**
	 * Every top-row icon gets this same view id, so onClick and handleSelection tell those icons
	 * apart only by their tag, a target package string.
	 */
	private final int buttonViewId = 100000;

	/**
	 * Each bottom-row platform icon gets this id; handleSelection has no case for it, so such a
	 * selection falls to default.
	 */
	public final int imageViewId = 100001;
	private ShareLinearLayout topShareLayout;
	private ShareLinearLayout bottomShareLayout;
	private View contentView;
	private LinearLayout contentLayout;
	private LinearLayout dismissLayout;
	private LinearLayout shareTipLayout;
	SharePopupWindow popupWindow;
	
    private int[] shareIconIds = {
    	R.drawable.multi_sina_bg,
    	R.drawable.multi_qzone_bg,
    	R.drawable.multi_tencent_bg,
    	R.drawable.multi_renren_bg,
    	R.drawable.multi_douban_bg,
    	R.drawable.multi_facebook_bg,
    	R.drawable.multi_twitter_bg
    	};
    
    /**
     * Parallel to shareTargetPackages: index i pairs an icon with the tag set on it in the
     * Chinese-locale top row.
     */
    private int[] oneClickIconIds = new int[] {
    	R.drawable.sns_qzone_btn_bg,
		R.drawable.sns_wechatf_btn_bg,
		R.drawable.sns_wechatg_btn_bg,
    	R.drawable.sns_instagram_btn_bg,
    	R.drawable.sns_whatsapp_btn_bg,
    	R.drawable.sns_mail_btn_bg
        };
    
    /**
     * These strings are also compared by fixed index in onClick and handleSelection. Indices 1 and
     * 2 go to the WechatApi, 5 goes to mail, and 0, 3 and 4 go to shareImageTo as package names.
     */
    private String[] shareTargetPackages = {
      	"com.qzone",
      	"com.tencent.mm.friends",
      	"com.tencent.mm.group",
      	"com.instagram.android",
      	"com.whatsapp",
      	"com.mail",
      	};
	
    /**
     * These are the same six tags as shareTargetPackages in another order, used outside the
     * Chinese locale. Tags are compared by value, so the fixed indices of shareTargetPackages
     * still pick the right branch.
     */
    private int[] fallbackIconIds = {
        	R.drawable.sns_instagram_btn_bg,
        	R.drawable.sns_whatsapp_btn_bg,
        	R.drawable.sns_mail_btn_bg,
        	R.drawable.sns_qzone_btn_bg,
        	R.drawable.sns_wechatf_btn_bg,
        	R.drawable.sns_wechatg_btn_bg
        };
    
    private String[] fallbackTargetPackages = {
    	"com.instagram.android",
    	"com.whatsapp",
    	"com.mail",
    	"com.qzone",
    	"com.tencent.mm.friends",
    	"com.tencent.mm.group",
        };
	
    /**
     * Parallel to platformNames. addShareIcons uses indices 0–1 in the Chinese locale and 2–3
     * otherwise.
     */
    private int[] platformIconIds = {
        	R.drawable.popup_sina_bg,
        	R.drawable.popup_tencent_bg,
        	R.drawable.popup_facebook_bg,
        	R.drawable.popup_twitter_bg
            };
        
        private String[] platformNames = {
        	"sina",
        	"tencent",
        	"facebook",
        	"twitter"
            };

	/**
	 * A value of 0 means nothing is chosen. onClick stores the clicked view's id here, and the
	 * back key resets it to 0.
	 */
	int selectedId = 0;
	View selectedView;
	private int gravity;

	/**
	 * Set when a click starts the dismiss, and again on animation start; cleared when the
	 * slide-out ends. While it is true, the key listener does not consume the back key.
	 */
	boolean animating = false;
	ViewGroup backgroundView;
	private View anchorView;
	PhotoPreviewActivity activity;

	/**
	 * loadOneClickTargets refills oneClickTargets; setup copies every name from targetNames into
	 * allTargets.
	 */
	private ArrayList oneClickTargets = new ArrayList();
	private ArrayList allTargets = new ArrayList();
	private String[] targetNames = ShareConstants.names;

    /**
     * Message 1 comes from onAnimationEnd. It closes the window, then reports the pick unless
     * selectedView is the cancel button or the backdrop, or is null after a back press. Message 2
     * comes 200 ms after shareOther launches the chooser and reports the first image as shared.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
                if (selectedView != null) {
                    switch (selectedView.getId()) {
                    case R.id.share_cancel_btn:
                    case R.id.share_popup_root:
                        // do nothing
                        break;

                    default:
                        activity.onShareSelected();
                        break;
                    }
                }
            } else if (msg.what == 2) {
            	activity.onImageShared((String) imagePaths.get(0));
			}
        };
    };

	/**
	 * Reads the status_bar_height resource id from the platform's internal dimen class by
	 * reflection, then converts it to pixels. If any step throws, the result stays 0 and the sheet
	 * gets no top padding.
	 */
	static public int getStatusBarHeight(Context context) {
	    int result = 0;
	    try {
	        Class<?> c = Class.forName("com.android.internal.R$dimen");
	        Object o = c.newInstance();
	        Field field = c.getField("status_bar_height");
	        int resId = Integer.parseInt(field.get(o).toString());
	        result = context.getResources().getDimensionPixelSize(resId);
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return result;
	};

    /**
     * Builds a new controller for a single photo, shows it anchored at the bottom, and returns it
     * for the caller to keep.
     */
    public static SharePopupController createInstance(SharePopupController currentPopupController,
            View container, ViewGroup backgroundView, PhotoPreviewActivity activity, String overrideImagePath,
            boolean showShareTip) {
    	SharePopupController newPopupController = new SharePopupController(container, backgroundView, activity,
    			showShareTip);
        newPopupController.setImagePath(overrideImagePath);
        newPopupController.showAtGravity(Gravity.BOTTOM);
        return newPopupController;
    }

    public SharePopupController(View container, ViewGroup backgroundView, PhotoPreviewActivity activity,
        boolean showShareTip) {
        this.anchorView = container;
        this.backgroundView = backgroundView;
        this.activity = activity;
        setup(showShareTip);
    }

    /**
     * The order matters: createPopupWindow reads contentView, contentLayout, shareTipLayout and
     * dismissLayout, and initViews is what assigns them.
     */
    private void setup(boolean showShareTip) {
        initViews(showShareTip);
        createPopupWindow();
        
        for (int i = 0; i < targetNames.length; i++) {
        	allTargets.add(targetNames[i]);
		}
    }

    /**
     * Inflates the sheet, routes every clickable part to this listener, and adds the icon rows. An
     * alpha of 160 out of 255 keeps the backdrop partly see-through; showAtGravity sets the same
     * value again after a dismiss has cleared it.
     */
    private void initViews(boolean showShareTip) {
        contentView = View.inflate(activity, R.layout.popup_share_integration, null);
        contentView.getBackground().setAlpha(160);
        contentLayout = (LinearLayout) contentView.findViewById(R.id.content_layout);
        dismissLayout = (LinearLayout) contentView.findViewById(R.id.share_popup_root);
        shareTipLayout = (LinearLayout) contentView.findViewById(R.id.share_tip_layout);
    	if (showShareTip) {
    		shareTipLayout.setVisibility(View.VISIBLE);
		} else {
			shareTipLayout.setVisibility(View.GONE);
		}
        
        // The content view must be able to take focus so that its key listener receives the back
        // key.
        contentView.setFocusableInTouchMode(true);
        contentView.setFocusable(true);

        topShareLayout = (ShareLinearLayout) contentView.findViewById(R.id.top_share_layout);
        // Top-row icons report clicks through this listener; the bottom row gets no click listener
        // here.
        topShareLayout.setItemClickListener(this);
    	multiShareLayout = (LinearLayout) contentView.findViewById(R.id.share_to_multiple);
		multiShareLayout.setOnClickListener(this);

        bottomShareLayout = (ShareLinearLayout) contentView.findViewById(R.id.bottom_share_layout);

        dismissLayout.setOnClickListener(this);
        contentView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back while idle clears the choice, so message 1 only closes the window and skips
                // onShareSelected. During an animation the key is passed on unconsumed.
                if (keyCode == KeyEvent.KEYCODE_BACK && !animating) {
                    selectedId = 0;
                    selectedView = null;
                    animateDismiss();
                    return true;
                }
                return false;
            }
        });

        // An OutOfMemoryError while creating icons is caught, so the sheet is still built with
        // whatever icons were added before the error.
        try {
            addShareIcons();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

    	otherShareButton = (Button) contentView.findViewById(R.id.share_other_btn);
        cancelButton = (Button) contentView.findViewById(R.id.share_cancel_btn);
    	oneClickShareButton = (Button) contentView.findViewById(R.id.share_one_click_btn);
        
        otherShareButton.setOnClickListener(this);
        oneClickShareButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    /**
     * Clears the backdrop at once and slides the content out. The window itself closes only when
     * handler message 1 arrives from onAnimationEnd, so dismissal finishes after this method
     * returns.
     */
    private void dismissWithAnimation() {
        contentView.getBackground().setAlpha(0);

        Animation dismissAnim = AnimationUtils.loadAnimation(activity, R.anim.dismiss_to_bottom);
        contentLayout.setAnimation(dismissAnim);
        contentLayout.setVisibility(View.GONE);
        dismissAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
			public void onAnimationEnd(Animation animation) {
				handler.sendEmptyMessage(1);
				animating = false;
            }
        });
        
        // The tip strip slides out upward only if it was showing.
        if(shareTipLayout.getVisibility() == View.VISIBLE) {
    		Animation tipDismissAnim = AnimationUtils.loadAnimation(activity, R.anim.dismiss_to_top);
    		shareTipLayout.setAnimation(tipDismissAnim);
    		shareTipLayout.setVisibility(View.GONE);
    		tipDismissAnim.start();
        }
        dismissAnim.start();
    }

    /**
     * Width and height fill the parent, so the window covers the screen and the backdrop layout
     * can take taps outside the content. The entry animations for content, tip and backdrop are
     * attached here, before the window is first shown.
     */
    private void createPopupWindow() {
        popupWindow = new SharePopupWindow(this, anchorView.getContext());
        popupWindow.setBackgroundDrawable(null);
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setWidth(LayoutParams.FILL_PARENT);
        popupWindow.setHeight(LayoutParams.FILL_PARENT);

        Animation popupAnim = AnimationUtils.loadAnimation(activity, R.anim.show_from_bottom);
        contentLayout.setAnimation(popupAnim);
        
        if (!(shareTipLayout == null)) {
            if(shareTipLayout.getVisibility() == View.VISIBLE) {
        		Animation tipPopupAnim = AnimationUtils.loadAnimation(activity, R.anim.show_from_top);
        		shareTipLayout.setAnimation(tipPopupAnim);
            }
		}

        Animation dismissAnim = AnimationUtils.loadAnimation(activity, R.anim.fade_popup_in);
        dismissLayout.setAnimation(dismissAnim);
        
        // Top padding equal to the status bar height keeps the content below the status bar; the
        // padding is 0 when getStatusBarHeight fails.
        contentView.setPadding(0, getStatusBarHeight(anchorView.getContext()), 0, 0);

        popupWindow.setContentView(contentView);
    }

    /**
     * The preference holds a list in toString form, e.g. "[a, b]". Stripping the brackets and
     * splitting on ", " gives {"a", "b"}. An empty list "[]" gives {""}, which matches no name. A
     * target is kept only if its own boolean preference is true and it appears in
     * ShareConstants.names. The list is cleared first, so each load starts afresh.
     */
    final void loadOneClickTargets() {
    	oneClickTargets.clear();
    	String oneClickStr = Preferences.getString("one_click_selected", null);
    	
		if (oneClickStr != null) {
			oneClickStr = oneClickStr.substring(1, oneClickStr.length() - 1);
			String[] oneClickArray = oneClickStr.split(", ");
			
	    	List targetList = Arrays.asList(ShareConstants.names);
			for (String target : oneClickArray) {
				if (Preferences.getBoolean(target, false) && targetList.contains(target)) {
					oneClickTargets.add(target);
				}
			}
		}
    }

    /**
     * Tries the saved one-click targets first. An empty item list (no saved targets, or no
     * existing image file) opens OneClickShareDialog, and on OK the load, prepare and start steps
     * run once more. A start that returns true broadcasts "notification_shared" with success=true;
     * a retry that is still empty does nothing.
     */
    private void shareOneClick() {
    	loadOneClickTargets();
		prepareShareItems();
		
		if (shareItems.size() > 0) {
			if (ShareUtils.startShare(shareItems, activity)) {
				Intent intent = new Intent("notification_shared");
				intent.putExtra("success", true);
				activity.sendBroadcast(intent);
			}
		} else {
			// A dialog needs a live window, so none is shown once the activity is finishing.
			if (!activity.isFinishing()) {
    		    OneClickShareDialog selectDialog = new OneClickShareDialog(activity);
    		    selectDialog.show();
    		    selectDialog.setListener(new ShareDialogListener() {

					@Override
					public void onResult(boolean isOk) {
						if(isOk) {
							loadOneClickTargets();
							prepareShareItems();
							if (shareItems.size() > 0) {
								if (ShareUtils.startShare(shareItems, activity)) {
									Intent intent = new Intent("notification_shared");
									intent.putExtra("success", true);
									activity.sendBroadcast(intent);
								}
							}
						}
					}
    		    });
    		}
		}
    }

	/**
	 * Clears the list first so that items from an earlier share are not sent again.
	 */
	final void prepareShareItems() {
		shareItems.clear();
		
		buildShareItems();
	}
	
	/**
	 * Makes one ShareItem for each saved target and each existing image, skipping missing files.
	 * With a single image the suffix argument is empty. With several, each target numbers its
	 * existing images " _1", " _2" and so on: paths [a, missing, c] give a " _1" and c " _2". The
	 * analytics event is logged for each target even when no file exists.
	 */
	private void buildShareItems() {
		for (String target : (ArrayList<String>) oneClickTargets) {
			Analytics.logEvent("One-Click Share", target);
			int count = 0;
			for (String imagePath : (ArrayList<String>) imagePaths) {
				File imageFile = new File(imagePath);
				if (imageFile.exists()) {
					ShareItem shareItem;
					if (imagePaths.size() == 1) {
						shareItem = new ShareItem(imagePath, target, "", "", "", "", String.valueOf(System.currentTimeMillis()));
					} else {
						shareItem = new ShareItem(imagePath, target, " _" + ++count, "", "", "", String.valueOf(System.currentTimeMillis()));
					}
					shareItem.setFileSize((int) new File(imagePath).length());
					
					shareItems.add(shareItem);
				}
			}
		}
	}
    
    /**
     * The limit is 10 × 1024 × 1024 = 10,485,760 bytes; a file of that size or larger gets the
     * too-large toast. A missing file has length 0 and passes this check.
     */
    private void shareToWechat() {
		WechatApi wechatApi = WechatApi.getInstance(activity);
    	String imagePath = (String) imagePaths.get(0);
    	File imageFile = new File(imagePath);
    	if ( imageFile.length() >= (10 * 1024 * 1024)) {
    		ToastUtils.show(R.string.share_wechat_file_too_large, Toast.LENGTH_LONG);
    		return;
    	} else if (wechatApi.isApiSupported()) {
			wechatApi.shareImage(imagePath, "");
    	} else {
    		ToastUtils.show(R.string.share_wechat_low_version, Toast.LENGTH_LONG);
    	}
    }

    private void shareToFriends() {
		WechatApi wechatApi = WechatApi.getInstance(activity);
    	String imagePath = (String) imagePaths.get(0);
    	File imageFile = new File(imagePath);
    	if ( imageFile.length() >= (10 * 1024 * 1024)) {
    		ToastUtils.show(R.string.share_wechat_file_too_large, Toast.LENGTH_LONG);
    		return;
    	} else if (wechatApi.getSupportedApiLevel() >= com.tencent.mm.opensdk.constants.Build.TIMELINE_SUPPORTED_SDK_INT) {
    		wechatApi.shareImageToFriends(imagePath, "");
    	} else {
    		ToastUtils.show(R.string.share_wechat_low_version, Toast.LENGTH_LONG);
    	}
    }
    
    /**
     * Builds a send-multiple intent of type message/rfc822 with the first image attached. It then
     * keeps only handlers whose package name contains "mail" or equals one fixed package. The
     * first kept intent seeds the chooser and the rest go in EXTRA_INITIAL_INTENTS, so the chooser
     * offers just those clients.
     */
    private void shareByEmail() {
		ArrayList uriList = new ArrayList();
		uriList.add(Uri.fromFile(new File((String) imagePaths.get(0))));
		
		Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		String subject = "PowerSelfie For Android - Feedback";
		sendIntent.setType("message/rfc822");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);		
		String[] recipient = new String[] { "support@vendor.example" };
		sendIntent.putExtra(Intent.EXTRA_EMAIL, recipient);
		String text = buildFeedbackText();
		sendIntent.putExtra(Intent.EXTRA_TEXT, text);
		
		List<ResolveInfo> resolveInfoList = activity.getPackageManager().queryIntentActivities(sendIntent, PackageManager.MATCH_DEFAULT_ONLY);
		ArrayList targets = new ArrayList();
		for (ResolveInfo resolveInfo : resolveInfoList) {
			String packageName = resolveInfo.activityInfo.packageName;
			if (packageName.contains("mail") || packageName.equals("com.google.android.gm")) {
				targets.add(new Intent(sendIntent).setPackage(packageName));	
			}
		}
		
		if (targets.size() == 0) {
			ToastUtils.show(R.string.share_setting_no_mail_client, Toast.LENGTH_LONG);
		} else {
			try {
				Intent intent = Intent.createChooser((Intent) targets.remove(0), activity.getResources().getString(R.string.share_via_mail));
				intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, (Parcelable[]) targets.toArray(new Parcelable[]{}));
				activity.startActivityForResult(intent, 1);
				// The image is reported as shared as soon as the chooser launches, not when a mail
				// is actually sent.
				activity.onImageShared((String) imagePaths.get(0));
			} catch (Exception e) {
				ToastUtils.show(R.string.share_setting_no_mail_client, Toast.LENGTH_LONG);
				e.printStackTrace();
			}
		}
    }
    
    /**
     * The version line is left out if the package lookup fails; the model, prompt and separator
     * lines are always added.
     */
    private String buildFeedbackText() {
		StringBuffer content = new StringBuffer();
		
		PackageManager manager = activity.getPackageManager();
		try {
			PackageInfo packageInfo = manager.getPackageInfo(activity.getPackageName(), 0);
			String version = packageInfo.versionName;
			content.append("Version:" + version + "\n");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		content.append("Device Model:" + Build.MODEL + "\n");
		content.append("Please enter your feedback regarding the PowerSelfie Application for Andriod. Thank you!" + "\n");
		content.append("-------------------------------------------------------------------------------------------" + "\n");
		return content.toString();	
    }

    public void animateDismiss() {
        if (popupWindow != null) {
            dismissWithAnimation();
        }
    }

    /**
     * An empty list only triggers a warning toast; the sheet is still shown.
     */
    public void showAtGravity(int gravity) {
        this.gravity = gravity;
        if (imagePaths == null || imagePaths.size() == 0) {
            ToastUtils.show(R.string.share_warning_no_image, Toast.LENGTH_LONG);
        }
        // dismissWithAnimation hid the content and cleared the backdrop; a sheet shown again has both.
        contentLayout.setVisibility(View.VISIBLE);
        contentView.getBackground().setAlpha(160);
        // SharePopupWindow.showAtLocation also hides the activity's background view with a fade.
        popupWindow.showAtLocation(anchorView, gravity, 0, 0);
    }

    @SuppressWarnings("unchecked")
    public void setImagePath(String imagePath) {
        // Clearing first keeps exactly one path in the list, the one that every index-0 read uses.
        imagePaths.clear();
        imagePaths.add(imagePath);
    }

    /**
     * Chooses the icon set by locale. In the Chinese locale the top row uses shareTargetPackages
     * and the bottom row uses platforms 0–1 with an 8 px margin. Otherwise the top row uses
     * fallbackTargetPackages and the bottom row uses platforms 2–3 with a 20 px margin. Icon sizes
     * go through dpToPx, but the margins are raw pixels.
     */
    public void addShareIcons() {
    	if (DeviceUtils.isChineseLocale()) {
			for (int i = 0; i < oneClickIconIds.length; i++) {
				ImageView imageView = new ImageView(activity);
				imageView.setImageResource(oneClickIconIds[i]);
				imageView.setId(buttonViewId);
				imageView.setTag(shareTargetPackages[i]);
				LayoutParams lp = new LayoutParams(DeviceUtils.dpToPx(activity, 42),
						DeviceUtils.dpToPx(activity, 42));
				// A weight of 1 on every icon spreads them evenly across the row.
				lp.weight = 1;
				imageView.setLayoutParams(lp);
				topShareLayout.addItem(imageView, true);
			}
			

			for (int i = 0; i < platformIconIds.length - 2; i++) {
				ImageView imageView = new ImageView(activity);
				imageView.setImageResource(platformIconIds[i]);
				LayoutParams layoutParams = new LayoutParams(
						DeviceUtils.dpToPx(activity, 27), DeviceUtils.dpToPx(activity, 27));
				layoutParams.leftMargin = 8;
				imageView.setId(imageViewId);
				imageView.setLayoutParams(layoutParams);
				
				String platformName = platformNames[i];
				// A bottom icon is enabled only when its target's auth state is 1; any other state
				// disables it.
				if (ShareTargetFactory.getTargetByName(activity, platformName).getAuthState() == 1) {
					imageView.setEnabled(true);
				} else {
					imageView.setEnabled(false);
				}
				bottomShareLayout.addItem(imageView, false);
			}
		} else {
			for (int i = 0; i < fallbackIconIds.length; i++) {
				ImageView imageView = new ImageView(activity);
				imageView.setImageResource(fallbackIconIds[i]);
				imageView.setId(buttonViewId);
				imageView.setTag(fallbackTargetPackages[i]);
				LayoutParams lp = new LayoutParams(DeviceUtils.dpToPx(activity, 42),
						DeviceUtils.dpToPx(activity, 42));
				lp.weight = 1;
				imageView.setLayoutParams(lp);
				topShareLayout.addItem(imageView, true);
			}

			for (int i = 2; i < platformIconIds.length; i++) {
				ImageView imageView = new ImageView(activity);
				imageView.setImageResource(platformIconIds[i]);
				imageView.setId(imageViewId);
				LayoutParams layoutParams = new LayoutParams(
						DeviceUtils.dpToPx(activity, 27), DeviceUtils.dpToPx(activity, 27));
				layoutParams.leftMargin = 20;
				imageView.setLayoutParams(layoutParams);
				
				String platformName = platformNames[i];
				if (ShareTargetFactory.getTargetByName(activity, platformName).getAuthState() == 1) {
					imageView.setEnabled(true);
				} else {
					imageView.setEnabled(false);
				}
				bottomShareLayout.addItem(imageView, false);
			}
		}
    }

    /**
     * Sends the first image to one package with ACTION_SEND. A null path or a missing file returns
     * silently. If no activity in that package accepts the intent, the launch throws, the
     * not-installed toast shows, and onImageShared is never reached.
     */
    public void shareImageTo(String packageName) {
        String imagePath = (String) imagePaths.get(0);
        if (imagePath == null) {
            return;
        }
        File imageFile = new File(imagePath);
        if (imageFile == null || !imageFile.exists()) {
            return;
        }
        Uri imageUri = Uri.fromFile(imageFile);
        try {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("image/*");
            sendIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            sendIntent.setPackage(packageName);
            activity.startActivityForResult(sendIntent, 1);
            activity.onImageShared((String) imagePaths.get(0));
        } catch (Exception e) {
            ToastUtils.show(R.string.share_app_not_install, Toast.LENGTH_LONG);
            e.printStackTrace();
        }
    }

    /**
     * Acts on the choice that onClick recorded. For top-row icons the tag picks the route, using
     * the fixed indices of shareTargetPackages.
     */
    public void handleSelection() {
        switch (selectedId) {
        case buttonViewId:
            selectedId = buttonViewId;
            if (selectedView.getTag().toString().equals(shareTargetPackages[1])) {
            	Analytics.logEvent("Direct Share", "wechat");
            	shareToWechat();
            } else if (selectedView.getTag().toString().equals(shareTargetPackages[2])) {
            	Analytics.logEvent("Direct Share", "friend");
            	shareToFriends();
            } else if (selectedView.getTag().toString().equals(shareTargetPackages[5])) {
            	Analytics.logEvent("Direct Share", "email");
            	shareByEmail();
            } else {
            	if (selectedView.getTag().toString().equals(shareTargetPackages[0])) {
            		Analytics.logEvent("Direct Share", "qqzone");
				} else if (selectedView.getTag().toString().equals(shareTargetPackages[3])) {
					Analytics.logEvent("Direct Share", "instagram");
				} else {
					Analytics.logEvent("Direct Share", "whatsapp");
				}
                shareImageTo(selectedView.getTag().toString());
            }
            break;
		case R.id.share_to_multiple:
			// Hands imagePaths to ShareMultiActivity under the "image_paths" extra.
			Intent intent = new Intent(activity, ShareMultiActivity.class);
			intent.putStringArrayListExtra("image_paths", imagePaths);
			activity.startActivity(intent);
			break;
		case R.id.share_one_click_btn:
			shareOneClick();
			break;
        case R.id.share_other_btn:
        	shareOther();
        	Analytics.logEvent("Other Share");
            break;
        default:
            break;
        }
    }

    /**
     * Opens the system chooser, titled with the activity title. The activity is told the image was
     * shared through handler message 2 after 200 ms, not directly. Failures are only logged.
     */
    public void shareOther() {
        if (imagePaths != null) {
            try {
                Uri imageUri = Uri.fromFile(new File((String) imagePaths.get(0)));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/*");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                        activity.getResources().getString(R.string.share));
                shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                activity.startActivityForResult(
                        Intent.createChooser(shareIntent, activity.getTitle()),
                        1);
                handler.sendEmptyMessageDelayed(2, 200);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Closes the window at once, with no animation and no onShareSelected call; the window's own
     * dismiss restores the background view.
     */
    public void dismiss() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    /**
     * Checks the click before dismissing. Top-row icons and the one-click button need a network
     * type other than 0, and a top-row icon's target must be available. A failed check shows a
     * toast and returns with the sheet left open and selectedView unchanged.
     */
    @Override
    public void onClick(View v) {
        selectedId = v.getId();
        if (selectedId == buttonViewId || selectedId == R.id.share_one_click_btn) {
        	// check network connection
        	if (ShareUtils.getNetworkType(activity) == 0) {
        		ToastUtils.show(R.string.common_network_error, Toast.LENGTH_SHORT);
        		return;
        	}
        }
        if (selectedId == buttonViewId) {
        	String packageName = v.getTag().toString();
    		PackageInfo packageInfo = null;
        	if (packageName.equals(shareTargetPackages[1]) || packageName.equals(shareTargetPackages[2])) {
        		if (!WechatInstallChecker.isInstalled(activity)) {
            		ToastUtils.show(R.string.share_app_not_install, Toast.LENGTH_LONG);
            		return;
            	}
        	} else if (packageName.equals(shareTargetPackages[5])) {
        		Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        		String subject = "PowerSelfie For Android - Feedback";
        		sendIntent.setType("message/rfc822");
        		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);		
        		String[] recipient = new String[] { "support@vendor.example" };
        		sendIntent.putExtra(Intent.EXTRA_EMAIL, recipient);
        		String text = buildFeedbackText();
        		sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        		
        		List<ResolveInfo> resolveInfoList = activity.getPackageManager().queryIntentActivities(sendIntent, PackageManager.MATCH_DEFAULT_ONLY);
        		ArrayList targets = new ArrayList();
        		for (ResolveInfo resolveInfo : resolveInfoList) {
        			String packageString = resolveInfo.activityInfo.packageName;
        			if (packageString.contains("mail") || packageString.equals("com.google.android.gm")) {
        				targets.add(new Intent(sendIntent).setPackage(packageString));	
        			}
        		}
        		
        		if (targets.size() == 0) {
        			ToastUtils.show(R.string.share_setting_no_mail_client, Toast.LENGTH_LONG);
        			return;
				}
        	} else {
				// Any other tag must resolve as an installed package; a NameNotFoundException
				// leaves packageInfo null.
				try {
					packageInfo = activity.getPackageManager().getPackageInfo(packageName, 0);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				if (packageInfo == null) {
					ToastUtils.show(R.string.share_app_not_install, Toast.LENGTH_LONG);
					return;
				}
        	}
        }
        // animating is set before animateDismiss so a back press during the slide-out is not
        // consumed. If the window is already closed, nothing animates and this click sends no
        // message 1.
        animating = false;
        if (popupWindow.isShowing()) {
            animating = true;
            animateDismiss();
        }
        // Stored after the dismiss starts, but the animation end and message 1 run later, so
        // handleMessage reads this view.
        this.selectedView = v;
    }

}
