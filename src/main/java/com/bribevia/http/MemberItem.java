/*
 * Wraps one AMap marker for one member, moving it and turning it to a bearing measured against the
 * camera's bearing, either at once or step by step on a background thread. The constructor adds a
 * green, draggable marker to MainActivity.aMap straight away. removeMarker saves the marker's
 * content into options and drops the marker, and setDrawBus re-adds it from those options. clear
 * drops both the marker and the options, so nothing comes back afterwards.
 */
package com.bribevia.http;

import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.bribevia.MainActivity;

public class MemberItem {//这个类和Marker一一对应，不在实现Marker的功能了，只填写内容就行了

    /**
     * Set to null by removeMarker and clear; methods without a null check need hasMarker to be
     * true.
     */
    Marker marker;
    private BitmapDescriptor icon;       // 重绘 marker 时用
    private MarkerOptions options;       // removeMarker 后保存的内容
    private boolean active, drawBus, selected;
    private String userId;

    public MemberItem() {
        this.marker = MainActivity.aMap.addMarker(new MarkerOptions());
        marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
        marker.setPerspective(true);
        // Bottom edge, slightly right of centre; removeMarker saves the same anchor and z-index so
        // a re-added marker lines up.
        marker.setAnchor(0.536f, 1.0f);
        marker.setDraggable(true);
        marker.setZIndex(1000);
    }

    /**
     * While the info window is open the angle is left as it was.
     */
    private void rotateMarker(float target, boolean isShowInfoWindow){
        if(isShowInfoWindow)
            return;
        marker.setRotateAngle(target);
    }
    //以下都是和Marker一一对应的操作
    public LatLng getPosition() {
        return marker.getPosition();
    }

    public void setIcon(final BitmapDescriptor icon) {
        if(marker != null && icon != null){
            this.icon = icon;
            // With the info window open the change is posted to mainHandler instead of being
            // applied on the calling thread.
            if(marker.isInfoWindowShown()){
                MainActivity.mainHandler.post(new Runnable() {//锁定UIThread(手机屏幕)
                    @Override
                    public void run() {
                        marker.setIcon(icon);
                    }
                });
            }
            else{
                marker.setIcon(icon);
            }
        }
    }

    public void setPosition(LatLng latLng) {
        marker.setPosition(latLng);
    }

    public void moveTo(LatLng position, double bearing, boolean isShowInfoWindow) {
        marker.setPosition(position);
        double cameraBearing = MainActivity.aMap.getCameraPosition().bearing;// 相机的朝向
        // Example: bearing 10 with camera 350 gives -340, wrapped to 20, so the marker angle is
        // set to -20.
        int target = (int)(bearing - cameraBearing);
        if(target > 180)
            target -= 360;
        else if(target < -180)
            target += 360;
        rotateMarker(-target, isShowInfoWindow);
    }

    public void animateTo(final LatLng start, final LatLng end,final double startBearing,final double endBearing,final Long cmdInterval, final boolean isShowInfoWindow) {
        // Example: refreshSeconds 3 gives 30 steps, each sleeping cmdInterval/30 milliseconds by
        // long division.
        final int TIME_STEP = MainActivity.refreshSeconds * 10;
        new Thread(new Runnable() {
            float t = 0;
            @Override
            public void run() {
                // Shortest turn: from 350 to 10 gives -340, wrapped to 20, so the marker turns 20
                // degrees, not 340.
                double h = endBearing -startBearing;
                if(h > 180.0)
                    h -= 360.0;
                else if(h < -180.0)
                    h += 360.0;
                do{
                    t = Math.min(t + 1.0f/TIME_STEP, 1f); // 浮点累加可能略小于1，最后一步止于终点
                    double lat = start.latitude + t * (end.latitude - start.latitude);
                    double lng = start.longitude + t * (end.longitude - start.longitude);
                    double rotate = startBearing + t * h;
                    double cameraBearing = MainActivity.aMap.getCameraPosition().bearing;
                    marker.setPosition(new LatLng(lat,lng));
                    // Same camera-relative, negated convention as moveTo, without
                    // the wrap.
                    rotateMarker(-(float)((rotate%(360.0))-cameraBearing),isShowInfoWindow);
                    try{
                        // An interrupt is only printed; the loop goes on with the next step.
                        Thread.sleep(cmdInterval/TIME_STEP);
                    }catch(InterruptedException e){
                        e.printStackTrace();
                    }
                }while(t < 1);
            }
        }).start();

    }

    public void setVisible(Boolean showOrHide) {
        marker.setVisible(showOrHide);
    }

    public void setSnippet(String snippet){
        if(marker != null && snippet != null){
            marker.setSnippet(snippet);
        }
    }

    public String getTitle() {
        return marker.getTitle();
    }

    public void setTitle(String title) {
        if(marker != null && title != null){
            marker.setTitle(title);
        }
    }
//infoWindow
    public void hideInfoWindow() {
        marker.hideInfoWindow();
    }

    public boolean isInfoWindowShown() {
        return marker.isInfoWindowShown();
    }

    public void remove() {
        marker.remove();
    }

    public void showInfoWindow() {
        marker.showInfoWindow();
    }

    // 所在群组展开时 active，服务器有位置时 drawBus，两者都成立才显示
    public void setActive(boolean active) {
        this.active = active;
        if (marker != null)
            marker.setVisible(active && drawBus);
    }

    public void setDrawBus(boolean drawBus) {
        this.drawBus = drawBus;
        // Brings back a marker saved by removeMarker, even when drawBus is false; the next line
        // then hides it.
        if (marker == null && options != null)
            marker = MainActivity.aMap.addMarker(options);
        if (marker != null)
            marker.setVisible(active && drawBus);
    }

    public boolean getDrawBus() {
        return drawBus;
    }

    public boolean isSelected() {
        return selected;
    }

    public void select() {
        // The adapter tints the flag from isInfoWindowShown, not from this field.
        selected = true;
        marker.showInfoWindow();
    }

    public void unselect() {
        selected = false;
        marker.hideInfoWindow();
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean hasMarker() {
        // False after removeMarker or clear, until setDrawBus re-adds the marker from saved
        // options.
        return marker != null;
    }

    // 移除地图上的 marker，下次 setDrawBus 时以新图标重绘
    public void removeMarker() {
        // Copies position, title and snippet; icon holds only what setIcon last received, and
        // visibility, rotation, perspective and draggable are not saved.
        options = new MarkerOptions().position(marker.getPosition()).title(marker.getTitle())
                .snippet(marker.getSnippet()).icon(icon).anchor(0.536f, 1.0f).zIndex(1000);
        marker.remove();
        marker = null;
    }

    public void clear() {
        if (marker != null)
            marker.remove();
        marker = null;
        options = null;
    }

}
