/*
 * Displays one bitmap with tap, pinch-zoom and drag handling. onTouchEvent sets touchMode, scale
 * and the drag deltas, then calls invalidate. onDraw then picks one of three drawing paths by
 * touchMode: fit to view, zoom about the pinch center, or shift by the pending drag. Each path
 * rebuilds the matrix and updates the shared offset and scaled-size fields that the next touch
 * uses for its bounds checks. Scale stays between the fitted scale and four times it. A tap
 * shorter than 100 ms hides MainActivity's static imagePreviewLayout.
 */
package com.bribevia.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.bribevia.MainActivity;

public class ZoomImageView extends View {

    private Bitmap bitmap;
    /**
     * Each draw path resets this matrix and rebuilds it from scale and offset, so no transform
     * carries over between frames.
     */
    private Matrix matrix = new Matrix();
    /**
     * viewWidth and viewHeight are set only in onLayout, so they stay 0 until the first layout
     * pass.
     */
    private int viewWidth;
    private int viewHeight;
    //缩放的系数
    private float scale;
    //图片左上角在视图中的位置
    private float offsetX;
    private float offsetY;
    //图片实际显示在屏幕上的大小，一般是小于或等于设备的分辨率。
    private float scaledWidth;
    private float scaledHeight;
    //上一次触摸时的坐标点
    private float lastTouchX = -1;
    private float lastTouchY = -1;
    //前后两个缩放系数的比值（放大缩小是根据这个来的）
    private float scaleFactor;
    //多点触碰的时候两个手指的中点坐标（实现有界缩放的关键之一）
    private float pinchCenterX;
    private float pinchCenterY;
    //拖动的时候x,y的偏移值应该是第二次的减去初试的。
    private float dragDeltaX;
    private float dragDeltaY;
    //按下的时间，用于判断单击
    Long lastDownTime = 0L;
    //记录上一次两指间的距离，放大缩小图片的关键所在
    private double lastPinchDistance;
    //初始化操作值为1，双手放大值为2，双手缩小值为3，单手拖动值为4
    private int touchMode = 1;
    //用来记录最小的缩放值，缩小时判断小于此值就置为此值
    private float minScale;

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //这是刚开始进入的第一次绘图方法(类似于打开图片时刚开始的适应屏幕的样子)
    private void drawFit(Canvas canvas) {
        // Nothing is drawn until setImageBitmap supplies a bitmap.
        if (bitmap != null) {
            matrix.reset();
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // A bitmap that fits is shown at its natural size and centered. For example, 400x300
            // in a 1000x1500 view gets offsets (300, 600).
            if(width <= viewWidth && height <= viewHeight) {
                // 初始的图片显示的位置( 第一次加载图片)，居中显示
                float newPosX = (viewWidth - bitmap.getWidth()) / 2f;
                float newPosY = (viewHeight - bitmap.getHeight()) / 2f;
                // 将居中的偏移值赋给矩阵
                matrix.postTranslate(newPosX, newPosY);
                offsetX = newPosX;
                offsetY = newPosY;
                minScale = 1;
                scale = 1;
                scaledWidth = width;
                scaledHeight = height;
                canvas.drawBitmap(bitmap, matrix, null);
            } else {
                // 初始的图片缩放的比例 , 根据高和宽的比例进行适用获取比较小的值进行显示(其实就是固定长宽比的缩放)
                float tempScale ;
                // Multiplying by 1f forces float division; integer division would truncate a ratio
                // such as 0.5 to 0.
                float tempScaleWidth = viewWidth / (width*1f);
                float tempScaleHeight = viewHeight / (height*1f);
                // The axis with the smaller ratio is picked. Example: a 2000x1000 bitmap in a
                // 1000x1500 view has ratios 0.5 and 1.5. It is scaled by 0.5 to 1000x500, with
                // offsetY = (1500 - 500) / 2 = 500.
                if (tempScaleWidth < tempScaleHeight) {
                    tempScale = tempScaleWidth;
                    matrix.postScale(tempScale, tempScale);
                    float newPosY = (viewHeight - height * tempScale) / 2;
                    matrix.postTranslate(0, newPosY);
                    offsetX = 0;
                    offsetY = newPosY;
                } else {
                    tempScale = tempScaleHeight;
                    matrix.postScale(tempScale, tempScale);
                    float newPosX = (viewWidth - width * tempScale) / 2;
                    matrix.postTranslate(newPosX, 0);
                    offsetX = newPosX;
                    offsetY = 0;
                }
                scale = tempScale;
                // The fitted scale becomes the lower zoom limit, so the image can never shrink
                // below its fitted size.
                minScale = scale;
                scaledWidth = width * scale;
                scaledHeight = height * scale;
                canvas.drawBitmap(bitmap, matrix, null);
            }
        }
    }

    //缩放模式下，两手指中间点变化计算，以便在缩放后保持图片中心不变
    private void updatePinchCenter(MotionEvent event) {
        // Reads pointer indexes 0 and 1, so this must only be called while exactly two pointers
        // are down, as onTouchEvent ensures.
        float x1 = event.getX(0);
        float y1 = event.getY(0);
        float x2 = event.getX(1);
        float y2 = event.getY(1);
        pinchCenterX = (x1 + x2) / 2;
        pinchCenterY = (y1 + y2) / 2;
    }

    //缩放的计算值，以后面用来计算结果上的是否大于1和小于1来判断放大缩小
    private double pinchDistance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        x = Math.abs(x);
        float y = event.getY(0) - event.getY(1);
        y = Math.abs(y);
        // This is the straight-line distance between the two pointers. For example, pointers at
        // (0,0) and (30,40) give 50.
        return Math.sqrt(x * x + y * y);
    }

    //单手拖动的绘图方法,提供放大时候的移动效果
    private void drawDragged(Canvas canvas) {
        matrix.reset();

        float newPosX = offsetX + dragDeltaX;
        float newPosY = offsetY + dragDeltaY;
        matrix.postScale(scale, scale);
        matrix.postTranslate(newPosX, newPosY);
        offsetX = newPosX;
        offsetY = newPosY;
        // Zeroing the deltas ensures a later redraw with no new move does not shift the image a
        // second time.
        dragDeltaX = dragDeltaY = 0;
        canvas.drawBitmap(bitmap, matrix, null);
    }

    //双手放大缩小的绘图方法
    private void drawZoomed(Canvas canvas) {
        matrix.reset();
        matrix.postScale(scale, scale);
        float newScaledWidth = bitmap.getWidth() * scale;
        float newScaledHeight = bitmap.getHeight() * scale;
        float newPosX;
        // The test uses the size from the previous draw, the size before this zoom. While that
        // size was narrower than the view, the image is re-centered on this axis.
        if (scaledWidth < viewWidth) {
            newPosX = (viewWidth - newScaledWidth) / 2f;
        } else {
            // This keeps the image point under the pinch center in place. For example, with
            // offsetX -200, pinchCenterX 500 and scaleFactor 1.2: the point at image distance 700
            // becomes 840, and -240 - 100 = -340, which puts it back at 500.
            newPosX = offsetX * scaleFactor + pinchCenterX * (1 - scaleFactor);
            // Clamps the offset so no gap opens at the left or right edge after zooming.
            if (newPosX > 0) {
                newPosX = 0;
            } else if ((viewWidth - newPosX) > newScaledWidth)
                newPosX = viewWidth - newScaledWidth;
        }
        float newPosY;
        if (scaledHeight < viewHeight) {
            newPosY = (viewHeight - newScaledHeight) / 2;
        } else {
            // Same pinch-centered formula and edge clamping as the horizontal axis.
            newPosY = offsetY * scaleFactor + pinchCenterY * (1 - scaleFactor);
            if (newPosY > 0) {
                newPosY = 0;
            } else if ((viewHeight - newPosY) > newScaledHeight) {
                newPosY = viewHeight - newScaledHeight;
            }
        }
        matrix.postTranslate(newPosX, newPosY);
        offsetX = newPosX;
        offsetY = newPosY;
        // The new size is stored for the next zoom's centering test and for the drag bounds in
        // onTouchEvent.
        scaledWidth = newScaledWidth;
        scaledHeight = newScaledHeight;
        canvas.drawBitmap(bitmap, matrix, null);
    }

    // 每次调用View的postInvalidate() /invalidate()会调用这个方法进行重绘。
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Mode 1 is the initial value, and setImageBitmap sets it back. No touch path does, so the
        // fitted layout is redrawn only until the first move gesture.
        switch (touchMode) {
            case 1:
                drawFit(canvas);
                break;
            // Zoom in and zoom out draw the same way; the direction matters only for the limit
            // checks in onTouchEvent.
            case 2:
            case 3:
                drawZoomed(canvas);
                break;
            case 4:
                drawDragged(canvas);
                break;
        }

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Dimensions are refreshed only when the bounds actually changed.
        if (changed) {
            viewWidth = getWidth();
            viewHeight = getHeight();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The press time is kept for the tap test at ACTION_UP.
                lastDownTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    // Records the starting distance when the second finger lands, so the first
                    // pinch move has a baseline to compare against.
                    lastPinchDistance = pinchDistance(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                //单手指拖动图片
                if (event.getPointerCount() == 1) {
                    final float x = event.getX();
                    final float y = event.getY();
                    // On the first move after a reset, the last point is seeded with the current
                    // one. This makes the delta 0 instead of a jump measured from -1.
                    if (lastTouchX == -1 && lastTouchY == -1) {
                        lastTouchX = x;
                        lastTouchY = y;
                    }

                    touchMode = 4;
                    dragDeltaX = x - lastTouchX;
                    dragDeltaY = y - lastTouchY;
                    // A horizontal move is rejected when it would push the left edge right of 0 or
                    // pull the right edge inside the view. The vertical check below works the same
                    // way.
                    if (offsetX + dragDeltaX > 0
                            || (viewWidth - (offsetX + dragDeltaX) > scaledWidth)){
                        //如果拖动位移将超出边界，则本次不移动
                        dragDeltaX = 0;
                    }
                    if (offsetY + dragDeltaY > 0
                            || (viewHeight - (offsetY + dragDeltaY) > scaledHeight)){
                        dragDeltaY = 0;
                    }
                    // The redraw goes through drawDragged, because touchMode is now 4.
                    invalidate();


                    lastTouchX = x;
                    lastTouchY = y;
                    //双手指拖动图片放大
                } else if (event.getPointerCount() == 2) {
                    updatePinchCenter(event);
                    double pinchDistance = pinchDistance(event);
                    //上面得出的距离之与前面的距离对比，大于是放大，其他情况是缩小
                    if (pinchDistance > lastPinchDistance) {
                        touchMode = 2;
                    } else {
                        touchMode = 3;
                    }
                    //控制其重新绘图的刷新频率,借助变量控制两个都不满足条件时不刷新
                    boolean updateFlag = false;
                    // A redraw happens only when there is room left: below 4x minScale when
                    // zooming in, or above minScale when zooming out.
                    if (touchMode == 2 && scale < minScale * 4 ){
                        updateFlag = true;
                    } else if (touchMode == 3 && scale > minScale){
                        updateFlag = true;
                    }

                    if (updateFlag) {
                        //按比例放大缩小图片,放大控制倍数
                        scaleFactor = (float) (pinchDistance / lastPinchDistance);
                        scale *= scaleFactor;
                        //放大倍数超出范围
                        if (scale > minScale * 4){
                            scale = minScale * 4;
                            //放大不够原比例，直接返回图片原比例
                        } else if (scale < minScale) {
                            scale = minScale;
                        }
                        invalidate();
                        // The baseline advances only when a redraw happened. At a limit it stays
                        // at the older distance.
                        lastPinchDistance = pinchDistance;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                lastTouchX = -1;
                lastTouchY = -1;
                // A press and release within 100 ms counts as a tap and hides the preview layout
                // in MainActivity.
                if (System.currentTimeMillis() - lastDownTime < 100) {
                    MainActivity.imagePreviewLayout.setVisibility(View.GONE);
                    return super.onTouchEvent(event);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The count still includes the lifting pointer, so 2 means one finger remains.
                // Clearing the last point stops that finger's next move from jumping.
                if (event.getPointerCount() == 2) {
                    lastTouchX = -1;
                    lastTouchY = -1;
                }
                break;
        }
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }

    //外部使用，设置展示的图片
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // Mode 1 makes the next draw refit the new bitmap and reset scale, offsets and minScale.
        touchMode = 1;
        invalidate();
    }
}
