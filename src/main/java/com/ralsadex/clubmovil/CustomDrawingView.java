/*
 * Freehand drawing surface. Touch events build a smoothed path, each finished stroke is committed
 * to an offscreen bitmap, and the view can be cleared or exported as JPEG bytes. onSizeChanged
 * must run before any stroke ends, because it creates the bitmap and canvas that onDraw and
 * touch_up use. While a stroke is in progress, onDraw paints the bitmap, then the live path, then
 * a gray circle at the last accepted point.
 */
package com.ralsadex.clubmovil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.media.ThumbnailUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;

public class CustomDrawingView extends View {

    public int width;
    public int height;

    /**
     * Moves of less than 2 pixels on both axes are dropped, so small jitter adds no segments.
     */
    private static final float TOUCH_TOLERANCE = 2;

    private Bitmap mBitmap;
    private Canvas mCanvas;
    private Path mPath;
    private Paint mBitmapPaint;
    private Paint circlePaint;
    private Path circlePath;
    private float mX, mY;
    private Paint mPaint;


    public CustomDrawingView(Context context) {
        super(context);
        init(null);
    }

    public CustomDrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public CustomDrawingView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public CustomDrawingView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init(attrs);
    }


    private void init(AttributeSet attrs) {

        //setting the brush
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(2);
        mPath = new Path();
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);

        circlePaint = new Paint();
        circlePath = new Path();
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(Color.LTGRAY);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeJoin(Paint.Join.MITER);
        circlePaint.setStrokeWidth(10f);
        // Enabled here so that saveDrawing can read getDrawingCache.
        setDrawingCacheEnabled(true);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        width = w;
        height = h;

        // Replaces the bitmap with a new blank one, so any size change erases earlier strokes;
        // clearDrawing relies on this.
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //draw the mPath with the mPaint on the canvas when onDraw
        canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
        canvas.drawPath(mPath, mPaint);
        canvas.drawPath(circlePath, circlePaint);

    }

    private void touch_start(float x, float y) {
        mPath.reset();
        mPath.moveTo(x, y);
        mX = x;
        mY = y;
    }
    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);

        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // Uses the previous point as the control point and the midpoint as the end point.
            // Example: previous (10,10) and new (20,14) end the curve at (15,12), leaving the last
            // half for the next move or for touch_up.
            mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
            mX = x;
            mY = y;

            circlePath.reset();
            // Draws a circle of radius 10 around the latest accepted point; touch_up clears it.
            circlePath.addCircle(mX, mY, 10, Path.Direction.CW);
        }
    }


    private void touch_up() {
        // Closes the gap between the last midpoint and the last accepted point.
        mPath.lineTo(mX, mY);
        circlePath.reset();
        // commit the mPath to our offscreen
        mCanvas.drawPath(mPath, mPaint);
        // kill this so we don't double draw
        mPath.reset();
    }


    public void clearDrawing()
    {
        // Disabling the cache discards the cached image, so the next getDrawingCache reflects the
        // cleared bitmap.
        setDrawingCacheEnabled(false);
        // Reuses the stored size to build a fresh blank bitmap and canvas.
        this.onSizeChanged(width, height, width, height);
        invalidate();
        setDrawingCacheEnabled(true);
    }


    public byte[] saveDrawing() {

        // getDrawingCache renders the view, and extractThumbnail scales and center-crops it to
        // 256x256. Example: an 800x400 view is scaled to 512x256, and its middle 256 pixels of
        // width are kept.
        Bitmap bm = ThumbnailUtils.extractThumbnail(getDrawingCache(),256,256);

        //convert bitmap to byte array
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 is the highest JPEG quality setting.
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return baos.toByteArray();

    }



    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touch_start(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                touch_move(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                touch_up();
                invalidate();
                break;
        }
        // Returns true for every action, including ones the switch ignores, so the view keeps
        // receiving the rest of the gesture.
        return true;
    }


}
