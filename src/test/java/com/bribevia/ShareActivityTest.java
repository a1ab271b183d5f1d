/*
 * Robolectric tests for sharing media into ShareActivity. photo() writes a small JPEG into the
 * media store with optional EXIF time and GPS. onMap() gives the expected map position through the
 * same GPS conversion the app uses. The tests check that a geotagged photo is listed at its
 * converted position, that an untagged photo or a latitude-only video location shows empty text,
 * and that missing N/E reference tags still place the photo.
 */
package com.bribevia;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.TextView;

import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    // 存入媒体库的一张小 JPEG（文件放在媒体库给的路径）；gps 为 {纬度, 经度} 时在 EXIF 写入 GPS 位置（度分秒）
    static Uri photo(String name, String taken, double[] gps) throws IOException {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, name);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // The file is written at the path the media store reports, so the app finds the pixels and
        // EXIF through the same row.
        File file = new File(path(uri));
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_DATETIME, taken);
        if (gps != null) {
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, dms(gps[0]));
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, dms(gps[1]));
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        }
        exif.saveAttributes();
        return uri;
    }

    static String path(Uri uri) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
        cursor.moveToFirst();
        String path = cursor.getString(0);
        cursor.close();
        return path;
    }

    /**
     * Writes degrees, minutes and hundredths of a second as EXIF rationals. For example, 30.25
     * gives "30/1,15/1,0/100", and 120.125 gives m = 7 with 30 s left, so "120/1,7/1,3000/100".
     */
    static String dms(double degrees) {
        int d = (int) degrees, m = (int) ((degrees - d) * 60);
        return d + "/1," + m + "/1," + Math.round((degrees - d - m / 60.0) * 3600 * 100) + "/100";
    }

    // 照片的 GPS 位置经高德坐标转换后的地图位置
    static LatLng onMap(double[] gps) {
        return new CoordinateConverter(RuntimeEnvironment.getApplication()).from(CoordinateConverter.CoordType.GPS)
                .coord(new LatLng(gps[0], gps[1])).convert();
    }

    // 图库把照片分享给本应用
    static ShareActivity share(Uri photo) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, photo);
        return Robolectric.buildActivity(ShareActivity.class, send).setup().get();
    }

    static String shown(ShareActivity share) {
        return ((TextView) share.findViewById(R.id.about_text1)).getText().toString();
    }

    // 列出的位置即照片 GPS 位置转换后的地图位置
    static void assertShownAt(double[] gps, String shown) {
        // The text between the first '(' and ')' is read as "latitude,longitude". The 1e-3 check
        // makes sure conversion really moved the point, so a match cannot come from raw GPS
        // values.
        String[] at = shown.substring(shown.indexOf('(') + 1, shown.indexOf(')')).split(",");
        LatLng expected = onMap(gps);
        assertTrue(Math.abs(expected.latitude - gps[0]) > 1e-3);
        assertEquals(expected.latitude, Double.parseDouble(at[0]), 1e-6);
        assertEquals(expected.longitude, Double.parseDouble(at[1]), 1e-6);
    }

    static void startMain() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Clearing preferences lets MainActivity's setup create them again before the share screen
        // is used.
        MainActivity.preferences = null;
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void sharedPhotoIsPlacedAtItsConvertedPosition() throws IOException {
        startMain();
        double[] gps = {30.25, 120.125};
        String shown = shown(share(photo("a.jpg", "2024:05:06 10:00:00", gps)));
        assertEquals("AboutInfoActivity 收到图片", ShadowToast.getTextOfLatestToast());
        assertShownAt(gps, shown);

        ShareActivity untagged = share(photo("b.jpg", "2024:05:06 10:00:00", null));
        assertEquals("AboutInfoActivity 收到图片", ShadowToast.getTextOfLatestToast());
        // A photo without GPS is still received, as the toast shows, but lists no position.
        assertEquals("", shown(untagged));
    }

    // 位置不全：照片缺南北/东西参考标记按北纬东经放置；视频位置串只有纬度则不放标记
    @Test
    public void partialLocationsAreReadWithoutCrash() throws IOException {
        startMain();
        double[] gps = {30.25, 120.125};
        Uri uri = photo("c.jpg", "2024:05:06 10:00:00", gps);
        ExifInterface exif = new ExifInterface(path(uri));
        // Setting both reference tags to null removes them from the EXIF, so only the unsigned GPS
        // values remain.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, null);
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, null);
        exif.saveAttributes();
        assertShownAt(gps, shown(share(uri)));

        File video = new File(RuntimeEnvironment.getApplication().getFilesDir(), "v.mp4");
        // The location string holds a latitude only, so the listed text must stay empty, while the
        // toast still reports a received video.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_LOCATION, "+30.2500");
        Intent send = new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(video));
        assertEquals("", shown(Robolectric.buildActivity(ShareActivity.class, send).setup().get()));
        assertEquals("AboutInfoActivity 收到视频", ShadowToast.getTextOfLatestToast());
    }
}
