/*
 * Runs the night-shot capture screen. It builds an effect preview sized to the view area, keeps
 * the current CaptureSettings, and turns each taken picture into a CaptureRequest queued on
 * ImageProcessManager. onCreateView inflates the layout and runs initViews, then creates the
 * gesture handler, EffectSelectPanel and CaptureHelper; onResume puts the panel back to
 * CaptureStage.DEFAULT. Picking an effect replaces the settings and rebuilds the preview, and
 * rotation updates are stored so that a newly built preview starts at the last angle.
 * onPictureTaken copies the settings into a new request at capture time, so later setting changes
 * do not alter shots already queued.
 */
package com.cydalin.powerselfie.phototaker.capturemodule;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.cydalin.powerselfie.R;
import com.cydalin.powerselfie.phototaker.capturemodule.CaptureCallback;
import com.cydalin.powerselfie.phototaker.capturemodule.CapturePreview;
import com.cydalin.powerselfie.phototaker.capturemodule.CaptureSettings;
import com.cydalin.powerselfie.phototaker.capturemodule.CaptureStage;
import com.cydalin.powerselfie.phototaker.preview.CameraManager;
import com.cydalin.powerselfie.util.DeviceUtils;
import com.cydalin.powerselfie.util.Preferences;

public class CaptureFragment extends BaseCaptureFragment implements CaptureCallback
{
    private CapturePreview      preview;
    /**
     * Starts with settings built for type 5; onEffectSelected, setSettings or onSettingsChanged
     * replaces them.
     */
    private CaptureSettings     settings = new CaptureSettings((byte) 5);
    private EffectSelectPanel   controller;

    /**
     * Holds the last rotation given to rotateAllIcons; startPreview hands it to each new preview.
     */
    private int                 orientation = 0;

    private RelativeLayout      previewContainer;
    private FrameLayout         frameContainer;

    private CaptureHelper       helper;

    /**
     * The module goes straight into the field rather than into an arguments Bundle, and
     * onCreateView dereferences it, so the fragment must be built through this factory.
     */
    public static Fragment newInstance(final CaptureModule module)
    {
        CaptureFragment fragment = new CaptureFragment();
        fragment.captureModule = module;
        return fragment;
    }

    @Override
    public int getType()
    {
        return 5;
    }

    @Override
    protected void initViews()
    {
        super.initViews();

        previewContainer = (RelativeLayout) rootView.findViewById(R.id.ps_capture_preview_layout);
        frameContainer = (FrameLayout) rootView.findViewById(R.id.ps_capture_effect_container);
        RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) frameContainer
                .getLayoutParams();
        // The bottom margin is 80 dp plus 5 dp, each converted to pixels and then summed (85 dp in
        // total).
        params.bottomMargin = DeviceUtils.dpToPx(80) + DeviceUtils.dpToPx(5);
        frameContainer.setLayoutParams(params);

    }

    protected void startPreview(byte type)
    {
        // If either size is zero, the method returns before building anything, and any earlier
        // preview stays in the container.
        int controlAreaWidth = getViewWidth();
        int controlAreaHeight = getViewHeight();
        if (controlAreaWidth == 0 || controlAreaHeight == 0)
            return;
        preview = new CapturePreview(context, type, this, true, this);
        preview.setActionListener(new PreviewCloseListener(this));

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(controlAreaWidth, controlAreaHeight);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        preview.setLayoutParams(lp);
        // The old preview views are removed first, so only the new one sits in the container.
        previewContainer.removeAllViews();
        previewContainer.addView(preview);
        if (preview != null)
        {
            // The new preview takes the last stored rotation, with scale and locked both passed as
            // 0.
            preview.updateOrientation(0, orientation, 0);
        }
    }

    @Override
    public void rotateAllIcons(int scale, int rotation, int locked)
    {
        super.rotateAllIcons(scale, rotation, locked);
        // Needs onCreateView to have run, because controller is created there.
        controller.updateRotation(scale, rotation, locked);
        if (preview != null)
        {
            preview.updateOrientation(scale, rotation, locked);
        }
        // The rotation is stored after it is forwarded, so previews built later start at this
        // angle.
        orientation = rotation;
    }

    public void setSettings(final CaptureSettings settings)
    {
        this.settings = settings;
    }

    protected CaptureRequest buildPhotoParams()
    {
        // Preference defaults are: save the original photo on, preview off, time stamp off.
        boolean saveOriginal = Preferences.getBoolean("save_original_photo", true);
        boolean needPreview = Preferences.getBoolean("preview", false);
        boolean timeStampEnable = Preferences.getBoolean("time_stamp", false);

        CaptureRequest params = CaptureRequest.newInstance();

        if (CameraManager.isFrontCamera())
        {
            // 前置摄像头
            params.effectId = 1;
        } else
        {
            // 后置摄像头
            params.effectId = 0;
        }
        params.rotation = updatePhotoRotation();
        params.angle = deviceRotation;
        params.skipEdit = needPreview;

        params.locked = timeStampEnable;
        params.setPersist(saveOriginal);

        // Shifts the warmth by 90 and wraps it at 180; for example, warmth 100 gives 190 % 180 =
        // 10, and warmth -30 gives 60.
        params.warmth = (settings.getWarmth() + 90) % 180;
        params.brightness = settings.getBrightness();
        params.focusX = (int) settings.getFocusX();
        // Focus Y is flipped against 100, so a setting of 30 is sent as 70.
        params.focusY = 100 - (int) settings.getFocusY();

        // Mode 3 sets level 1 and mode 2 copies the intensity; any other mode leaves both as
        // CaptureRequest.newInstance set them.
        int mode = settings.getMode();
        if (mode == 3)
        {
            params.level = 1;
        } else if (mode == 2)
        {
            params.intensity = settings.getIntensity();
        }
        // The effect type is NIGHTSHOT whatever the mode.
        params.effectType = EffectType.NIGHTSHOT;
        return params;
    }

    @Override
    public void onCaptureFinished()
    {
        super.onCaptureFinished();
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy, View view)
    {
        return false;
    }

    @Override
    public void onShutter()
    {
        super.onShutter();
    }

    @Override
    public void onPictureTaken(byte[] data, CameraManager camera)
    {
        // The request and ImageProcessManager both report back to this fragment, which is how
        // onImageProcessed receives the result.
        CaptureRequest params = buildPhotoParams();
        params.setListener(this);
        ImageProcessManager.getInstance().setCallback(this);
        // If the bytes cannot be loaded, nothing is queued and the capture flow is stopped with
        // (true, false).
        if (params.loadFromBytes(context, data, CameraManager.isFrontCamera()))
            ImageProcessManager.getInstance().enqueue(params);
        else
            stopCaptureFlow(true, false);
    }

    // The shot goes to the preview screen once ImageProcessManager has processed it (the load
    // report only queues it), so the screen gets the file where processing left it.
    @Override
    public boolean onImageReady(ImageItem item, boolean success)
    {
        return success;
    }

    @Override
    public boolean onImageProcessed(ImageItem item, int result)
    {
        // Only a result of 1 counts as success; any other code reaches the base onImageReady as a
        // failure.
        return super.onImageReady(item, result == 1);
    }

    /**
     * The effect picker opens (panel) or closes (null): it is told false when another panel or a
     * tap takes over, as any state listener.
     */
    protected void setActivePanel(CaptureStateListener panel)
    {
        setStateListener(panel);
    }

    /**
     * A night-shot option was picked: its settings replace the current ones and the preview
     * overlay starts again for it.
     */
    protected void onEffectSelected(byte effectType)
    {
        setSettings(new CaptureSettings(effectType));
        // The settings are replaced before the preview is rebuilt, so both use the same effect
        // type.
        startPreview(effectType);
    }

    /**
     * The preview overlay asked to close (false), or shows again (true).
     */
    protected void setPreviewShown(boolean shown)
    {
        // GONE takes the container out of the layout, not just out of sight.
        previewContainer.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onRefresh()
    {
        super.onRefresh();
        // A refresh rebuilds the preview at the default stage but leaves the current settings as
        // they are.
        startPreview(CaptureStage.DEFAULT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // rootView must be assigned before initViews, which looks up its views inside it.
        rootView = inflater.inflate(R.layout.ps_capture_nightshot_fragment, container, false);
        initViews();

        gestureHandler = new GestureHandler(previewSurface, this);

        controller = new EffectSelectPanel(this, rootView);
        helper = new CaptureHelper();

        // Each time the view is created, the current capture mode id is recorded as the module's
        // previous mode.
        captureModule.setPreviousMode(captureModule.getCaptureModeId());
        return rootView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Every resume selects CaptureStage.DEFAULT in the panel, whatever was chosen before the
        // pause.
        controller.setEffect(CaptureStage.DEFAULT);
    }

    /**
     * Replaces the settings without rebuilding the preview, unlike onEffectSelected.
     */
    public void onSettingsChanged(CaptureSettings settings)
    {
        setSettings(settings);
    }
}
