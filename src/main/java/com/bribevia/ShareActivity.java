/*
 * Takes photos and videos shared into the app, resolves each to a file path, reads its GPS
 * position and places an animated marker for it on the static map in MainActivity. Images are
 * located through their EXIF GPS tags and videos through the location string in their container
 * metadata. Both positions pass through CoordinateConverter before they reach the map. Static
 * helpers also scan the whole MediaStore and return date-filtered JSONArrays of path, date, lat
 * and lng. checkAppShare runs a photo and video report on a worker thread that fills statusText
 * through runOnUiThread, and the static photoInfoLog text carries the photo part of that report.
 */
package com.bribevia;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Video.VideoColumns;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.bribevia.util.ActivityStyleUtil;
import com.bribevia.util.ToastUtils;
import com.bribevia.util.CoordinateConverter;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareActivity extends Activity {
	private ScrollView aboutInfoView;
	private TextView statusText;
	/**
	 * Re-entry guard for checkAppShare: it is set while a scan thread runs and cleared by that
	 * thread when the report has been posted.
	 */
	boolean checkingShare;
	private TextView shareInfoText;

	/**
	 * Fixed once, when the class is first loaded, from MainActivity.screenShortSide; e.g. a short
	 * side of 1080 gives 918.
	 */
	final static float popupWidth = MainActivity.screenShortSide * 0.85f;
	/**
	 * One ninth of the short side, e.g. 1080 gives 120; this is the resting width of a photo
	 * marker.
	 */
	final static float iconWidth =  MainActivity.screenShortSide/9;
	
	/**
	 * Static text shared by scanSharedPhotos, which resets and fills it, and readExifLocation,
	 * which appends "Err: " when a file cannot be read.
	 */
	static String photoInfoLog="";
	
	/**
	 * Turns an EXIF rational triple into decimal degrees, e.g. "30/1,15/1,3000/100" gives 30 +
	 * 15/60 + 30/3600 = 30.2583; null input or fewer than three parts throws inside the try and
	 * yields 999.
	 */
	static double parseGpsCoordinate(String rationalCoordinate) {// 解析GPS中地理位置信息
		// 999 is the failure sentinel; it is returned whenever a split or division throws, so a
		// partial coordinate is never returned.
		double coordinate = 999; 
		try {
			// With a limit of 3, any extra comma stays inside parts[2], so that seconds value
			// fails to parse and the method returns 999.
			String[] parts = rationalCoordinate.split(",", 3);
			String[] subparts = parts[0].split("/", 2);
			coordinate = new Double(subparts[0])/ new Double(subparts[1]);
			subparts = parts[1].split("/", 2);
			coordinate += new Double(subparts[0])/ new Double(subparts[1])/60;
			subparts = parts[2].split("/", 2);
			coordinate += new Double(subparts[0])/ new Double(subparts[1])/3600;
		} catch (Exception e) {
			return 999;
		}
		return coordinate;
	}
	/**
	 * Inflates a new popupphoto frame on each call and renders it into the marker icon; e.g.
	 * iconWidth 120, a 400x300 picture and density 3 give a height of 120*300/400 + 30 = 120.
	 */
	static void setMarkerPhotoFrame(Marker marker, Bitmap picture,  float iconWidth) {
		//照片，frame，marker的参数
		View photoMarkerFrame = View.inflate(MainActivity.appContext, R.layout.popupphoto, null);
		ImageView photoView = (ImageView) photoMarkerFrame.findViewById(R.id.imageViewPhoto);
		LinearLayout   LinearLayoutPohtoPop = (LinearLayout) photoMarkerFrame.findViewById(R.id.LinearLayoutPohtoPop);
		//retain aspect ratio of picture
		float markerHeight = iconWidth * picture.getHeight() / picture.getWidth()+MainActivity.screenDensity*10;
		// The int casts truncate, so fractional widths from the animation lose up to one pixel.
		LinearLayoutPohtoPop.setLayoutParams(
				new LinearLayout.LayoutParams((int) iconWidth, (int) markerHeight));

		photoView.setImageBitmap(picture);
		marker.setIcon(BitmapDescriptorFactory.fromView(photoMarkerFrame));
	}
	/**
	 * Grows the frame width by popupWidth/30 per step (918/30 = 30.6) until it reaches popupWidth,
	 * sleeping duration/30 ms per step (30 ms for 900) on the calling thread, then shrinks it to
	 * the resting size.
	 */
	private static void animatePhotoMarker(Bitmap picture, Marker photoMarker, int duration) {//图标marker弹出动画效果
		if (photoMarker != null) {
			float rate = 0;
			int step = 30;
			do {
				rate += popupWidth/step; 
				setMarkerPhotoFrame(photoMarker, picture, rate);
				try {
					Thread.sleep(duration/step);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} while (rate<popupWidth);
			float finalWidth = iconWidth ;
			float ratio = 1;
			// A portrait or square picture keeps width iconWidth, while a landscape picture is
			// widened by its aspect ratio, e.g. 400x300 gives 120*1.333 = 160, so the frame's
			// height stays near iconWidth.
			if (picture.getWidth()> picture.getHeight()) {
				ratio = (float) picture.getWidth()/picture.getHeight();
			}
			finalWidth *= ratio;
			setMarkerPhotoFrame(photoMarker, picture, finalWidth);
		}
	}
	/**
	 * Decodes a downsampled bitmap of the file, adds a marker at lat/lon, which must already be
	 * converted map coordinates, centres the camera on it and plays the grow animation before
	 * returning.
	 */
	public static Marker addPhotoMarker(String path, long t_date_taken, 
			Double lat, Double lon) {
		Marker photoMarker = null;
		Bitmap picture = null;
		
		LatLng center = new LatLng(lat, lon);

		// 压缩图片
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opt);//read bounds only, without decoding a bitmap
		   
		// 获取图片实际的宽高
		int picture_width = opt.outWidth;
		int picture_height = opt.outHeight;
			  
		// The longest side divided by popupWidth sets the sample size; e.g. 5000x3000 with
		// popupWidth 918 gives 5.44, then 5, which the decoder rounds down to the power of two 4,
		// while any value below 1 decodes at full size.
		float scale_popPhoto = Math.max (picture_width, picture_height) /popupWidth;
		//根据比例，计算生成新的尺寸；
		int samplesize = (int) (scale_popPhoto);
		  
		opt.inJustDecodeBounds = false;
		opt.inSampleSize = samplesize;
	     // 根据options参数，减少所需要的内存
		picture = BitmapFactory.decodeFile(path, opt);
		  
		//构建窗口
		View popupPhotoView = View.inflate(MainActivity.appContext, R.layout.popupphoto, null);
		ImageView imageViewPhoto = (ImageView) popupPhotoView.findViewById(R.id.imageViewPhoto);
		//配置图片位置和属性；
		imageViewPhoto.setImageBitmap(picture);
		String date = HistoryActivity.formatTimestamp(t_date_taken);
		//配置图标marker的属性；
		MarkerOptions options = new MarkerOptions().position(center)
				.zIndex(1000)
				.anchor(0.5f, 0.99f) 
				.infoWindowEnable(true)       
				.title("图片拍摄日期:")
				.snippet(date+"\n\n点击信息区→搜索路径！");
		 
		// MainActivity.aMap is a static field read directly, so the main map must have been set up
		// before any marker is added.
		photoMarker = MainActivity.aMap.addMarker(options);
		MainActivity.aMap.moveCamera( CameraUpdateFactory.changeLatLng( photoMarker.getPosition() ));
		{	    	
			animatePhotoMarker(picture, photoMarker, 900);
		}
	    System.gc();
		 
		return photoMarker;
	}
	/**
	 * Returns the raw {lat, lon} from the video's location metadata, or null when the file cannot
	 * be opened or has no usable location.
	 */
	public static double[] readVideoLocation(String filepath) {
		String latitude =null;
		String longitude=null;
        MediaMetadataRetriever retr = new MediaMetadataRetriever();  
        try{  
            retr.setDataSource(filepath);  
        }  
        catch(Exception e)  
        {  
        	e.printStackTrace();  
        	try { retr.release(); } catch (IOException e1) { e1.printStackTrace(); }
            return null;
        }  
        String exifLonglat = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION);  
        try { retr.release(); } catch (IOException e) { e.printStackTrace(); }//释放检索器
        
        // The location is a signed pair such as "+31.2304+121.4737/": the second sign, at i=8
        // here, splits latitude "+31.2304" from longitude "+121.4737".
        if (!TextUtils.isEmpty(exifLonglat)) {
        	double[] latLon= new double[2];
        	 char tempArray[] = exifLonglat.toCharArray();             
             for(int i=0;i<tempArray.length;i++){           
                 // Requiring i > 0 skips the latitude's own leading sign.
                 if((tempArray[i]=='+' || tempArray[i]=='-') && i > 0 ){                           
                     latitude = exifLonglat.substring(0, i);                            
                     // When the string ends in a non-digit such as '/', that last character is cut
                     // off so parseDouble accepts the longitude.
                     longitude = exifLonglat.substring(i, (Character.isDigit(exifLonglat.charAt(exifLonglat.length()-1)))? tempArray.length:tempArray.length-1 );
                     break;
                 }           
             } 
             // If no second sign was found, latitude stays null: no location, as for an empty string.
             if (latitude == null) return null;
             latLon[0] = Double.parseDouble(latitude);
             latLon[1] = Double.parseDouble(longitude);
             return latLon;
        }
		return null;
    }
	/**
	 * Uses the fixed app_video drawable as the icon rather than a frame of the video, then plays a
	 * scale animation on it.
	 */
	public static Marker addVideoMarker(String path, long video_date_taken, 
			Double lat, Double lon) {
		Marker videoMarker ;
		LatLng latlng = new LatLng(lat,lon);
		//配置图标
		BitmapDescriptor  bitmapDescriptor = BitmapDescriptorFactory.
		    		fromResource(R.drawable.app_video);
		    //得到原来的bitmap
		 Bitmap picture = bitmapDescriptor.getBitmap();
		 //配置图标marker的属性；
		 String date = HistoryActivity.formatTimestamp(video_date_taken);
		 MarkerOptions options = new MarkerOptions().icon(bitmapDescriptor)
		    		.position(latlng).zIndex(1000).anchor(0.5f, 0.99f) 
		    		.infoWindowEnable(true)       
		    		.title("视频拍摄日期:")
		    		.snippet(date+
		    		 "\n\n点击信息区→搜索路径！");
		 videoMarker = MainActivity.aMap.addMarker(options);
		 MainActivity.aMap.moveCamera( CameraUpdateFactory.changeLatLng( videoMarker.getPosition() ));
		 animateVideoMarker(picture, videoMarker,900);
		 return videoMarker;
	}
	/**
	 * Peak scale of the video icon animation: the icon grows to twice its size, then drops back to
	 * its natural size.
	 */
	static float animScale= 2f;
    /**
     * Returns a new bitmap scaled by the matrix; e.g. a 96-pixel icon at scale 2/30 becomes about
     * 6 pixels, and the scale must stay above zero for createBitmap to accept it.
     */
    private static  Bitmap scaleBitmap(Bitmap bitmap, float scale) {
        if (bitmap == null)
            return null;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Matrix matrix = new Matrix();
        matrix.preScale(scale, scale);

        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
    }
	/**
	 * Scales the icon up by animScale/30 per step, 0.067 up to 2.0, with a new bitmap for each
	 * step and a duration/30 ms sleep on the calling thread, then sets the original bitmap.
	 */
	private static void animateVideoMarker(Bitmap picture, Marker videoMarker, int duration) {//图标marker弹出动画效果
		if (videoMarker != null) {
			float scale = 0;
			int step = 30;
			do {
				scale += animScale/step; 
				Bitmap bitmap = scaleBitmap(picture, scale);
				videoMarker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
				try {
					Thread.sleep(duration/step);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} while (scale<animScale);
			videoMarker.setIcon(BitmapDescriptorFactory.fromBitmap(picture));
		}
	}
	/**
	 * Only index 0 (DATA) is read, by column name, in the scans below; the other columns are
	 * fetched but not used.
	 */
	private static final String[] imageProjection = {
		MediaStore.Images.ImageColumns.DATA,
		MediaStore.Images.ImageColumns.DISPLAY_NAME,
		MediaStore.Images.ImageColumns.TITLE,
		MediaStore.Images.ImageColumns.DATE_ADDED,
		MediaStore.Images.ImageColumns.DATE_MODIFIED,
		MediaStore.Images.ImageColumns.LATITUDE,
		MediaStore.Images.ImageColumns.LONGITUDE,
		MediaStore.Images.ImageColumns.SIZE};//文件大小
	
	/**
	 * The order counts: collectVideoInfo reads columns by position 0 to 5 in this sequence, while
	 * collectVideoPoints looks them up by name.
	 */
	static String[] videoProjection = { 
			VideoColumns.DISPLAY_NAME,   //视频文件的显示名。譬如：capture.3gp  
			VideoColumns.SIZE,    //视频文件的大小，long型  
			VideoColumns.DURATION,   //视频的播放时长，long型  
			VideoColumns.DATA,   //视频文件的绝对路径  
			VideoColumns.DATE_TAKEN, //视频的拍摄日期  
			VideoColumns.DATE_MODIFIED//视频文件最近一次被修改的时间，  
	}; 
    /**
     * Walks every external image, logs those with EXIF GPS into photoInfoLog and posts the log to
     * statusText; it runs on the worker thread started by checkAppShare.
     */
    private void scanSharedPhotos() {
    	String TAG_Time = "NoData";
        final ContentResolver resolver = getContentResolver();
        final Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageProjection,null,null, null);
        long dateTime = 0;
        int i = 0;
        // Cleared at the start so repeated checks do not pile up old entries.
        photoInfoLog ="";
        if(cursor != null){
           while(cursor.moveToNext()){
                String imagePath = cursor.getString(cursor.getColumnIndex(imageProjection[0]));//文件路径
                File imageFile = new File(imagePath);
				// MediaStore rows can point to files that were deleted or cannot be read; those
				// are skipped before EXIF is opened.
				if (!imageFile.exists() || !imageFile.canRead() ) {
					continue; 
				}
				try {
				  ExifInterface exif = new ExifInterface(imagePath);
				  TAG_Time= exif.getAttribute(ExifInterface.TAG_DATETIME);  //获取图片拍摄的时间数据
				 } catch (IOException e) {
				 photoInfoLog +="Err: ";
				 e.printStackTrace();  
				 }
				 // EXIF DateTime uses colons in the date part, and the parse uses the device's
				 // default time zone.
				 DateFormat formatter = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
				 try {
				 // A null or malformed time makes parse throw, and the date falls back to 0.
				 dateTime = formatter.parse(TAG_Time).getTime();
				 } catch (Exception e) {
					 dateTime = 0;
				 e.printStackTrace();
				 }
				 
				 String date = HistoryActivity.formatTimestamp(dateTime);
				 Location myLoc = readExifLocation(imagePath);

				 if (myLoc !=null) {
					 float latitude = (float) myLoc.getLatitude();
					 float longitude = (float) myLoc.getLongitude();

					 photoInfoLog +="\n\ni=" + i + ", "+imagePath +
							 "\nTAG_Time: " + TAG_Time+ 
							 "\ndateTime: "+date +
							 "\nlatitude: " + latitude +
							 "\nlongitude: " + longitude;
				 }
				 // Counts every readable image, with or without GPS, so the logged i values can
				 // have gaps.
				 i++;       
           }
           cursor.close();
        }
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				statusText.setText("photoLatLng: "+photoInfoLog);	
			}
		});
    }
    /**
     * Returns one JSON object {myPath, myDate in ms, myLat, myLng converted} per readable image
     * whose EXIF has GPS and whose time lies within start_date to end_date, both ends included.
     */
    public static JSONArray collectPhotoPoints(Context mContext, long start_date, long end_date) {
		String TAG_Time = "NoData";
        final ContentResolver resolver = mContext.getContentResolver();
        final Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageProjection,null,null, null);
		DateFormat formatter = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
        JSONArray storePoints = new JSONArray();
        if(cursor != null){
           while(cursor.moveToNext()){
                String imagePath = cursor.getString(cursor.getColumnIndex(imageProjection[0]));//文件路径
                File imageFile = new File(imagePath);
				if (!imageFile.exists() || !imageFile.canRead() ) {
					continue; 
				}
				try {
				  ExifInterface exif = new ExifInterface(imagePath);
				  TAG_Time= exif.getAttribute(ExifInterface.TAG_DATETIME);  //获取图片拍摄的时间数据
				 } catch (IOException e) {
				 e.printStackTrace();  
				 }
				 // An image without a parsable time keeps date 0, so it is included only when
				 // start_date is 0 or below.
				 long dateTime = 0;
				 if (TAG_Time != null && TAG_Time.contains(":")) {
					 try {
					 dateTime = formatter.parse(TAG_Time).getTime();
					 } catch (Exception e) {
					 e.printStackTrace();
					 }
				 }
				 Location myLoc = readExifLocation(imagePath);
				 if (myLoc !=null && dateTime>=start_date && dateTime<=end_date) {
					 double latitude = myLoc.getLatitude();
					 double longitude = myLoc.getLongitude();
					 // The raw EXIF degrees go through CoordinateConverter, and its [0] and [1]
					 // are stored as lat and lng.
					 double mygeo[] = CoordinateConverter.convert(latitude,longitude);
					// 创建json对象
      	          JSONObject jsonPhoto = new JSONObject();
      	          
      	         try {
        	            jsonPhoto.put("myPath", imagePath);//将路径存入json中
					jsonPhoto.put("myDate", dateTime);
					jsonPhoto.put("myLat", mygeo[0]);
					jsonPhoto.put("myLng", mygeo[1]);
         	        } catch (JSONException e) {
         	        	    e.printStackTrace();
         	        }
         	        // org.json rejects NaN or infinite doubles with JSONException; the object is
         	        // still added, holding only the keys put before the failure.
         	        storePoints.put(jsonPhoto);//将json存入数组
				 
				 }                   
           }
           cursor.close();
        }
		return storePoints;

    }
    
    /**
     * Builds one numbered text block per readable video with name, size, duration, path, dates and
     * converted position, for the report in checkAppShare.
     */
    public static List<String> collectVideoInfo(Context mContext) {

    	Uri uri= MediaStore.Video.Media.EXTERNAL_CONTENT_URI; 
        final ContentResolver resolver = mContext.getContentResolver();
        final Cursor cursor = resolver.query(uri, videoProjection,null,null, null);
        List<String> videoItemList = new ArrayList<String>();
        // Rows are read only while external storage is mounted; otherwise the list comes back
        // empty.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {

            int i = 1;
            while (cursor.moveToNext()) {
                String filePath = cursor.getString(cursor.getColumnIndex(VideoColumns.DATA));

				 File imageFile = new File(filePath);
					if (!imageFile.exists() || !imageFile.canRead() ) {
						continue; 
					}
	                //读取视频经纬度信息等
					double video_geo_gcj02[] = new double[2];
					double video_geo[] = readVideoLocation(filePath);
					if (video_geo!= null) {
						video_geo_gcj02 = CoordinateConverter.convert(video_geo[0],video_geo[1]);
					}
		            		
	                String videotitle = cursor.getString(0);
	                long videosize = cursor.getLong(1);
	                long duration =cursor.getLong(2);
	                String videoPath =cursor.getString(3);
	                long date_taken = cursor.getLong(4);
	                // DATE_MODIFIED is in seconds, so it is multiplied by 1000 below, while
	                // DATE_TAKEN is already in milliseconds.
	                long date_modif = cursor.getLong(5);
	                
	                String videoItem= "\n\n"+i+
	                        "\n--Name: "+videotitle+
	                        "\n--Size: "+videosize+
	                        "\n--Durantion: "+duration+
	                        "\n--Path: "+videoPath+
	                        "\nDATE_TAKEN "+HistoryActivity.formatTimestamp(date_taken)+ 
	                        "\nDATE_MODIF "+HistoryActivity.formatTimestamp(date_modif* 1000)+
	    					"\n--Lat: "+ ((video_geo!= null) ? (float)video_geo_gcj02[0] : null) +
	    				    "\n--Lng: "+ ((video_geo!= null) ? (float)video_geo_gcj02[1] : null );
	                videoItemList.add(videoItem);
	                i++;
	            }
	        }
	        if (cursor != null) cursor.close();
		return videoItemList;

    }
	/**
	 * Same JSON shape and keys as collectVideoPoints' photo counterpart, using the MediaStore
	 * DATE_TAKEN in ms for the date filter, so both arrays can be merged.
	 */
	public static JSONArray collectVideoPoints(Context mContext, long start_date, long end_date) {
		JSONArray storePoints = new JSONArray();
    	Uri uri= MediaStore.Video.Media.EXTERNAL_CONTENT_URI; 
        final ContentResolver resolver = mContext.getContentResolver();
        final Cursor cursor = resolver.query(uri, videoProjection,null,null, null);
        if (cursor != null && Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            // The DATA index is looked up once, since it is the same for every row.
            int indexPath = cursor.getColumnIndex(VideoColumns.DATA);

            while (cursor.moveToNext()) {
                String filePath = cursor.getString(indexPath);
				 File imageFile = new File(filePath);
					if (!imageFile.exists() || !imageFile.canRead() ) {
						continue; 
					}
	                //读取视频经纬度信息等
					double video_geo[] = readVideoLocation(filePath);
		            long date_taken = cursor.getLong(cursor.getColumnIndex(VideoColumns.DATE_TAKEN));
		            
					if (video_geo!= null && date_taken>=start_date && date_taken<=end_date) {
						double video_geo_gcj02[] = CoordinateConverter.convert(video_geo[0],video_geo[1]);
						// 创建json对象
	      	          JSONObject jsonPhoto = new JSONObject();
	      	          
	      	         try {
	        	            jsonPhoto.put("myPath", filePath);//将路径存入json中
						jsonPhoto.put("myDate", date_taken);
						jsonPhoto.put("myLat", video_geo_gcj02[0]);
						jsonPhoto.put("myLng", video_geo_gcj02[1]);
	         	        } catch (JSONException e) {
	         	        	    e.printStackTrace();
	         	        }
	         	        storePoints.put(jsonPhoto);//将json存入数组
	                
	            }
	        }
		}
		if (cursor != null) cursor.close();
		return storePoints;

    }
  /**
   * Returns a Location with provider "exif" holding signed decimal degrees, or null when the file
   * cannot be read or a coordinate tag is missing or malformed.
   */
  public static Location readExifLocation(String filePath){
	String LatitudeRef=null;
	String Longitude = null;
	String Latitude = null;
	String LongitudeRef = null;
	double latitude;
	double longitude;
	try {
	  ExifInterface exif = new ExifInterface(filePath);
	  
	  Latitude = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
	  Longitude = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
	  LatitudeRef = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
	  LongitudeRef = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
	 } catch (IOException e) {
		 photoInfoLog +="Err: ";
	  return null;
	 }

	latitude= parseGpsCoordinate(Latitude);
	// A value above 180 includes the 999 failure sentinel from parseGpsCoordinate, so a missing or
	// broken tag ends here.
	if (latitude>180) {
		return null;
	}
	longitude= parseGpsCoordinate(Longitude);
	if (longitude >180) {
		return null;
	}
	
	// A missing reference tag counts as north or east.
	if (LatitudeRef != null && LatitudeRef.contains("S")) {//南纬为负
		latitude=-latitude;
	}
	if (LongitudeRef != null && LongitudeRef.contains("W")) {//西经为负
		longitude=-longitude;
	}

    Location location = null;
    location = new Location("exif");
	location.setLatitude(latitude);
	location.setLongitude(longitude);

	return location;
}

	/**
	 * The share intent is handled synchronously here, so markers are added and animated while the
	 * activity is being created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);

		setTheme(R.style.dialog);
		
		shareInfoText = (TextView) findViewById(R.id.shareInfoText);
		ActivityStyleUtil.applyStyle(ShareActivity.this, 0, shareInfoText);
		aboutInfoView= (ScrollView) findViewById(R.id.aboutInforView);
		final int defaultbg = R.color.grey;
		// Light sky blue under MainActivity.blueTheme, else grey.
		int myChoiceBg = MainActivity.blueTheme ? R.color.lightskyblue : defaultbg; 
		aboutInfoView.setBackgroundResource(myChoiceBg);

	    statusText = (TextView) findViewById(R.id.about_text1);
	    // Starts false on each creation so the first check tap always runs.
	    checkingShare = false;
	    handleShareIntent();
	}

	@Override 
    protected void onPause() {
        super.onPause(); 
    }  
    @Override   
    protected void onResume() {  
        super.onResume();  
	}
   	@Override  
   	protected void onDestroy() {	 
       	super.onDestroy();
       	System.gc();
   	} 	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back goes through closeActivity so the custom exit animation plays.
		case KeyEvent.KEYCODE_BACK:
			closeActivity();
			return true;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	public void backToMainA(View view) {
		closeActivity();
	}	
	/**
	 * overridePendingTransition has to follow finish() directly for the zoom animation to replace
	 * the default one.
	 */
	private void closeActivity() {
		finish();
		overridePendingTransition(R.anim.zoomin_left, R.anim.zoomout_left);
    	System.gc();
	}
	// 处理 ACTION_SEND / ACTION_SEND_MULTIPLE 分享的文字、图片和视频
	private void handleShareIntent() {
	    // Routes by action and MIME type: single text, image or video, or several images or
	    // videos; any other combination is ignored.
	    Intent intent = getIntent();
	    String action = intent.getAction();
	    String type = intent.getType();
	    if (Intent.ACTION_SEND.equals(action) && type != null) {
	        if ("text/plain".equals(type)) {
	            handleSharedText(intent);
	        } else if (type.startsWith("image/")) {
	            handleSingleImage(intent);
	        }
	        else if (type.startsWith("video/")){
	        	handleSharedVideo(intent);
	        }
	    } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null){
        // Multiple images being sent ACTION_SEND_MULTIPLE是一次发送多个文件的Action
	        if (type.startsWith("image/")) {
	            handleMultipleImages(intent);
	        }
	        else if (type.startsWith("video/")){
	        	handleMultipleVideos(intent);
	        }
	    }

	}
	 void handleSharedText(Intent intent) {
		String showText;
	    intent.getStringExtra(Intent.EXTRA_TEXT);
	    // A missing title becomes the text "null" in the toast.
	    String sharedTitle = intent.getStringExtra(Intent.EXTRA_TITLE);
	    showText = "AboutInfoActivity 收到文件"+sharedTitle;
		ToastUtils.showShortToast(ShareActivity.this, showText);
	}
	 void handleSingleImage(Intent intent) {
		String showText;
	    // A missing EXTRA_STREAM gives a null uri; mediaPath then returns null, no marker is
	    // placed, and the toast still shows.
	    Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
	    showSharedMedia(imageUri, false);
	    showText = "AboutInfoActivity 收到图片";
		ToastUtils.showShortToast(ShareActivity.this, showText);

	}
	 void handleSharedVideo(Intent intent) {
		 		String showText;
			    Uri videoUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			    showSharedMedia(videoUri, true);
			    showText = "AboutInfoActivity 收到视频";
				ToastUtils.showShortToast(ShareActivity.this, showText);

	}
	 void handleMultipleImages(Intent intent) {
		String showText;
	    ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
	    // Each image is handled in turn, so the animations play one after another.
	    for (Uri uri : imageUris)
	    	showSharedMedia(uri, false);
	    showText = "AboutInfoActivity 收到多张图片";
		ToastUtils.showShortToast(ShareActivity.this, showText);

	}
	 void handleMultipleVideos(Intent intent) {
		String showText;
	    ArrayList<Uri> videoUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
	    for (Uri uri : videoUris)
	    	showSharedMedia(uri, true);
	    showText = "AboutInfoActivity 收到多个视频";
		ToastUtils.showShortToast(ShareActivity.this, showText);

	}
	/**
	 * Reads the GPS position of a shared photo (EXIF) or video (metadata), converts it to map
	 * coordinates and places its marker on the main map; the position is listed in statusText.
	 * A file without a position gets no marker.
	 */
	private void showSharedMedia(Uri uri, boolean isVideo) {
		String path = mediaPath(uri);
		if (path == null) return;
		double geo[];
		// File modification time is the default date; videos keep it, and for images it is
		// replaced below by a parsable EXIF DateTime.
		long date = new File(path).lastModified();
		if (isVideo) {
			geo = readVideoLocation(path);
		} else {
			Location myLoc = readExifLocation(path);
			geo = myLoc == null ? null : new double[]{myLoc.getLatitude(), myLoc.getLongitude()};
			try {
				// Any failure, such as a missing tag or a bad format, leaves the file time in
				// place.
				date = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(new ExifInterface(path).getAttribute(ExifInterface.TAG_DATETIME)).getTime();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// A file without a position stops here, before any conversion or marker.
		if (geo == null) return;
		double mygeo[] = CoordinateConverter.convert(geo[0], geo[1]);
		Marker marker = isVideo ? addVideoMarker(path, date, mygeo[0], mygeo[1]) : addPhotoMarker(path, date, mygeo[0], mygeo[1]);
		// Each shared file adds a block to the status text with its path, date and the marker's
		// converted position.
		statusText.append(path + "\n" + HistoryActivity.formatTimestamp(date) + "\n" + marker.getPosition() + "\n\n");
	}
	// 分享来的 file:// 或媒体库 content:// 地址对应的文件路径
	private String mediaPath(Uri uri) {
		if (uri == null) return null;
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) return uri.getPath();
		String path = null;
		Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) path = cursor.getString(0);
			cursor.close();
		}
		return path;
	}

    /**
     * Button handler that runs the photo and video report; taps made while a scan is running are
     * ignored.
     */
    public void checkAppShare(View view) {//检查app的share
       if (checkingShare)
		return;
       else 
		checkingShare = true;
		statusText.setText("分享信息检查中---");
		// Scanning the whole MediaStore and opening every file's metadata is done off the UI
		// thread; the results reach statusText through runOnUiThread.
		Thread SDcard_Check_Thread=new Thread(new Runnable() {
			public void run() {
           	// Writes its result to statusText through runOnUiThread; the report below is built
           	// again from photoInfoLog, so it does not depend on that update having landed.
           	scanSharedPhotos();
			try {
				// The short pause lets the photo-only text appear before the full report below
				// replaces it.
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} 
			//,视频的时间，文件名称，视频经纬度
			String videoPath= "photoLatLng: "+photoInfoLog+
					"\n\n视频文件列表：";
			final List<String> videoItemList = collectVideoInfo(ShareActivity.this);
			if (videoItemList!=null && videoItemList.size()>0) {
				for (int j = 0; j < videoItemList.size(); j++) {
					videoPath += videoItemList.get(j);
				}
			}

				final String showVideoPath = videoPath;
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
				
					statusText.setText(showVideoPath);
					
				}
			});
			// Cleared after the final update has been posted, so the next tap can start a new
			// scan.
			checkingShare=false;
		  }
		});	
		SDcard_Check_Thread.start();
    }
}
