/*
 * Builds and drives the capture screen's controls: a shutter button, two floating text labels, a
 * hint box, a horizontally scrolling top grid of effect thumbnails and a four-column bottom grid
 * of category tabs. The constructor sizes everything through computeSizes and wires the listeners.
 * Tapping a thumbnail selects it and asks the fragment to apply that effect. Tapping a tab scrolls
 * the top grid to the first effect of its category. Each scroll recomputes firstVisible and
 * lastVisible, which decide through updateIndicator which tab is lit. Effect names appear through
 * showItem or showItemAnimated, which only stash the request while deferUpdates is set, and
 * hideLabelTask clears the primary label one second after each display.
 */
package com.cydalin.powerselfie.phototaker.capturemodule;

import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydalin.powerselfie.R;
import com.cydalin.powerselfie.phototaker.effect.CaptureItem;
import com.cydalin.powerselfie.phototaker.effect.EffectManager;
import com.cydalin.powerselfie.phototaker.view.BoundsChangeListener;
import com.cydalin.powerselfie.phototaker.view.HScrollView;
import com.cydalin.powerselfie.util.BitmapUtils;
import com.cydalin.powerselfie.util.DeviceUtils;
import com.cydalin.powerselfie.util.ImageInfo;

import java.io.InputStream;

/**
 * 拍照面板
 */
public class CapturePanel implements View.OnClickListener {
    private View root;

    /**
     * Set by setTextSizeMode and read when the secondary label's animation ends, to pick 28sp or
     * 50sp for the primary label.
     */
    boolean compactMode;

    /**
     * Loaded again on every non-deferred showItemAnimated call, so it holds only the latest
     * animation.
     */
    private Animation secondaryTextAnim;
    // 关联fragment
    BaseCaptureFragment fragment;

    private Animation primaryTextAnim;

    /**
     * Each flag turns true when its label's animation starts and false in that animation's
     * onAnimationEnd.
     */
    boolean primaryAnimating;
    boolean secondaryAnimating;

    private ImageView shutterButton;

    protected TextView primaryLabel;

    protected TextView secondaryLabel;

    protected LinearLayout hintLayout;

    protected TextView hintText;

    protected HScrollView topScroll;

    protected GridView topGrid;
    /**
     * Its selected position is used directly as an EffectManager index, so grid columns and effect
     * indices must stay aligned.
     */
    EffectThumbnailAdapter topAdapter;

    protected HScrollView bottomScroll;

    protected GridView bottomGrid;
    LabelGridAdapter bottomAdapter;

    /**
     * Inclusive range of top-grid columns on screen, recomputed in onGridScroll; the constructor
     * starts it at 0..3 before any scroll.
     */
    private int firstVisible = 0;
    private int lastVisible = 0;
    // Item sizes and spacing adjusted for the current resolution.
    private int cellSize;
    private int gridHeight;
    private int margin;
    private int gap;
    private float textSize;
    /**
     * Fallback size used only if computeSizes cannot read the size of effect/none.png.
     */
    private int imageWidth = 218; // 默认图片尺寸
    private int imageHeight = 218; // 默认图片尺寸
    /**
     * Tab texts for the bottom grid, one per category, in the same order as offsets.
     */
    private int[] titleIds = new int[] { R.string.filter_tit_wcw, R.string.filter_tit_tbt,
            R.string.filter_tit_mcm, R.string.filter_tit_fbf };
    /**
     * Index-aligned with offsets; labelForOffset returns the entry whose offset matches.
     */
    private int[] labelIds = new int[] { R.string.automode, R.string.cameramode_portrait,
            R.string.cameramode_landscape, R.string.cameramode_food }; // 预设图标下方的文字标注.
    /**
     * Must stay ascending: category k covers offsets[k] to offsets[k+1]-1, and the last one runs
     * to columnCount-1, so index 12 falls in 9..19, which is category 1.
     */
    private int[] offsets = new int[] { 0, 9, 20, 28 }; // index of the first effect in each category

    /**
     * Read once in the constructor, so later changes to the effect count do not resize the grid.
     */
    private int columnCount; // 标签的列数，等于特效总数-1.

    /**
     * Direction stashed by a deferred showItemAnimated; a deferred showItem stores -1 here.
     */
    private int pendingIndex = -1;

    /**
     * String resource id stashed while updates are deferred; showTextForItem sets it back to -1
     * once a label is actually shown.
     */
    private int pendingPosition = -1;

    private boolean deferUpdates = false;

    /**
     * Created with no Looper argument, so it posts to the looper of the thread that builds the
     * panel, which must therefore have one.
     */
    private Handler handler = new Handler();

    /**
     * Hides the label and blanks its text, but only if it is still visible when the delay ends.
     */
    private Runnable hideLabelTask = new Runnable() {
        @Override
        public void run() {
            if (primaryLabel.getVisibility() == View.VISIBLE) {
                primaryLabel.setVisibility(View.GONE);
                primaryLabel.setText("");
            }
        }
    };
    /**
     * Must run once the fragment has an activity, because the font, assets, window manager and
     * adapter contexts all come from fragment.getActivity().
     */
    protected CapturePanel(BaseCaptureFragment f, View root) {
        this.fragment = f;
        this.root = root;
        columnCount = EffectManager.currentCount() - 1;
        shutterButton = (ImageView) this.root.findViewById(R.id.chr_shutter_button);
        shutterButton.setOnClickListener(this);
        // Text labels
        primaryLabel = (TextView) this.root.findViewById(R.id.chr_primary_dialog_text);
        Typeface titleFont = Typeface.createFromAsset(fragment.getActivity().getAssets(),
                "fonts/HelveticaNeue-new.ttf");
        primaryLabel.setTypeface(titleFont);
        // The label gets a height of 60dp, the full screen width and a top margin of 38.2% of
        // screen height; for a 1920px screen that margin is 733px.
        RelativeLayout.LayoutParams labelParams = (RelativeLayout.LayoutParams) primaryLabel.getLayoutParams();
        if (labelParams != null) {
            int height = DeviceUtils.getScreenHeight();
            labelParams.height = DeviceUtils.dpToPx(60);
            labelParams.width = DeviceUtils.getScreenWidth();
            labelParams.topMargin = (int) (height * 0.382f);
            primaryLabel.setLayoutParams(labelParams);
        }
        secondaryLabel = (TextView) this.root.findViewById(R.id.chr_secondary_dialog_text);
        secondaryLabel.setTypeface(titleFont);
        // The same params object goes to the secondary label, so both labels hold one layout
        // object.
        secondaryLabel.setLayoutParams(labelParams);

        // Hint box
        hintLayout = (LinearLayout) this.root.findViewById(R.id.chr_hint_layout);
        hintLayout.setVisibility(View.GONE);
        hintText = (TextView) this.root.findViewById(R.id.chr_hint_text);
        // Must come before the grid setup below, which reads cellSize, gridHeight and gap.
        computeSizes();
        topScroll = (HScrollView) this.root.findViewById(R.id.topscroll);
        topGrid = (GridView) this.root.findViewById(R.id.topgrid);
        topScroll.setPadding(0, 20, 0, 20);
        // A transparent selector hides the default press highlight, leaving the adapters to draw
        // selection themselves.
        Drawable transparent = new ColorDrawable(0);
        topGrid.setSelector(transparent);
        topGrid.setNumColumns(columnCount);
        ViewGroup.LayoutParams topGridParams = topGrid.getLayoutParams();
        if (topGridParams != null) {
            topGridParams.height = gridHeight;
            // Each column takes cellSize plus gap, so 30 columns of 160+20px give a 5400px grid
            // that the scroll view pans across.
            topGridParams.width = columnCount * (cellSize + gap);
            topGrid.setLayoutParams(topGridParams);
        }
        topAdapter = new EffectThumbnailAdapter(fragment.getActivity());
        topAdapter.setItemSize(cellSize, gridHeight, gap / 2);
        topGrid.setAdapter(topAdapter);
        topGrid.setVisibility(View.VISIBLE);
        // Returning false does not consume the touch, so the grid and scroll view still handle it
        // normally.
        topGrid.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        topGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // Tapping the thumbnail that is already selected does nothing; a new one updates
                // the highlight, the tab and the applied effect.
                if (topAdapter.getSelectedPosition() != position) {
                    topAdapter.setSelectedPosition(position);
                    updateIndicator(position);
                    CaptureItem item = EffectManager.getEffectAt(position);
                    fragment.selectEffect(item.id, false, 0);
                }
            }
        });
        // Only the horizontal offset matters; it is turned into the visible column range.
        topScroll.setOnScrollChangeListener(new BoundsChangeListener() {
            @Override
            public void onBoundsChanged(int l, int t, int oldl, int oldt) {
                onGridScroll(l);
            }
        });
        firstVisible = 0;
        lastVisible = 3;
        bottomScroll = (HScrollView) this.root.findViewById(R.id.bottomscroll);
        bottomGrid = (GridView) this.root.findViewById(R.id.bottomgrid);
        Drawable transparent2 = new ColorDrawable(0);
        bottomGrid.setSelector(transparent2);
        // One column per titleIds entry, each 60dp wide, and half the top grid's height.
        bottomGrid.setNumColumns(4);
        int myColumnSize = DeviceUtils.dpToPx(60); // 图标大小
        int myGridHeight = gridHeight / 2;
        ViewGroup.LayoutParams bottomGridParams = bottomGrid.getLayoutParams();
        if (bottomGridParams != null) {
            bottomGridParams.height = gridHeight / 2;
            bottomGridParams.width = myColumnSize * 4;
            bottomGrid.setLayoutParams(bottomGridParams);
        }
        bottomAdapter = new LabelGridAdapter(fragment.getActivity());
        bottomAdapter.setLabels(titleIds);
        bottomAdapter.setItemSize(myColumnSize, myGridHeight);
        bottomGrid.setAdapter(bottomAdapter);
        bottomGrid.setVisibility(View.VISIBLE);
        bottomGrid.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        bottomGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // The tab lights at once; the scroll that follows reaches onGridScroll, which runs
                // updateIndicator again from the new firstVisible.
                bottomAdapter.setSelected(position);
                scrollToColumn(position);
            }
        });
    }

    /**
     * Example: a 720px short side gives divider 4 and cellSize 720*8/36 = 160; a 218x218 image
     * then gives gridHeight 160, gap 20 and textSize about 13.2. A 400px screen uses divider 3 and
     * gives 3200/27 = 118.
     */
    private void computeSizes() {
        // These first values are replaced below, once the real image size and screen size are
        // known.
        cellSize = imageWidth; // 图片大小
        gridHeight = imageHeight; // 图片高度

        margin = cellSize / 40;
        textSize = 18;
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = fragment.getActivity().getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        // Using the shorter side keeps sizes the same in portrait and landscape.
        int screenDimension = (metrics.widthPixels < metrics.heightPixels) ? metrics.widthPixels : metrics.heightPixels;
        // Only the image's dimensions are read here; if reading fails, the default 218x218 stays
        // in place.
        try (InputStream assetFile = fragment.getActivity().getAssets().open("effect/none.png")) {
            ImageInfo effect_none = BitmapUtils.decodeImageSize(assetFile);
            if (effect_none != null) {
                imageWidth = effect_none.width;
                imageHeight = effect_none.height;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 根据分辨率调整缩略图大小
        int divider = (screenDimension < 480) ? 3 : 4;
        // The same as screenDimension*8/(9*divider), a little under one divider-th of the short
        // side per cell.
        int cellWidth = (screenDimension * 8) / (divider + divider * 8);
        cellSize = cellWidth;
        // Scales the height by the width change, so thumbnails keep the image's aspect ratio.
        gridHeight = (imageHeight * cellSize) / imageWidth;
        margin = 0;
        gap = cellSize / 8;
        textSize = (18 * (float) cellSize) / (float) imageWidth;
    }

    /**
     * 显示特效名称.
     */
    final void showTextForItem(CaptureItem effectItem, int position) {
        // Marks any stashed request as used.
        pendingPosition = -1;
        // Removing before posting restarts the one-second timer, so quick repeated calls do not
        // hide the label early.
        handler.removeCallbacks(hideLabelTask);
        handler.postDelayed(hideLabelTask, 1000); // 1秒之后自动隐藏.
        if (primaryLabel.getVisibility() == View.GONE) {
            primaryLabel.setVisibility(View.VISIBLE);
        }
        // The int overload of setText reads position as a string resource id, not as a grid index.
        primaryLabel.setText(position);
    }

    /**
     * Both ends of the range count as visible.
     */
    private boolean isInView(int i) {
        if (i >= firstVisible && i <= lastVisible) {
            return true;
        }
        return false;
    }

    /**
     * Maps an effect index to its category tab through the offsets ranges; an index outside them
     * all gives -1, which lights no tab.
     */
    final void updateIndicator(int i) {
        int pos = bottomAdapter.getSelected();
        int sel = -1;
        if ((i >= offsets[0]) && (i <= offsets[1] - 1)) {
            sel = 0;
        } else if ((i >= offsets[1]) && (i <= offsets[2] - 1)) {
            sel = 1;
        } else if ((i >= offsets[2]) && (i <= offsets[3] - 1)) {
            sel = 2;
        } else if ((i >= offsets[3]) && (i <= columnCount - 1)) {
            sel = 3;
        }
        // Skips setSelected when nothing changes, sparing a redundant grid redraw.
        if (pos != sel) {
            bottomAdapter.setSelected(sel);
        }
    }

    /**
     * n must be 0..3. For n=2 with cellSize 160 and gap 20 it scrolls to 20*180 = 3600px; nothing
     * happens when that category already starts the view.
     */
    final void scrollToColumn(int n) {
        if (offsets[n] != firstVisible) {
            int scroll = offsets[n] * (cellSize + gap);
            topScroll.scrollTo(scroll, 0);
        }
    }

    final void onGridScroll(int scroll) {
        int width = topScroll.getWidth();
        // Before layout the scroll view can report width 0, so the root width stands in.
        if (width == 0) {
            width = root.getWidth();
        }
        // With 180px per column, a 720px width and scroll 360, left is 2 and right is 1080/180-1 =
        // 5.
        int left = scroll / (cellSize + gap);
        int right = ((width + scroll) / (cellSize + gap)) - 1;
        // Clamped so the last column at the far end is never past the adapter's last item.
        if (right > (topAdapter.getCount() - 1)) {
            right = topAdapter.getCount() - 1;
        }
        // Redraws thumbnails only when the visible range actually changes.
        if ((lastVisible != right) || (firstVisible != left)) {
            lastVisible = right;
            firstVisible = left;
            topAdapter.notifyDataSetChanged();
        }
        // The lit tab follows the leftmost visible column.
        updateIndicator(firstVisible);
    }

    protected void refreshTopAdapter() {
        topAdapter.releaseBitmaps();
    }

    protected void selectPosition(int position) {
        // Any position outside 0..columnCount-1, including -1, clears both highlights.
        if ((position < 0) || (position > columnCount - 1)) {
            topAdapter.setSelectedPosition(-1);
            bottomAdapter.setSelected(-1);
        } else {
            // An off-screen selection is scrolled to become the leftmost column; one already
            // visible stays put.
            if (!isInView(position)) {
                topScroll.scrollTo((cellSize + gap) * position, 0);
            }
            topAdapter.setSelectedPosition(position);
            updateIndicator(position);
        }
    }

    protected void showItem(CaptureItem effect, int labelId) {
        // While deferred, only the latest request is kept and earlier ones are overwritten;
        // pendingIndex -1 marks it as non-animated.
        if (this.deferUpdates) {
            // 动画进行时，暂停更新
            pendingIndex = -1;
            pendingPosition = labelId;
            pendingItem = effect;
            primaryLabel.clearAnimation();
        } else {
            showTextForItem(effect, labelId);
        }
    }

    /**
     * Effect stashed together with pendingPosition while updates are deferred.
     */
    private CaptureItem pendingItem;
    // labelId = effect name
    protected void showItemAnimated(final CaptureItem effect, final int labelId, int dir) {
        if (this.deferUpdates) {
            // 动画进行时，暂停更新
            pendingIndex = dir;
            pendingPosition = labelId; // label id
            pendingItem = effect;
            primaryLabel.clearAnimation();
            if (hintLayout.getVisibility() == View.VISIBLE) {
                hintLayout.clearAnimation();
            }
        } else {
            // Set up the animation for secondary label
            if (secondaryLabel.getVisibility() == View.GONE) {
                secondaryLabel.setVisibility(View.VISIBLE);
            }
            secondaryLabel.setText(labelId);
            // dir 1 picks the show animations, and any other value picks the fade ones, here and
            // for the primary label below.
            int secondaryId = (dir == 1) ? R.anim.text_show : R.anim.text_fade_out;
            secondaryTextAnim = AnimationUtils.loadAnimation(fragment.getActivity(), secondaryId);
            // When the secondary animation ends, the primary label's layout and text size are
            // reset, showTextForItem shows the name and starts its hide timer, and the secondary
            // label is hidden. The secondary label thus holds the text during the change and the
            // primary label takes over at the end.
            secondaryTextAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    secondaryAnimating = false;
                    RelativeLayout.LayoutParams labelParams = (RelativeLayout.LayoutParams) primaryLabel.getLayoutParams();
                    if (labelParams != null) {
                        int height = DeviceUtils.getScreenHeight();
                        labelParams.height = DeviceUtils.dpToPx(60);
                        labelParams.width = DeviceUtils.getScreenWidth();
                        labelParams.topMargin = (int) (height * 0.382f);
                        primaryLabel.setLayoutParams(labelParams);
                    }
                    if (compactMode) {
                        primaryLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
                    } else {
                        primaryLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
                    }
                    showTextForItem(effect, labelId);
                    secondaryLabel.setVisibility(View.GONE);
                }
            });

            // Clearing first cancels any animation still running from an earlier call before the
            // new one starts.
            secondaryLabel.clearAnimation();
            secondaryLabel.startAnimation(secondaryTextAnim);
            secondaryAnimating = true;
            // Set up the animation for the primary label
            if (primaryLabel.getVisibility() == View.GONE) {
                primaryLabel.setVisibility(View.VISIBLE);
            }
            int primaryId = (dir == 1) ? R.anim.text_show_slide : R.anim.text_fade_in_slide;
            primaryTextAnim = AnimationUtils.loadAnimation(fragment.getActivity(), primaryId);
            primaryTextAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    primaryAnimating = false;
                }
            });
            primaryLabel.clearAnimation();
            primaryLabel.startAnimation(primaryTextAnim);
            primaryAnimating = true;
        }
    }

    /**
     * upright picks the label to resize: the secondary label when true, the primary one otherwise.
     * Compact mode uses 28sp, the normal mode 50sp.
     */
    protected void setTextSizeMode(boolean compact, int orientation, boolean upright) {
        compactMode = compact;
        if (compact) {
            if (!upright) {
                primaryLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
            } else {
                secondaryLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
            }
        } else {
            if (!upright) {
                primaryLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
            } else {
                secondaryLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
            }
        }
    }

    /**
     * Only exact category starts match, so offset 20 returns labelIds[2] while offset 21 returns
     * -1.
     */
    protected int labelForOffset(int offset) {
        for (int i = 0; i < offsets.length; i++) {
            if (offset == offsets[i]) {
                return labelIds[i];
            }
        }
        // no label
        return -1;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Applies effect id 0 through the fragment and clears the highlights in both grids.
            case R.id.chr_shutter_button:
                fragment.selectEffect(0, false, 0);
                //取消绑定效果
                topAdapter.setSelectedPosition(-1);
                bottomAdapter.setSelected(-1);
                break;
            default:
                break;
        }
    }

}
