/*
 * Draws a movable, resizable rectangle over its content. It dims either everything outside the
 * rectangle (include true) or its inside with blurColor, outlines it, and marks each edge midpoint
 * with a dot. On touch down it picks an edge or the whole box, on move it applies finger deltas
 * within the view bounds, and on lift it reports to the events listener. rectX and rectY are the
 * left and top, while rectWidth and rectHeight hold the right and bottom coordinates; getters and
 * setters convert those to sizes.
 */
package com.alderex.android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.alderex.android.R;
import com.alderex.android.util.SystemUtils;

public class RectangleOverlayView extends LinearLayout {
    /**
     * onResizeFinish fires on every finger lift, and onClicked follows it when the touch lasted
     * under 100 ms.
     */
    public interface RectangleOverlayViewEvents{
        void onClicked();
        void onResizeFinish();
    }
    int rectX = 0;
    int rectY = 0;
    /**
     * Despite the name, this holds the right edge coordinate, as rectHeight holds the bottom one;
     * both start at 0, so nothing is framed until resetFocusArea or the setters run.
     */
    int rectWidth = 0;
    int rectHeight = 0;

    int blurColor;
    boolean include = true;
    /**
     * Set to true by drags and resetFocusArea and never cleared here; callers reset it with
     * setChanged(false).
     */
    boolean changed = false;
    int rectColor;
    int lineWidth;
    int lineTouchRadius;
    /**
     * One paint serves both the stroked outline and the filled dots, so onDraw switches its style
     * before each use.
     */
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    RectF rect = new RectF(rectX, rectY, rectWidth, rectHeight);
    RectF rectFull = new RectF(rectX, rectY, rectWidth, rectHeight);

    // 0 = none, 1 = left edge, 2 = right edge, 3 = top edge, 4 = bottom edge, 5 = move whole rect
    int resizeFlag = 0;

    /**
     * Last touch point, so each ACTION_MOVE applies only the delta since the previous event.
     */
    float lX;
    float lY;
    long touchingTime;
    public RectangleOverlayViewEvents events = null;

    /**
     * Reads no attributes, so colors, line width and touch radius stay 0 until their setters are
     * called.
     */
    public RectangleOverlayView(final Context context) {
        super(context);
    }

    public RectangleOverlayView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        final TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.RectangleOverlayView);
        blurColor = styledAttributes.getColor(R.styleable.RectangleOverlayView_blurColor, Color.BLACK);
        rectColor = styledAttributes.getColor(R.styleable.RectangleOverlayView_rectColor, Color.RED);
        // Defaults are raw pixels, 5 for the line and 30 for the touch radius, not density-scaled.
        lineWidth = styledAttributes.getDimensionPixelSize(R.styleable.RectangleOverlayView_lineWidth, 5);
        lineTouchRadius = styledAttributes.getDimensionPixelSize(R.styleable.RectangleOverlayView_lineTouchRadius, 30);
        styledAttributes.recycle();

        paint.setColor(rectColor);
        paint.setStrokeWidth(lineWidth);
    }

    public RectangleOverlayView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.RectangleOverlayView);
        blurColor = styledAttributes.getColor(R.styleable.RectangleOverlayView_blurColor, Color.BLACK);
        rectColor = styledAttributes.getColor(R.styleable.RectangleOverlayView_rectColor, Color.RED);
        lineWidth = styledAttributes.getDimensionPixelSize(R.styleable.RectangleOverlayView_lineWidth, 5);
        lineTouchRadius = styledAttributes.getDimensionPixelSize(R.styleable.RectangleOverlayView_lineTouchRadius, 30);
        styledAttributes.recycle();

        paint.setColor(rectColor);
        paint.setStrokeWidth(lineWidth);
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public boolean isChanged() {
        return changed;
    }

    public int getBlurColor() {
        return blurColor;
    }

    public void setBlurColor(int blurColor) {
        this.blurColor = blurColor;
    }

    public int getRectX() {
        return rectX;
    }

    public void setRectX(int rectX) {
        this.rectX = rectX;
    }

    public int getRectY() {
        return rectY;
    }

    public void setRectY(int rectY) {
        this.rectY = rectY;
    }

    /**
     * Size is stored bottom minus top, and the setter stores top plus size, so call setRectY
     * before setRectHeight. Example: setRectY(50), then setRectHeight(100) stores 150, and this
     * returns 100.
     */
    public int getRectHeight() {
        return Math.abs(rectHeight-rectY);
    }

    public void setRectHeight(int rectHeight) {
        this.rectHeight = rectY + rectHeight;
    }

    /**
     * Same pairing horizontally: call setRectX before setRectWidth or the right edge is computed
     * from the old left.
     */
    public int getRectWidth() {
        return Math.abs(rectWidth -rectX);
    }

    public void setRectWidth(int rectWidth) {
        this.rectWidth = rectX + rectWidth;
    }

    public int getRectColor() {
        return rectColor;
    }

    /**
     * Also updates paint, since onDraw takes the color from the paint, not from this field.
     */
    public void setRectColor(int rectColor) {
        this.rectColor = rectColor;
        paint.setColor(rectColor);
    }

    public void setLineWidth(int lineWidth) {
        this.lineWidth = lineWidth;
        paint.setStrokeWidth(lineWidth);
    }

    public int getLineWidth() {
        return lineWidth;
    }

    public void setLineTouchRadius(int lineTouchRadius) {
        this.lineTouchRadius = lineTouchRadius;
    }

    public int getLineTouchRadius() {
        return lineTouchRadius;
    }

    public void setInclude(boolean include) {
        this.include = include;
        this.invalidate();
    }


    public boolean getInclude() {
        return include;
    }

    /**
     * Frames the whole view at its current size, so it gives a useful rectangle only after layout,
     * when getWidth and getHeight are nonzero.
     */
    public void resetFocusArea() {
        rectX = 0;
        rectY = 0;
        rectWidth = getWidth();
        rectHeight = getHeight();
        changed = true;
        invalidate();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // Both rectangles are refreshed from the fields on each draw; rectFull always spans the
        // entire view.
        rect.set(rectX, rectY, rectWidth, rectHeight);
        rectFull.set(0, 0, getWidth(), getHeight());

        // From API 28 the dim is limited by save, clipOutRect or clipRect, and restore instead of
        // Region.Op clipping, since expanding ops such as REPLACE are not supported for apps
        // targeting that level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            paint.setStyle(Paint.Style.FILL);
            // Dots sit at the four edge midpoints: with left 100 and right 300 the top and bottom
            // dots are at x 200, each with half the touch radius.
            canvas.drawCircle((rectX+ rectWidth)/2,rectY,lineTouchRadius/2, paint);
            canvas.drawCircle((rectX+ rectWidth)/2,rectHeight,lineTouchRadius/2, paint);
            canvas.drawCircle(rectX,(rectY+ rectHeight)/2,lineTouchRadius/2, paint);
            canvas.drawCircle(rectWidth,(rectY+ rectHeight)/2,lineTouchRadius/2, paint);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRoundRect(rect, SystemUtils.convertDpToPixel(5), SystemUtils.convertDpToPixel(5), paint);

            // save and restore confine the dimming clip to drawColor, so nothing drawn afterwards
            // is clipped by it.
            canvas.save();
            if (include)
                canvas.clipOutRect(rect); // will prevent drawing operation in this area
            else
                canvas.clipRect(rect);
            canvas.drawColor(blurColor);
            canvas.clipRect(rectFull);
            canvas.restore();
        } else {
            // Older path: after dimming, the REPLACE clip reopens the full view so the outline and
            // dots are drawn on top of the dim.
            if (include)
                canvas.clipRect(rect, Region.Op.DIFFERENCE); // will prevent drawing operation in this area
            else
                canvas.clipRect(rect, Region.Op.INTERSECT);
            canvas.drawColor(blurColor);
            canvas.clipRect(rectFull, Region.Op.REPLACE);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRoundRect(rect, SystemUtils.convertDpToPixel(5), SystemUtils.convertDpToPixel(5), paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle((rectX+ rectWidth)/2,rectY,lineTouchRadius/2, paint);
            canvas.drawCircle((rectX+ rectWidth)/2,rectHeight,lineTouchRadius/2, paint);
            canvas.drawCircle(rectX,(rectY+ rectHeight)/2,lineTouchRadius/2, paint);
            canvas.drawCircle(rectWidth,(rectY+ rectHeight)/2,lineTouchRadius/2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // Masking strips the pointer-index bits so DOWN, MOVE and UP match their plain constants.
        switch (event.getAction() & MotionEvent.ACTION_MASK){
            case MotionEvent.ACTION_DOWN:
                touchingTime = System.currentTimeMillis();
                // Later tests override earlier ones, so the priority is bottom, top, right, left,
                // then move. An edge is hit within twice the touch radius of it (60 px at radius
                // 30) and between the other two edges. With no hit, resizeFlag stays 0 from the
                // last lift and moves are ignored.
                if (x > rectX && x < rectWidth && y > rectY && y < rectHeight)
                    resizeFlag = 5;
                if (Math.abs(x - rectX) < lineTouchRadius*2 && y > rectY && y< rectHeight)
                    resizeFlag = 1;
                if (Math.abs(x - rectWidth)< lineTouchRadius*2 && y > rectY && y< rectHeight)
                    resizeFlag = 2;
                if (Math.abs(y - rectY) < lineTouchRadius*2 && x> rectX && x < rectWidth)
                    resizeFlag = 3;
                if (Math.abs(y - rectHeight) < lineTouchRadius*2 && x> rectX && x< rectWidth)
                    resizeFlag = 4;
                lX = x;
                lY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                if (resizeFlag > 0) {
                    float dx = x - lX;
                    float dy = y - lY;
                    switch (resizeFlag) {
                        case 1:
                            // The left edge moves only while the width exceeds eight touch radii
                            // (240 px at radius 30) or the drag widens the box (dx below 0), and
                            // it is then clamped at 0.
                            if (rectWidth - rectX > lineTouchRadius * 8 || (rectWidth - rectX - dx) > rectWidth - rectX)
                                rectX += dx;
                            if (rectX < 0)
                                rectX = 0;
                            break;
                        case 2:
                            // Right edge: same minimum-width rule, with widening meaning dx above
                            // 0, clamped to the view width.
                            if (rectWidth - rectX > lineTouchRadius * 8 || (rectWidth - rectX + dx) > rectWidth - rectX)
                                rectWidth += dx;
                            if (rectWidth > getWidth())
                                rectWidth = getWidth();
                            break;
                        case 3:
                            // Top edge: the same rule vertically, clamped at 0.
                            if (rectHeight - rectY > lineTouchRadius * 8 || (rectHeight - rectY - dy) > rectHeight - rectY)
                                rectY += dy;
                            if (rectY < 0)
                                rectY = 0;
                            break;
                        case 4:
                            // Bottom edge: the same rule vertically, clamped to the view height.
                            if (rectHeight - rectY > lineTouchRadius * 8 || (rectHeight - rectY + dy) > rectHeight - rectY)
                                rectHeight += dy;
                            if (rectHeight > getHeight())
                                rectHeight = getHeight();
                            break;
                        case 5:
                            // A move that would push any edge outside the view is dropped for that
                            // event rather than clamped, so the box stops at the border and keeps
                            // its size.
                            if (!(rectX + dx < 0) &&
                                    !(rectY + dy < 0) &&
                                    !(rectWidth + dx > getWidth()) &&
                                    !(rectHeight + dy > getHeight())
                            ){
                                rectX += dx;
                                if (rectX < 0)
                                rectX = 0;
                                rectY += dy;
                                if (rectY < 0)
                                    rectY = 0;
                                rectWidth += dx;
                                if (rectWidth > getWidth())
                                    rectWidth = getWidth();
                                rectHeight += dy;
                                if (rectHeight > getHeight())
                                    rectHeight = getHeight();
                            }
                            break;
                    }
                    // Redraws and marks changed on every move while a handle is held, even when
                    // the guards above left the box as it was.
                    invalidate();
                    changed = true;
                }
                // Updated even when nothing is held, so the next delta is measured from this
                // event.
                lX = x;
                lY = y;
                break;
            case MotionEvent.ACTION_UP:
                if (events != null){
                    events.onResizeFinish();
                    // A touch counts as a click when down to up took under 100 ms; onResizeFinish
                    // is sent first on every lift, even without a drag.
                    if ((System.currentTimeMillis() - touchingTime)<100)
                        events.onClicked();
                }
                resizeFlag = 0;
                break;
        }
        // Consuming every event, including ACTION_DOWN, is what keeps the following MOVE and UP
        // events coming to this view.
        return true;
    }
}
