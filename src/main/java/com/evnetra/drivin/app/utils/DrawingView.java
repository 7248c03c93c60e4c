/*
 * Finger-drawing view that records a touch stroke in a Path, shows it live over an offscreen
 * bitmap, and stamps it onto that bitmap when the finger lifts. The bitmap and its canvas are
 * created in onSizeChanged, so clean, onDraw and touch handling need the view to have been laid
 * out first. getBitmapFromDrawer returns that same bitmap holding every finished stroke. A
 * listener must be set before any touch, since each event notifies it.
 */
package com.evnetra.drivin.app.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class DrawingView extends View {

    private Path drawPath;
    private Paint drawPaint, canvasPaint;
    private int paintColor = 0xFF660000;
    private Canvas drawCanvas;
    private Bitmap canvasBitmap;

    private DrawingOperations mListener;

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupDrawing();
    }

    /**
     * Drawing a full-size rect with the CLEAR mode zeroes every pixel of the backing bitmap,
     * erasing finished strokes. drawPath is not reset here.
     */
    public void clean(){
        Paint clearPaint = new Paint();
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        drawCanvas.drawRect(0, 0, getWidth(), getHeight(), clearPaint);
        this.draw(drawCanvas);
    }

    public interface DrawingOperations {
        void drawingStart();
    }

    public void setListener(DrawingOperations mListener) {
        this.mListener = mListener;
    }

    public Bitmap getBitmapFromDrawer(){
        return canvasBitmap;
    }

    public void setupDrawing(){
        drawPath = new Path();
        drawPaint = new Paint();
        drawPaint.setColor(Color.BLACK);
        drawPaint.setAntiAlias(true);
        drawPaint.setStrokeWidth(5);
        drawPaint.setStyle(Paint.Style.STROKE);
        drawPaint.setStrokeJoin(Paint.Join.MITER);
        drawPaint.setStrokeCap(Paint.Cap.BUTT);
        canvasPaint = new Paint(Paint.DITHER_FLAG);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        canvasBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        drawCanvas = new Canvas(canvasBitmap);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each redraw asks the parent not to intercept touches, so a scrolling container does not
        // take over a stroke mid-gesture.
        getParent().requestDisallowInterceptTouchEvent(true);
        canvas.drawBitmap(canvasBitmap, 0, 0, canvasPaint);
        canvas.drawPath(drawPath, drawPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mListener.drawingStart();

        float touchX = event.getX();
        float touchY = event.getY();

        // DOWN starts a subpath, MOVE extends it with straight segments, and UP commits it to the
        // bitmap and clears it. Any other action returns false without consuming the event or
        // redrawing.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                drawPath.moveTo(touchX, touchY);
                break;
            case MotionEvent.ACTION_MOVE:
                drawPath.lineTo(touchX, touchY);
                break;
            case MotionEvent.ACTION_UP:
                drawCanvas.drawPath(drawPath, drawPaint);
                drawPath.reset();
                break;
            default:
                return false;
        }

        invalidate();
        return true;
    }
}
