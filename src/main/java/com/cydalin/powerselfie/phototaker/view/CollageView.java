/*
 * Shows a grid of photos scaled to fit the view, with each cell clipped to a rounded, inset
 * rectangle over a background colour and a watermark in the bottom-right corner, and saves the
 * same collage at full resolution as a JPEG. setCollageData loads the pictures and works out the
 * on-screen cell size from the view size, so the view must already be laid out. Each edit (rotate,
 * flip, colour, corners and edge) updates both bitmap lists and redraws. save then decodes every
 * source file again on a worker thread, repeats the edits at full size, and reports to the
 * listener.
 */
package com.cydalin.powerselfie.phototaker.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.cydalin.powerselfie.jni.BitmapEngine;
import com.cydalin.powerselfie.phototaker.activity.PhotoPreviewActivity;
import com.cydalin.powerselfie.phototaker.preview.Size;
import com.cydalin.powerselfie.util.AppInfo;
import com.cydalin.powerselfie.util.BitmapUtils;
import com.cydalin.powerselfie.util.Preferences;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class CollageView extends View
{
  private Context mContext;
  private Paint mPaint;
  private Bitmap mWaterMarkBitmap;
  private int mRoundConnerAspect;
  private int mEdgeSizeAspect;
  private int mXCount;
  private int mYCount;
  private int mTotalNum;
  private int mPicWidth;
  private int mPicHeight;
  private int mCurrentWidth;
  private int mCurrentHeight;
  /**
   * Source file paths; the first one's pixel size sets the cell size for every picture.
   */
  ArrayList mImagePaths;
  /**
   * Cells as drawn on screen: scaled to mRateWidth x mRateHeight and clipped by setRoundAndEdge.
   */
  private ArrayList mBitmapTmpLists;
  /**
   * Unclipped, mutable cells of the same size, kept by index next to mBitmapTmpLists so corners
   * and edges can be redrawn from clean pixels.
   */
  private ArrayList mBitmapOrgLists;
  private Rect mRect;
  /**
   * Gap in pixels between the watermark and the grid's bottom-right corner; save scales it up to
   * the output size.
   */
  private int mWaterMarkSpace;
  /**
   * Screen pixels per source pixel, chosen so the whole grid fits in the view.
   */
  private float mRate;
  private int mRateWidth;
  private int mRateHeight;
  /**
   * Total rotation in degrees, kept modulo 360; only 90 and 270 swap the cell's aspect ratio.
   */
  int mDegress;
  /**
   * Flip bits toggled by XOR in doFlip and applied once more to the full-size output.
   */
  private int mMode;
  private int mColor;
  String mDstPath;
  ResultListener mListener;
  /**
   * True after a save that succeeded; every edit resets it so save runs again.
   */
  boolean mSucceed;

  public CollageView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    this.mWaterMarkSpace = 5;
    this.mRate = 1.0F;

    this.mSucceed = false;
    this.mContext = context;
  }

  public CollageView(Context context) {
    super(context);
    this.mWaterMarkSpace = 5;
    this.mRate = 1.0F;
    this.mContext = context;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    // The size part of each spec is used whatever its mode, so the view takes all the space its
    // parent offers.
    int WidthSize = View.MeasureSpec.getSize(widthMeasureSpec);
    int HeightSize = View.MeasureSpec.getSize(heightMeasureSpec);
    setMeasuredDimension(WidthSize, HeightSize);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh)
  {
    super.onSizeChanged(w, h, oldw, oldh);
    this.mCurrentWidth = w;
    this.mCurrentHeight = h;
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    if ((this.mBitmapTmpLists != null) && (this.mBitmapTmpLists.size() > 0)) {
      // Centres the whole grid in the view; e.g. view 1080x1500 with 540x720 cells in 2x2 gives
      // left 0, top 30, right 1080, bottom 1470.
      this.mRect.left = ((this.mCurrentWidth - this.mRateWidth * this.mXCount) / 2);
      this.mRect.top = ((this.mCurrentHeight - this.mRateHeight * this.mYCount) / 2);
      this.mRect.right = ((this.mCurrentWidth - this.mRateWidth * this.mXCount) / 2 + this.mRateWidth * this.mXCount);
      this.mRect.bottom = ((this.mCurrentHeight - this.mRateHeight * this.mYCount) / 2 + this.mRateHeight * this.mYCount);
      // Built lazily because it is sized from the grid rectangle; doRote drops it so it is rebuilt
      // for the new rectangle.
      if (this.mWaterMarkBitmap == null) {
        this.mWaterMarkBitmap = createWaterMark(this.mRect.width(), this.mRect.height());
      }
      // Fills the grid area with the background colour, which shows through the transparent
      // corners and edges of each clipped cell.
      canvas.drawRect(this.mRect, this.mPaint);
      // More columns than rows is drawn as one row of mXCount cells, centred vertically on a
      // single cell height.
      if (this.mXCount > this.mYCount) {
        for (int k = 0; k < this.mXCount; k++) {
          canvas.drawBitmap((Bitmap)this.mBitmapTmpLists.get(k), 
            this.mRateWidth * k + this.mRect.left, 
            (this.mCurrentHeight - this.mRateHeight) / 2, 
            null);
        }

      }
      else if (this.mXCount < this.mYCount) {
        for (int k = 0; k < this.mYCount; k++) {
          canvas.drawBitmap((Bitmap)this.mBitmapTmpLists.get(k), 
            (this.mCurrentWidth - this.mRateWidth) / 2, 
            this.mRateHeight * k + this.mRect.top, 
            null);
        }

      }
      else
      {
        // Equal counts: row i, column j, read from index i * mXCount + j in row-major order.
        for (int i = 0; i < this.mXCount; i++) {
          for (int j = 0; j < this.mXCount; j++) {
            canvas.drawBitmap((Bitmap)this.mBitmapTmpLists.get(i * this.mXCount + j), 
              this.mRateWidth * j + (this.mCurrentWidth - this.mRateWidth * this.mYCount) / 2, 
              this.mRateHeight * i + (this.mCurrentHeight - this.mRateHeight * this.mXCount) / 2, 
              null);
          }
        }

      }

      if (this.mWaterMarkBitmap != null) {
        canvas.drawBitmap(this.mWaterMarkBitmap, 
          this.mRect.right - this.mWaterMarkBitmap.getWidth() - this.mWaterMarkSpace, 
          this.mRect.bottom - this.mWaterMarkBitmap.getHeight() - this.mWaterMarkSpace, 
          null);
      }
    }
    super.onDraw(canvas);
  }

  private Bitmap createWaterMark(float width, float height)
  {
    // Index 0 means no watermark and returns null; any other value picks a resource from
    // PhotoPreviewActivity.waterMarkResIds.
    int markIndex = Preferences.getInt("water_mark", 1);
    if (markIndex != 0) {
      Bitmap bitmap = BitmapFactory.decodeResource(this.mContext.getResources(), PhotoPreviewActivity.waterMarkResIds[markIndex]);
      if (bitmap != null) {
        int bwidth = bitmap.getWidth();
        int bheight = bitmap.getHeight();
        Matrix matrix = new Matrix();
        float scale;
        // the watermark width is 15% of the shorter side
        if (width > height)
        {
          // E.g. a 1080x1440 area gives a target width of 0.15 * 1080 = 162; a 324-pixel-wide mark
          // gets scale 0.5, used on both axes to keep its shape.
          scale = height * 0.15F / bwidth;
        }
        else {
          scale = width * 0.15F / bwidth;
        }

        matrix.postScale(scale, scale);
        Bitmap resizeBitmap = Bitmap.createBitmap(bitmap, 0, 0, bwidth, bheight, matrix, true);
        // The decoded original is no longer needed once the scaled copy exists.
        myRecycle(bitmap);
        return resizeBitmap;
      }
    }
    return null;
  }

  public void setCollageData(ArrayList paths, int roundConnerAspect, int edgeSizeAspect) {
    Log.i("collage", "setCollageData");
    this.mPaint = new Paint();
    // Default -1 is opaque white as an ARGB colour int.
    this.mColor = Preferences.getInt("color_picker", -1);
    this.mPaint.setColor(this.mColor);
    this.mImagePaths = paths;

    this.mRoundConnerAspect = roundConnerAspect;
    this.mEdgeSizeAspect = edgeSizeAspect;

    this.mBitmapOrgLists = new ArrayList();
    this.mBitmapTmpLists = new ArrayList();
    BitmapFactory.Options options = new BitmapFactory.Options();
    // Reads only the first file's width and height, without decoding pixels.
    options.inJustDecodeBounds = true;

    BitmapFactory.decodeFile((String)paths.get(0), options);
    this.mPicWidth = options.outWidth;
    this.mPicHeight = options.outHeight;

    options.inJustDecodeBounds = false;

    Size size = new Size(Preferences.getString("multi_grid_type", "2x2"));

    this.mXCount = size.width;
    this.mYCount = size.height;
    // Cell count, e.g. a 2x2 grid gives 4.
    this.mTotalNum = (size.width * size.height);
    this.mRect = new Rect();

    // Uses mCurrentWidth and mCurrentHeight, so onSizeChanged must have run before this call.
    initBitmapSize();
  }

  public void clearPath() {
    this.mDstPath = null;
  }

  /**
   * Recycles any previous bitmaps, decodes the sources, derives mRate and the cell size, then
   * builds the scaled and clipped lists.
   */
  private void initBitmapSize() {
    if (this.mBitmapTmpLists.size() > 0) {
      for (int i = 0; i < this.mBitmapTmpLists.size(); i++) {
        myRecycle((Bitmap)this.mBitmapTmpLists.get(i));
      }
      this.mBitmapTmpLists.clear();
    }
    if (this.mBitmapOrgLists.size() > 0) {
      for (int i = 0; i < this.mBitmapOrgLists.size(); i++) {
        myRecycle((Bitmap)this.mBitmapOrgLists.get(i));
      }
      this.mBitmapOrgLists.clear();
    }

    BitmapFactory.Options options = null;
    Bitmap bitmap = null;

    // Several pictures are decoded at full size in RGB_565; a file that fails to decode leaves a
    // null entry, which initBitmapTmpLists skips.
    if (this.mImagePaths.size() > 1) {
      for (int i = 0; i < this.mImagePaths.size(); i++) {
        options = new BitmapFactory.Options();

        options.inPreferredConfig = Bitmap.Config.RGB_565;

        options.inPurgeable = true;
        options.inInputShareable = true;

        bitmap = BitmapFactory.decodeFile((String)this.mImagePaths.get(i), options);

        this.mBitmapTmpLists.add(bitmap);
      }
    } else {
      // A single picture is decoded with the view size passed as the target bounds.
      bitmap = BitmapUtils.decodeSampled((String)this.mImagePaths.get(0), this.mCurrentWidth, this.mCurrentHeight, Bitmap.Config.RGB_565);
      this.mBitmapTmpLists.add(bitmap);
    }

    if (this.mXCount >= this.mYCount) {
      // Fits the grid's width first when there are at least as many columns as rows; e.g. view
      // 1080 wide, pictures 3000 wide, 2 columns gives 1080 / 6000 = 0.18.
      this.mRate = (this.mCurrentWidth * 1.0F / (this.mPicWidth * this.mXCount));
    }
    else {
      this.mRate = (this.mCurrentHeight * 1.0F / (this.mPicHeight * this.mYCount));
    }

    // If the width-based rate makes the grid too tall, fit the height instead; e.g. 0.18 * 4000 *
    // 2 = 1440 fits in 1500, so 0.18 stays.
    if (this.mRate * this.mPicHeight * this.mYCount > this.mCurrentHeight) {
      this.mRate = (this.mCurrentHeight * 1.0F / (this.mPicHeight * this.mYCount));
    }

    if ((this.mDegress == 90) || (this.mDegress == 270)) {
      // Keeps the cell width at mRate * mPicWidth and swaps the aspect ratio: 3000x4000 at 0.18
      // gives 540x405 instead of 540x720.
      this.mRateWidth = ((int)(this.mRate * this.mPicHeight * this.mPicWidth / this.mPicHeight));
      this.mRateHeight = ((int)(this.mRate * this.mPicWidth * this.mPicWidth / this.mPicHeight));
    } else {
      this.mRateWidth = ((int)(this.mRate * this.mPicWidth));
      this.mRateHeight = ((int)(this.mRate * this.mPicHeight));
    }

    initBitmapTmpLists();
  }

  public void setEditListener(ResultListener listener) {
    this.mListener = listener;
  }

  /**
   * Does nothing until onDraw has set the grid rectangle; the new mark is built before the old one
   * is recycled.
   */
  public void setWaterMark()
  {
    if (this.mRect.width() > 0) {
      this.mSucceed = false;
      Bitmap oldWaterMark = this.mWaterMarkBitmap;
      this.mWaterMarkBitmap = createWaterMark(this.mRect.width(), this.mRect.height());
      postInvalidate();
      myRecycle(oldWaterMark);
    }
  }

  private void myRecycle(Bitmap bitmap) {
    if ((bitmap != null) && (!bitmap.isRecycled()))
      bitmap.recycle();
  }

  /**
   * On the first pass the org list is empty: each decoded bitmap is scaled to cell size and a
   * mutable copy is appended to org. Later passes rescale from the org entry instead. Both end
   * with setRoundAndEdge, which replaces the display entries with clipped versions.
   */
  public void initBitmapTmpLists()
  {
    if (this.mBitmapTmpLists != null) {
      Bitmap copyBitmap = null;
      Bitmap scaleBitmap = null;

      for (int i = 0; i < this.mBitmapTmpLists.size(); i++) {
        if (this.mBitmapOrgLists.size() > i)
        {
          scaleBitmap = Bitmap.createScaledBitmap((Bitmap)this.mBitmapOrgLists.get(i), this.mRateWidth, this.mRateHeight, true);

          // The copy is mutable, so doFlip can change it in place.
          copyBitmap = scaleBitmap.copy(Bitmap.Config.RGB_565, true);

          // Swaps the entry at index i so both lists stay aligned by index.
          myRecycle((Bitmap)this.mBitmapTmpLists.remove(i));
          this.mBitmapTmpLists.add(i, scaleBitmap);
          myRecycle((Bitmap)this.mBitmapOrgLists.remove(i));
          this.mBitmapOrgLists.add(i, copyBitmap);
        }
        else
        {
          if (this.mBitmapTmpLists.get(i) == null)
          {
            continue;
          }
          scaleBitmap = Bitmap.createScaledBitmap((Bitmap)this.mBitmapTmpLists.get(i), this.mRateWidth, this.mRateHeight, true);

          copyBitmap = scaleBitmap.copy(Bitmap.Config.RGB_565, true);

          myRecycle((Bitmap)this.mBitmapTmpLists.remove(i));
          this.mBitmapTmpLists.add(i, scaleBitmap);
          this.mBitmapOrgLists.add(copyBitmap);
        }
      }

      // Clipping reads from mBitmapOrgLists, so it has to run after the org list is filled.
      setRoundAndEdge(this.mRoundConnerAspect, this.mEdgeSizeAspect);
    }
  }

  public void doRote(int degress) {
    this.mSucceed = false;
    // The total wraps at 360, e.g. 270 + 180 gives 90.
    this.mDegress += degress;
    this.mDegress %= 360;

    Matrix matrix = new Matrix();
    // With 0 degrees the matrix stays identity, so the cell size is recalculated but no bitmap is
    // rotated or rescaled.
    if (degress != 0) {
      matrix.postRotate(degress);
    }

    if ((this.mDegress == 90) || (this.mDegress == 270)) {
      this.mRateWidth = ((int)(this.mRate * this.mPicHeight * this.mPicWidth / this.mPicHeight));
      this.mRateHeight = ((int)(this.mRate * this.mPicWidth * this.mPicWidth / this.mPicHeight));
      if (this.mImagePaths.size() == 1) {
        // A single picture is clamped to the view, keeping its aspect ratio, height first then
        // width; e.g. 1080x1800 in a 1080x1500 view becomes 900x1500.
        if (this.mRateHeight > this.mCurrentHeight) {
          this.mRateWidth = (this.mRateWidth * this.mCurrentHeight / this.mRateHeight);
          this.mRateHeight = this.mCurrentHeight;
        }
        if (this.mRateWidth > this.mCurrentWidth) {
          this.mRateHeight = (this.mRateHeight * this.mCurrentWidth / this.mRateWidth);
          this.mRateWidth = this.mCurrentWidth;
        }

      }
      else if (this.mCurrentHeight > this.mRateHeight * this.mYCount) {
        if (this.mXCount == 1) {
          this.mRateWidth = (this.mRateWidth * this.mCurrentHeight / this.mYCount / this.mRateHeight);

          this.mRateHeight = (this.mCurrentHeight / this.mYCount);
        }
        else {
          this.mRateWidth = (this.mCurrentWidth / this.mXCount);
          this.mRateHeight = (this.mRateWidth * this.mPicWidth / this.mPicHeight);
        }
      }
    }
    else {
      this.mRateWidth = ((int)(this.mRate * this.mPicWidth));
      this.mRateHeight = ((int)(this.mRate * this.mPicHeight));
    }

    if (this.mBitmapTmpLists != null)
    {
      for (int i = 0; i < this.mBitmapTmpLists.size(); i++) {
        Bitmap dstBitmap = null;
        Bitmap srcBitmap = (Bitmap)this.mBitmapTmpLists.get(i);
        try {
          // Rotates by this call's step only, since the stored bitmaps already carry earlier
          // rotations; both lists are turned so later clipping starts from rotated pixels.
          if (!matrix.isIdentity()) {
            dstBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), 
              matrix, true);
            Bitmap scaleBitmap = Bitmap.createScaledBitmap(dstBitmap, this.mRateWidth, this.mRateHeight, true);

            myRecycle(dstBitmap);
            dstBitmap = null;

            srcBitmap = (Bitmap)this.mBitmapOrgLists.get(i);

            dstBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), 
              matrix, true);
            Bitmap copyBitmap = Bitmap.createScaledBitmap(dstBitmap, this.mRateWidth, this.mRateHeight, true);

            myRecycle(dstBitmap);
            myRecycle((Bitmap)this.mBitmapTmpLists.remove(i));
            this.mBitmapTmpLists.add(i, scaleBitmap);

            myRecycle((Bitmap)this.mBitmapOrgLists.remove(i));
            this.mBitmapOrgLists.add(i, copyBitmap);
          }
        }
        catch (OutOfMemoryError e) {
          e.printStackTrace();
        }
      }
    }
    // Dropped so onDraw rebuilds it for the new grid rectangle.
    myRecycle(this.mWaterMarkBitmap);
    this.mWaterMarkBitmap = null;
    postInvalidate();
  }

  public void doFlip(int mode) {
    // XOR toggles the requested bits, so flipping the same way twice cancels in mMode.
    this.mMode ^= mode;
    this.mSucceed = false;
    if (this.mBitmapTmpLists != null)
      for (int j = 0; j < this.mBitmapTmpLists.size(); j++) {
        // No result is stored, so each list keeps the same bitmap objects; both lists are passed
        // in so later clipping keeps the flip.
        BitmapEngine.flip((Bitmap)this.mBitmapTmpLists.get(j), mode);
        BitmapEngine.flip((Bitmap)this.mBitmapOrgLists.get(j), mode);
      }
    postInvalidate();
  }

  public void setColor(int color)
  {
    this.mColor = color;
    // mPaint is created in setCollageData, which must run first.
    this.mPaint.setColor(this.mColor);
    postInvalidate();
  }

  public void setRoundAndEdge(int roundConnerAspect, int edgeSizeAspect)
  {
    this.mSucceed = false;
    this.mRoundConnerAspect = roundConnerAspect;
    this.mEdgeSizeAspect = edgeSizeAspect;

    // Both values are percentages of the cell: e.g. a 540x720 cell with edge 20 gives inset 27,
    // and corner 50 gives radii (540-54)*50/200 = 121 and (720-54)*50/200 = 166.
    int edgeSize = this.mRateWidth * this.mEdgeSizeAspect / 400;
    int roundCornerR = (this.mRateWidth - edgeSize * 2) * this.mRoundConnerAspect / 200;
    int roundCornerC = (this.mRateHeight - edgeSize * 2) * this.mRoundConnerAspect / 200;

    if (this.mBitmapTmpLists != null) {
      for (int i = 0; i < this.mBitmapTmpLists.size(); i++) {
        Bitmap bitmap = Bitmap.createBitmap(this.mRateWidth, this.mRateHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        Rect rect = new Rect(0, 0, this.mRateWidth, this.mRateHeight);
        Rect srcRect = new Rect(edgeSize, edgeSize, this.mRateWidth - edgeSize, this.mRateHeight - edgeSize);

        // An opaque rounded mask; SRC_IN then keeps picture pixels only where the mask is, leaving
        // corners and edges transparent.
        canvas.drawRoundRect(new RectF(srcRect), roundCornerR, roundCornerC, paint);

        // keep only the part of the picture inside the rounded rectangle
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        // Drawing from the unclipped org bitmap lets the settings be changed again and again
        // without clipping twice.
        canvas.drawBitmap((Bitmap)this.mBitmapOrgLists.get(i), rect, rect, paint);

        myRecycle((Bitmap)this.mBitmapTmpLists.remove(i));
        this.mBitmapTmpLists.add(i, bitmap);
      }
    }
    postInvalidate();
  }

  public void save() {
    // Skips writing again when nothing changed since the last successful save.
    if (this.mSucceed == true) {
      return;
    }
    Thread thread = new Thread()
    {
      @Override
      public void run() {
        boolean ret = false;

        // The output path is worked out once from the first source path and reused until clearPath
        // resets it.
        if (mDstPath == null) {
          String name = AppInfo.makeOutputPath((String)CollageView.this.mImagePaths.get(0));
          CollageView.this.mDstPath = AppInfo.makeOutputPath(name);
        }

        Matrix matrix = new Matrix();
        // One matrix holding the total rotation is applied to every full-size picture.
        matrix.postRotate(CollageView.this.mDegress);
        if (CollageView.this.mImagePaths.size() > 1)
        {
          ret = saveBitmaps(matrix);
        } else {
          ret = saveOneBitmap(matrix);
        }
        if (CollageView.this.mListener != null) {
          // The listener is called on this worker thread, not the UI thread.
          CollageView.this.mListener.onResult(ret, CollageView.this.mDstPath);
        }
        CollageView.this.mSucceed = ret;
      }
    };
    thread.start();
  }

  final boolean saveBitmaps(Matrix matrix)
  {
    Bitmap resultBitmap = null;
    try {
      ArrayList bitmapTmpLists1 = new ArrayList();
      int photosPicWidth;
      int photosPicHeight;
      // Full-size cell from the first picture's width; a 90/270 rotation uses height W*W/H to
      // match the screen, e.g. 3000x4000 gives 3000x2250.
      if ((this.mDegress == 90) || (this.mDegress == 270)) {
        photosPicWidth = this.mPicWidth;
        photosPicHeight = this.mPicWidth * this.mPicWidth / this.mPicHeight;
      }
      else {
        photosPicWidth = this.mPicWidth;
        photosPicHeight = this.mPicHeight;
      }

      if (!createMultiBitmaps(photosPicWidth, photosPicHeight, bitmapTmpLists1, matrix)) {
        return false;
      }
      // Each cell is flipped on its own, matching the screen, where every cell bitmap was flipped
      // in place.
      for (int k = 0; k < bitmapTmpLists1.size(); k++) {
        BitmapEngine.flip((Bitmap)bitmapTmpLists1.get(k), this.mMode);
      }

      // Output is columns times cell width by rows times cell height, filled with the background
      // colour before the cells are drawn.
      resultBitmap = Bitmap.createBitmap(photosPicWidth * this.mXCount, photosPicHeight * this.mYCount, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(resultBitmap);
      canvas.drawColor(this.mColor);
      if (this.mXCount > this.mYCount) {
        for (int k = 0; k < this.mTotalNum; k++) {
          Bitmap bitmapTmp = (Bitmap)bitmapTmpLists1.get(k);
          canvas.drawBitmap(bitmapTmp, 
            photosPicWidth * k, 
            0.0F, 
            null);
        }
      }
      else if (this.mXCount < this.mYCount) {
        for (int k = 0; k < this.mTotalNum; k++) {
          Bitmap bitmapTmp = (Bitmap)bitmapTmpLists1.get(k);
          canvas.drawBitmap(bitmapTmp, 
            0.0F, 
            photosPicHeight * k, 
            null);
        }
      }
      else
      {
        for (int i = 0; i < this.mXCount; i++) {
          for (int j = 0; j < this.mXCount; j++) {
            Bitmap bitmapTmp = (Bitmap)bitmapTmpLists1.get(i * this.mXCount + j);
            canvas.drawBitmap(bitmapTmp, 
              photosPicWidth * j, 
              photosPicHeight * i, 
              null);
          }
        }
      }

      // A watermark is added only if one is showing on screen; it is rebuilt for the output size,
      // and the gap is scaled by the full-size to screen cell width ratio, e.g. 3000 / 540 turns 5
      // into about 27.8.
      if (this.mWaterMarkBitmap != null) {
        float scale = 1.0F * photosPicWidth / this.mRateWidth;
        Bitmap waterBitmap = createWaterMark(photosPicWidth * this.mXCount, photosPicHeight * this.mYCount);
        canvas.drawBitmap(waterBitmap, 
          photosPicWidth * this.mXCount - waterBitmap.getWidth() - this.mWaterMarkSpace * scale, 
          photosPicHeight * this.mYCount - waterBitmap.getHeight() - this.mWaterMarkSpace * scale, 
          null);
        myRecycle(waterBitmap);
      }

      File file = new File(this.mDstPath);
      try (FileOutputStream out = new FileOutputStream(file)) {
        resultBitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
      }
      catch (FileNotFoundException e) {
        // The outer catch recycles the result and reports failure.
        throw e; // the outer catch recycles the result and reports failure
      }

      for (int k = 0; k < bitmapTmpLists1.size(); k++) {
        myRecycle((Bitmap)bitmapTmpLists1.get(k));
      }
      bitmapTmpLists1.clear();
      bitmapTmpLists1 = null;

      myRecycle(resultBitmap);
      resultBitmap = null;
      System.gc();
    } catch (OutOfMemoryError e) { e.printStackTrace();

      myRecycle(resultBitmap);
      System.gc();
      return false; } catch (Exception e) {
      e.printStackTrace();

      myRecycle(resultBitmap);
      System.gc();
      return false;
    }
    return true;
  }

  final boolean saveOneBitmap(Matrix matrix) {
    boolean succeed = true;
    Bitmap srcBitmap = null;
    Bitmap dstBitmap = null;
    Bitmap resultBitmap = null;
    try {
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;

      BitmapFactory.decodeFile((String)this.mImagePaths.get(0), options);
      // Caps the decode at an eighth of the heap, or at the picture's full ARGB_8888 size in bytes
      // if that is smaller.
      long max = Runtime.getRuntime().maxMemory() / 8L;
      long val = options.outWidth * options.outHeight * 4;
      max = Math.min(max, val);

      srcBitmap = BitmapUtils.decodeLimited((String)this.mImagePaths.get(0), max, Bitmap.Config.ARGB_8888);

      dstBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);

      int width = dstBitmap.getWidth();
      int height = dstBitmap.getHeight();
      resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(resultBitmap);
      Paint paint = new Paint();
      paint.setAntiAlias(true);
      Rect rect = new Rect(0, 0, width, height);

      // Same percentages as setRoundAndEdge, applied to the rotated full-size picture.
      int edgeSize = width * this.mEdgeSizeAspect / 400;
      int roundCornerR = (width - edgeSize * 2) * this.mRoundConnerAspect / 200;
      int roundCornerC = (height - edgeSize * 2) * this.mRoundConnerAspect / 200;

      Rect srcRect = new Rect(edgeSize, edgeSize, 
        width - edgeSize, height - edgeSize);

      canvas.drawRoundRect(new RectF(srcRect), roundCornerR, roundCornerC, paint);

      paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

      canvas.drawBitmap(dstBitmap, rect, rect, paint);
      // DST_OVER paints the background colour only behind the transparent corners and edges.
      canvas.drawColor(this.mColor, PorterDuff.Mode.DST_OVER);
      // The whole picture is flipped once with the accumulated mode.
      BitmapEngine.flip(resultBitmap, this.mMode);

      if (this.mWaterMarkBitmap != null) {
        // The gap is scaled by the output width over the on-screen cell width.
        float scale = 1.0F * width / this.mRateWidth;
        Bitmap waterBitmap = createWaterMark(width, height);
        canvas.drawBitmap(waterBitmap, 
          width * this.mXCount - waterBitmap.getWidth() - this.mWaterMarkSpace * scale, 
          height * this.mYCount - waterBitmap.getHeight() - this.mWaterMarkSpace * scale, 
          null);

        myRecycle(waterBitmap);
      }

      File file = new File(this.mDstPath);
      try (FileOutputStream out = new FileOutputStream(file)) {
        resultBitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
      }
      catch (FileNotFoundException e) {
        e.printStackTrace();
        succeed = false;
      }

      myRecycle(srcBitmap);
      srcBitmap = null;

      myRecycle(dstBitmap);
      dstBitmap = null;

      myRecycle(resultBitmap);
      resultBitmap = null;

      System.gc();
    } catch (OutOfMemoryError e) { e.printStackTrace();

      myRecycle(srcBitmap);
      myRecycle(dstBitmap);
      myRecycle(resultBitmap);
      System.gc();
      succeed = false; } catch (Exception e) {
      e.printStackTrace();

      myRecycle(srcBitmap);
      myRecycle(dstBitmap);
      myRecycle(resultBitmap);
      System.gc();
      succeed = false;
    }

    return succeed;
  }

  /**
   * Decodes each source again, rotates it with the given matrix and clips it into a new cell
   * bitmap of the given size, appending it to bitmapLists. Out of memory recycles everything made
   * so far and returns false; other exceptions reach the caller's catch.
   */
  private boolean createMultiBitmaps(int photosPicWidth, int photosPicHeight, ArrayList bitmapLists, Matrix matrix)
  {
    Bitmap srcBitmap = null;
    Bitmap dstBitmap = null;
    String imagePath = null;
    try
    {
      for (int i = 0; i < this.mImagePaths.size(); i++) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        options.inPurgeable = true;
        options.inInputShareable = true;

        imagePath = (String)this.mImagePaths.get(i);
        srcBitmap = BitmapFactory.decodeFile(imagePath, options);
        dstBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);

        Bitmap resultBitmap = Bitmap.createBitmap(photosPicWidth, photosPicHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect rect = new Rect(0, 0, photosPicWidth, photosPicHeight);

        int edgeSize = photosPicWidth * this.mEdgeSizeAspect / 400;
        int roundCornerR = (photosPicWidth - edgeSize * 2) * this.mRoundConnerAspect / 200;
        int roundCornerC = (photosPicHeight - edgeSize * 2) * this.mRoundConnerAspect / 200;

        Rect srcRect = new Rect(edgeSize, edgeSize, 
          photosPicWidth - edgeSize, photosPicHeight - edgeSize);

        canvas.drawRoundRect(new RectF(srcRect), roundCornerR, roundCornerC, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        // The whole rotated picture is scaled into the cell, as on screen.
        canvas.drawBitmap(dstBitmap, null, rect, paint);

        // The caller owns and recycles the returned cells.
        bitmapLists.add(resultBitmap);

        myRecycle(srcBitmap);
        srcBitmap = null;

        myRecycle(dstBitmap);
        dstBitmap = null;
      }
    }
    catch (OutOfMemoryError e) {
      e.printStackTrace();
      myRecycle(srcBitmap);
      myRecycle(dstBitmap);
      for (int i = 0; i < bitmapLists.size(); i++) {
        myRecycle((Bitmap)bitmapLists.get(i));
      }
      return false;
    }

    return true;
  }

  public boolean hasSaved() {
    return this.mSucceed;
  }

  public void clear() {
    // Both lists are recycled together by index and then set to null, so onDraw draws nothing
    // until setCollageData runs again.
    if ((this.mBitmapTmpLists != null) && (this.mBitmapOrgLists.size() > 0)) {
      for (int i = 0; i < this.mBitmapTmpLists.size(); i++) {
        myRecycle((Bitmap)this.mBitmapTmpLists.get(i));
        myRecycle((Bitmap)this.mBitmapOrgLists.get(i));
      }
      this.mBitmapTmpLists.clear();
      this.mBitmapOrgLists.clear();
      this.mBitmapTmpLists = null;
      this.mBitmapOrgLists = null;
    }
    myRecycle(this.mWaterMarkBitmap);
    this.mWaterMarkBitmap = null;
    System.gc();
  }
  public String getResultPath() {
    // Null until the first save, and again after clearPath.
    return this.mDstPath;
  }
}
