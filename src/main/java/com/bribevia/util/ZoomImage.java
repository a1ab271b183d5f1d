/*
 * A View that shows one bitmap and lets the user pan it with one finger and pinch-zoom it with
 * two. onTouchEvent updates shared state (drawMode, deltaX/deltaY, scale, pinchRatio and the focus
 * point) and calls invalidate. onDraw then picks a draw routine by drawMode; each routine rebuilds
 * the matrix from that state and writes back offsetX/offsetY and the displayed image size.
 * onLayout must record the view size before the first fitted draw, and setImageBitmap returns the
 * view to fitted mode.
 */
package com.bribevia.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ZoomImage extends View {
    /**
     * May be null until setImageBitmap is called; the fitted draw then draws nothing.
     */
    private Bitmap bitmap; // 需要绘制的bitmap
    private Matrix matrix = new Matrix(); // 图片绘制时候的矩阵
    private int viewWidth, viewHeight;// view的宽度和高度
    private float offsetX, offsetY; // 平移的偏移值
    // 单指移动时记住的上次的X/Y
    private float lastTouchX = -1, lastTouchY = -1;
    // Move时候的dx和dy
    private float deltaX, deltaY;
    /**
     * Current draw scale, kept between minScale and 4 × minScale by the pinch handling.
     */
    private float scale; // 图片的缩放比例
    private float focusX, focusY; // 多点触屏时候的焦点
    private float pinchRatio; // 多点触屏的缩放比例
    /**
     * Set by the fitted draw to the fit ratio, or to 1 when the image already fits, so zooming out
     * can never go below the fitted size.
     */
    private float minScale; // 图片缩放的最小倍数
    private double lastPinchDistance; // 多点触屏时候的之前的两点间距离
    /**
     * Time of the last ACTION_DOWN, used to decide whether this view consumes the touch sequence.
     */
    private long lastTouchTime;
    // 图片的显示宽度和高度
    private float imageWidth, imageHeight;
    // 绘制的模式，1为完整显示，2为放大，3为缩小，4为平移
    private int drawMode = 1;

    public ZoomImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Resets the matrix and draws the bitmap centered and fitted to the view, and sets scale,
     * minScale, the offsets and the displayed size that later pans and zooms start from.
     */
    private void drawFitImage(Canvas canvas) {
        if (bitmap != null) {
            matrix.reset();
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // 图片宽高都小于View，平移图片到中间
            if (width <= viewWidth && height <= viewHeight) {
                // An image that already fits is centered at its natural size and is not enlarged.
                float dx = (viewWidth - bitmap.getWidth()) / 2.0f;
                float dy = (viewHeight - bitmap.getHeight()) / 2.0f;
                matrix.postTranslate(dx, dy);
                offsetX = dx;
                offsetY = dy;
                minScale = 1f;
                scale = minScale;
                imageHeight = height;
                imageWidth = width;
                // 按比例缩放图片
            } else {
                // The axis that overflows by the larger factor picks the ratio. 1000x500 in 400x300
                // overflows by 2.5 against 1.67, so the ratio is 0.4 and dy = (300 - 200) / 2 = 50.
                float wr = width / (viewWidth * 1.0f);
                float hr = height / (viewHeight * 1.0f);
                // When the width overflows more, the image fills the width and is centered
                // vertically; otherwise it fills the height and is centered horizontally.
                if (wr > hr) {
                    float ratio = viewWidth / (width * 1.0f);
                    matrix.postScale(ratio, ratio);
                    float dy = (viewHeight - (height * ratio)) / 2;
                    matrix.postTranslate(0, dy);
                    offsetX = 0;
                    offsetY = dy;
                    minScale = ratio;
                    scale = minScale;
                } else {
                    float ratio = viewHeight / (height * 1.0f);
                    matrix.postScale(ratio, ratio);
                    float dx = (viewWidth - (width * ratio)) / 2;
                    matrix.postTranslate(dx, 0);
                    offsetX = dx;
                    offsetY = 0;
                    minScale = ratio;
                    scale = minScale;
                }
                // Records the displayed size so panning can keep the image edges from moving
                // inside the view.
                imageWidth = width * scale;
                imageHeight = height * scale;
            }
            canvas.drawBitmap(bitmap, matrix, null);
        }
    }

    /**
     * The midpoint of the first two pointers becomes the zoom focus.
     */
    private void updateFocusPoint(MotionEvent ev) {
        focusX = (ev.getX(0) + ev.getX(1)) / 2.0f;
        focusY = (ev.getY(0) + ev.getY(1)) / 2.0f;
    }

    /**
     * Straight-line distance between the first two pointers; comparing it across moves decides
     * zoom in or out.
     */
    private double pointerDistance(MotionEvent ev) {
        float x = Math.abs(ev.getX(0) - ev.getX(1));
        float y = Math.abs(ev.getY(0) - ev.getY(1));
        return Math.sqrt(x * x + y * y);
    }

    // 图片平移的绘制
    private void drawTranslated(Canvas canvas) {
        // The matrix is rebuilt from scale and the accumulated offset rather than changed step by
        // step.
        matrix.reset();
        float tX = offsetX + deltaX;
        float tY = offsetY + deltaY;
        matrix.postScale(scale, scale);
        matrix.postTranslate(tX, tY);
        offsetX = tX;
        offsetY = tY;
        // Clearing the deltas stops a redraw without a new move from shifting the image a second
        // time.
        deltaX = deltaY = 0;
        canvas.drawBitmap(bitmap, matrix, null);
    }

    // 图片缩放的绘制
    private void drawScaled(Canvas canvas) {
        // Scale-then-translate order means the offsets are in screen pixels of the scaled image.
        matrix.reset();
        matrix.postScale(scale, scale);
        float scaledImageWidth = scale * bitmap.getWidth();
        float scaledImageHeight = scale * bitmap.getHeight();
        float tX = 0;
        float tY = 0;
        // 如果宽度比view小，直接居中
        if (imageWidth < viewWidth) {
            // The centering test uses imageWidth from the previous draw, which is replaced with
            // the new size at the end of this method.
            tX = (viewWidth - scaledImageWidth) / 2.0f;
        } else {
            // 不允许图片左边移入view
            tX = offsetX * pinchRatio + focusX * (1 - pinchRatio);
            // The formula keeps the focus point still on screen: with offsetX = -100, focusX = 200
            // and ratio 1.5, tX = -150 - 100 = -250, and the image point that was at 200 (300 px
            // in, now 450) is still at 200.
            if (tX > 0)
                tX = 0;
                // 不允许图片右边移入view
            else if (viewWidth - tX > scaledImageWidth)
                tX = viewWidth - scaledImageWidth;
        }
        // 高度比view小，居中
        if (imageHeight < viewHeight) {
            tY = (viewHeight - scaledImageHeight) / 2.0f;
        } else {
            // 不允许图片顶部移入view
            tY = offsetY * pinchRatio + focusY * (1 - pinchRatio);
            if (tY > 0)
                tY = 0;
                // 不允许图片底部移入view
            else if (viewHeight - tY > scaledImageHeight)
                tY = viewHeight - scaledImageHeight;
        }
        matrix.postTranslate(tX, tY);
        offsetX = tX;
        offsetY = tY;
        // The stored size becomes the limit for the next pan or zoom.
        imageWidth = scaledImageWidth;
        imageHeight = scaledImageHeight;
        canvas.drawBitmap(bitmap, matrix, null);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Modes 2 and 3 are drawn the same way because the zoom direction only matters when the
        // scale is computed in onTouchEvent.
        switch (drawMode) {
            case 1:
                drawFitImage(canvas);
                break;
            case 2:
            case 3:
                drawScaled(canvas);
                break;
            case 4:
                drawTranslated(canvas);
                break;
            default:
                canvas.drawBitmap(bitmap, matrix, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The masked action is needed so second-finger down and up events are seen as POINTER_DOWN
        // and POINTER_UP and not under a pointer-index-encoded action.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // 双指按下时记住距离
                if (ev.getPointerCount() == 2)
                    lastPinchDistance = pointerDistance(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                // 单指滑动时平移图片
                if (ev.getPointerCount() == 1) {
                    float touchX = ev.getX();
                    float touchY = ev.getY();
                    // On the first move after a reset, the last point is set to the current one so
                    // the delta is 0 and the image does not jump.
                    if (lastTouchX == -1 && lastTouchY == -1) {
                        lastTouchX = touchX;
                        lastTouchY = touchY;
                    }
                    // Panning switches to mode 4; the offsets it keeps adding to come from
                    // whichever draw ran last.
                    drawMode = 4;
                    // A step is cancelled on each axis if it would pull the image's left or top
                    // edge into the view or bring its far edge inside; an image narrower than the
                    // view, which has a positive offset, therefore cannot be panned horizontally.
                    deltaX = touchX - lastTouchX;
                    deltaY = touchY - lastTouchY;
                    // 修正DeltaX
                    if (((offsetX + deltaX) > 0) || viewWidth - (offsetX + deltaX) > imageWidth)
                        deltaX = 0;
                    // 修正DeltaY
                    if (((offsetY + deltaY) > 0) || viewHeight - (offsetY + deltaY) > imageHeight)
                        deltaY = 0;
                    // 重绘
                    invalidate();

                    // The last point is stored after every move, including moves whose delta was
                    // cancelled.
                    lastTouchX = touchX;
                    lastTouchY = touchY;
                } else if (ev.getPointerCount() == 2) {
                    // 记住手指焦点
                    updateFocusPoint(ev);
                    // Fingers moving apart select mode 2 (zoom in); otherwise mode 3 (zoom out).
                    double distance = pointerDistance(ev);
                    if (distance > lastPinchDistance)
                        drawMode = 2;
                    else
                        drawMode = 3;
                    // Scaling is skipped once the limit in that direction is reached, so
                    // lastPinchDistance is not updated and the next move is compared with the old
                    // distance.
                    if ((drawMode == 2 && scale < minScale * 4) || (drawMode == 3 && scale > minScale)) {
                        // The ratio of the new distance to the old one scales the current scale:
                        // 300 / 200 = 1.5 turns 0.4 into 0.6, and with minScale 0.4 the result is
                        // capped at 1.6.
                        pinchRatio = (float) (distance / lastPinchDistance);
                        scale = pinchRatio * scale;
                        // 确保在最大和最小之间
                        if (scale > minScale * 4)
                            scale = minScale * 4;
                        else if (scale < minScale)
                            scale = minScale;

                        invalidate();
                        // Each accepted move is compared with the previous accepted distance, so
                        // the zoom builds up step by step.
                        lastPinchDistance = distance;
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // 双指中抬起一指时，重置上次的触点
                if (ev.getPointerCount() == 2) {
                    // The pointer count still includes the finger being lifted, so 2 means one
                    // finger stays; resetting the last point stops that finger's next move from
                    // jumping.
                    lastTouchX = -1;
                    lastTouchY = -1;
                }
                break;
            case MotionEvent.ACTION_UP:
                // 如果手指全部抬起，重置数据
                lastTouchX = -1;
                lastTouchY = -1;
                break;
            default:
                break;
        }
        // ACTION_DOWN itself always goes to the super call because lastTouchTime was just set, so
        // parents see the start of every gesture.
        long touchTime = System.currentTimeMillis();
        // 按下超过100毫秒后由本View消费事件
        if (touchTime - lastTouchTime < 100)
            return super.onTouchEvent(ev);
        else
            return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The size is saved only when the layout changes, and the fitted draw needs it to center
        // and scale.
        if (changed) {
            viewWidth = getWidth();
            viewHeight = getHeight();
        }
    }

    //外部设置bitmap的方法
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // Mode 1 makes the next draw refit the new bitmap and recompute scale, minScale and the
        // offsets.
        drawMode = 1;
        invalidate();
    }
}
