/*
 * Lets a logged-in user pick a stored track and returns it to the calling activity with result
 * code 10005. The track comes either from a local track file chosen from a list, or from a remote
 * history fetched for a chosen time window. onCreate checks login and, when needed, checks service
 * permission on a background thread. Then selectHistorySource either opens the local file list or
 * shows the remote search panel. For remote searches, the picker dialogs fill the start_ and end_
 * fields, historyConfirmButt validates them, and historySearch downloads and unpacks the response
 * and passes it to read, which may thin it with ThinPoi before sendMsg shows the result. Remote
 * track data goes back through the static MainActivity.historyData, while the Intent carries
 * whosHistory and the start and end millis.
 */
package com.bribevia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.TimePicker;

import com.bribevia.http.Base64GzipUtil;
import com.bribevia.http.HttpConfig;
import com.bribevia.http.ServerConnector;
import com.bribevia.util.ActivityStyleUtil;
import com.bribevia.util.SdCardFileUtils;
import com.bribevia.util.ToastUtils;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryActivity extends Activity implements DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener, View.OnClickListener {

	private EditText MyAccount_e,MyPasswd_e;
	private CheckBox showPass_cb,selfHistory_cb;
	/**
	 * Source tag returned with the result ("getLocalHistoryFile", "getUserHistoryZip" or
	 * "getFriendHistoryZip"); for remote searches it is also the JSON key that read looks up.
	 */
	private String whosHistory;
	ListView LocalFileList;
	SimpleAdapter adapter;
	ArrayList<String> fileList;
	/**
	 * Rows shown by adapter; it is the same list object the adapter holds, so updateFileList
	 * refills it in place instead of replacing it.
	 */
	List<Map<String, String>> dataList;
	private int listBackColor;
	int fileN;
	AlertDialog LFDialog;
	private LinearLayout remoteSearch_ll;
	private TextView start_d_tv,start_t_tv,end_d_tv,end_t_tv;
	private LinearLayout start_d_ll,start_t_ll,end_d_ll,end_t_ll;
	/**
	 * noTrackData is set by read and decides what sendMsg's buttons do; closed becomes true in
	 * exitapp and makes sendMsg and showProgress return without showing anything.
	 */
	private boolean noTrackData,closed;
	private Context context;
	private StringBuffer date_buffer, time_buffer;
	/**
	 * Working date and time shared by all four picker dialogs: initDate seeds them, the picker
	 * listeners update them, and each "设置" button copies them into the start_ or end_ fields;
	 * month is zero-based as in Calendar.
	 */
	private int year, month, day, hour, minute;
	/**
	 * Chosen window bounds; a year of 0 means that date was never confirmed, which
	 * historyConfirmButt rejects, while an unset hour or minute simply stays 0.
	 */
	private int start_year, start_month, start_day, start_hour, start_minute;
	private int end_year, end_month, end_day, end_hour, end_minute;
	private String fromst = "",tost = "";//历史轨迹查询：开始时间和结束时间；
	private int maxDays = 7;//历史轨迹查询：最大天数；
	private ProgressDialog pd = null;//搜索数据等待对话框；
	/**
	 * Number of track points in the last parsed response; element 0 is not counted, as read takes
	 * the phone number from it and the points from index 1 on.
	 */
	private int pointCount = 0;
	private String pn = "";//搜索轨迹的手机号；
	public static int maxHisPoints = 3000;//最大轨迹点数量；
	private String hmsg = "";//轨迹点查询结果信息；
	private String fileListTitle = "本地轨迹文件(长按删除)";
	private String pointCountLabel = "共搜索到轨迹点：";
	public static int timeouthis = 11000;
	
	DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");//历史轨迹查询：开始时间、结束时间； 
	/**
	 * 86,400,000 ms per day; maxDays * dayMillis is computed as a long, 7 days giving 604,800,000.
	 */
	long dayMillis = 24 * 60 * 60 * 1000;
	long hourMillis = 60 * 60 * 1000;
	long minuteMillis = 60 * 1000;
	long second = 1000;

	/**
	 * Picks the pattern by whether the text contains a colon, so both the "HH:mm:ss" and the
	 * colon-free "HHmmss" forms parse; any failure, including null input, is caught and yields 0.
	 */
	public static long parseTimestamp(String sst) {//将字符串时间戳转换为长整型时间戳；
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
    	SimpleDateFormat sdfa = new SimpleDateFormat("yyyy-MM-dd HHmmss");
    	Date date;
    	long dateLong = 0;
		try {
			date = sst.contains(":")?sdf.parse(sst):sdfa.parse(sst);
			dateLong = date.getTime();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dateLong;
	}

	/**
	 * Returns max minus min in milliseconds: negative when max is earlier, and 0 when either text
	 * fails to parse with df. SimpleDateFormat parsing accepts unpadded numbers, so the text built
	 * in historyConfirmButt with a single-digit month or minute still parses.
	 */
	private long dt(String min, String max) {//计算开始时间和结束时间之间的持续时间（毫秒数）；
		long diff = 0;
		try {
			Date d1 = df.parse(min);
			Date d2 = df.parse(max);
			diff = d2.getTime() - d1.getTime();
			long days = diff / (dayMillis);
			long hours = (diff % (dayMillis)) / (hourMillis);
			long minutes = (diff % (dayMillis) % (hourMillis)) / (minuteMillis);
			long seconds = (diff % (dayMillis) % (hourMillis) % (minuteMillis)) / second;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return diff;
	}

	/**
	 * Formats in the device's default time zone, the same zone df and parseTimestamp parse in.
	 */
	public static String formatTimestamp(long timestamp) {//时间戳转换为 yyyy-MM-dd HH:mm:ss 格式时间；
        String date = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").
        		format(new java.util.Date(timestamp));
        return date;
    }

	/**
	 * Reduces points 1..n (n = length - 1) to about desiredLen, always keeping element 0 and the
	 * last point; arrays with n <= desiredLen come back unchanged.
	 */
	public static JSONArray ThinPoi(JSONArray msg,int desiredLen){//返回：约desiredLen个等间隔的轨迹点
    	int hhj = msg.length()-1;//原有总共点数
    	if(hhj<=desiredLen)return msg;
    	JSONArray temp=new JSONArray();
		try {
			// Because n > desiredLen here, this branch runs only when n >= 2 * desiredLen; step is
			// n / desiredLen rounded down. Example: n = 7000 and desiredLen = 3000 give step 2,
			// keeping indices 0, 2, ..., 7000, which is 3500 points.
			if(hhj/desiredLen!=1) {
				JSONArray msgTemp = new JSONArray();//按步长抽稀后的数据；
				int stepsForStartEnd = hhj/desiredLen;//每个段落步数；
				msgTemp.put(msg.get(0));//开始时刻轨迹；
				for(int i=1;i<=hhj;i++)
					if(i%stepsForStartEnd==0)msgTemp.put(msg.get(i));//抽稀后轨迹；
				// Adds the last point when the stride does not land on it, e.g. n = 7001 with step
				// 2; for n = 7000 it is already in.
				if(hhj%stepsForStartEnd!=0)msgTemp.put(msg.get(hhj));//轨迹末端点；
				msg = msgTemp;
				hhj = msg.length()-1;
			}
			// After the stride, n is below 2 * desiredLen but may still exceed desiredLen, as the
			// 3500 of the example does.
			if(hhj<=desiredLen)return msg;
			
			// With desiredLen < n < 2 * desiredLen, n % desiredLen equals n - desiredLen, so g is
			// the share of points to drop. q grows by g per index, and each time it reaches 1 that
			// index is skipped and 1 is taken off. Example n = 3500: g = 500/3500, roughly every
			// 7th index is skipped, about 500 dropped and about 3000 kept.
			float g = 1.0f*(hhj%desiredLen)/hhj;
			temp.put(msg.get(0));
			float q=0;
			for(int i=1;i<=hhj;i++){
				q+=g;
				// The last point is kept even when q would have skipped it.
				if(i==hhj){ 
					temp.put(msg.get(i));
				}else{
					if(q>=1){
						q-=1.0f;
					}else{ 
						temp.put(msg.get(i)); 
					} 
				} 
			} 
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return temp;
    }


	/**
	 * 查询轨迹时，关闭对话框（进程条、等）
	 */
	private void dismissDialogs(){//关闭对话框（进程条、等）
		// Either dialog may not have been created yet, so each is dismissed only if present.
		if(pd != null) pd.dismiss();
		if(LFDialog != null)LFDialog.dismiss();
	}
	
	/**
	 * 读取服务器返回的历史轨迹信息，转换为列表...
	 * @param trackJson 服务器返回的历史轨迹信息(Json格式)；
	 * @param firstTag 轨迹数组的键名；
	 * @return 历史轨迹信息(Json格式)；
	 */
	private String read(String trackJson,String firstTag) {//读取服务器返回的历史轨迹信息，转换为列表...;
		// Parses the whole response: element 0 of the array under firstTag supplies the phone
		// number, and elements 1..n are points whose "e" holds an epoch-millisecond time. Updates
		// pn, pointCount, hmsg, noTrackData, fromst and tost for sendMsg, and returns either the
		// input text or, after thinning, new JSON.
		try {
			JSONObject jsonParam = new JSONObject(trackJson);
			JSONArray jsonArray = jsonParam.getJSONArray(firstTag);
			// An empty array is reported as no data and the input is returned unchanged; pn,
			// fromst and tost keep any earlier values.
			if(jsonArray.length()==0){
				hmsg="未收到信息，请重新搜索或调整搜索范围。";
				noTrackData=true;
				return trackJson;
			}else{
				noTrackData = false;
			}
			String phonenum = jsonArray.getJSONObject(0).getString("phoneNumber");//查询到的轨迹点手机号；
			pn = phonenum;//服务器返回轨迹数据的手机号；
			pointCount = jsonArray.length()-1;
			hmsg = pointCountLabel+pointCount;//返回轨迹点个数；
			// Above maxHisPoints the array is thinned and the JSON rebuilt with only the firstTag
			// key, so other top-level keys of the response are dropped; pointCount is then
			// recounted from the thinned array.
			if(pointCount>maxHisPoints){//轨迹点总数超出限制;
				hmsg=hmsg+"，超过限制值："+maxHisPoints+"，自动抽稀。";
				JSONObject thinned = new JSONObject();
				jsonArray = ThinPoi(jsonArray, maxHisPoints);
				thinned.put(firstTag, jsonArray);
				trackJson = thinned.toString();//轨迹点数超出限制时重新生成的返回数据；
				pointCount = jsonArray.length()-1;
			}
			
			// Times come from the first point (index 1) and the last (index pointCount), never
			// from element 0.
			if(pointCount>0) {
				JSONObject point = jsonArray.getJSONObject(1);
				long firstTime = point.getLong("e");
				fromst = formatTimestamp(firstTime);//时间戳转换为 yyyy-MM-dd HH:mm:ss 格式时间；
				point = jsonArray.getJSONObject(pointCount);
				long lastTime = point.getLong("e");
				tost = formatTimestamp(lastTime);//时间戳转换为 yyyy-MM-dd HH:mm:ss 格式时间；
			} 
		} catch (JSONException e) {
			hmsg="数据出错，请重新搜索或调整搜索范围。";
			noTrackData=true;
			e.printStackTrace();
		}
		return trackJson;
	}
	
	/**
	 * 显示给用户的提示消息，确定后返回所选轨迹。
	 * @param title：标题；
	 * @param msg：消息，为 "#historyPoints" 时显示轨迹信息；
	 * @param trackJson：轨迹；
	 * @param startTime：开始时间；
	 * @param endTime：结束时间；
	 */
	private void sendMsg(String title,String msg,String trackJson,long startTime,long endTime){
		// When no points were counted, the summary uses the requested window for its times; error
		// calls pass 0 and 0, which only reach fromst and tost, because their message is shown as
		// given.
		if(this.closed) return;
		if(pointCount==0) fromst = formatTimestamp(startTime);
		if(pointCount==0) tost = formatTimestamp(endTime);
		String msgString = "用户号："+this.pn+"\n从: "+fromst+"\n到: "+tost;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(title);
		builder.setCancelable(false);
		// The "#historyPoints" sentinel selects the account and time summary; any other msg is
		// shown unchanged.
		builder.setMessage(
				"#historyPoints".equals(msg)?msgString:msg
			);			
		// Error dialogs get no positive button. Otherwise its label is "返回" without service
		// permission, "确定" when points arrived and "图片搜索" when none did; when hmsg carries the
		// retry hint the label is forced to "确定".
		if(!title.equals("错误信息：")) {
			String noPrivacyBtnTitle = (!noTrackData&&pointCount>0)?"确定":"图片搜索";
			noPrivacyBtnTitle = hmsg.contains("请重新搜索或调整搜索范围")?"确定":noPrivacyBtnTitle;
			builder.setPositiveButton(!MainActivity.hasServicePermission?"返回":noPrivacyBtnTitle, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(dialog != null) dialog.dismiss();
					// With no data the click only closes the dialog, leaving the user on the
					// search screen.
					if(!noTrackData){
						if(MainActivity.hasServicePermission) {
							// The track itself goes through the static MainActivity.historyData,
							// not the Intent: history_result is empty for remote searches, while
							// local picks put the file name there.
							Intent returnData = new Intent();
							returnData.putExtra("history_result","");
							MainActivity.historyData=trackJson;
							returnData.putExtra("whosHistory", whosHistory);
							/* 把轨迹的起止时间保存在意图里返回，而不需要从轨迹数据中获取。*/
							returnData.putExtra("startTimeMillis", startTime);
							returnData.putExtra("endTimeMillis", endTime);
							HistoryActivity.this.setResult(10005, returnData);
						}
						// Without permission the screen still closes, but no result is set.
						HistoryActivity.this.exitapp();
					}
				}
				});
		}
		
		// The negative button appears only with service permission. Its label is "重新搜索" when data
		// arrived but pointCount is 0 or pn, fromst or tost still hold their initial empty string,
		// and "取消" otherwise; it closes the screen only when there was no data.
		if(MainActivity.hasServicePermission) {
			String bMsg = !noTrackData&&(pointCount==0||pn==""||fromst==""||tost=="")?"重新搜索":"取消";
			builder.setNegativeButton(bMsg, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(dialog != null) dialog.dismiss();
					if(noTrackData) HistoryActivity.this.exitapp();//返回结束；
				}					
			});
		}	
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	

	/**
	 * 关闭当前界面；
	 */
    private void exitapp(){
    	// Dismisses the dialogs and sets closed before finish, so pending background callbacks
    	// (sendMsg, showProgress, the permission check) show nothing. The transition is set right
    	// after finish so that it applies to this close.
    	dismissDialogs();
    	this.closed = true;
		finish();
    	overridePendingTransition(R.anim.zoomin_left, R.anim.zoomout_left);
    }
	
	/**
	 * 显示需要等待的提示信息；
	 * @param msg 提示信息；
	 */
	private void showProgress(final String msg){//显示需要等待的提示信息；
		// Can be called from any thread, since the dialog work is posted to the UI thread; one
		// ProgressDialog is created lazily and reused, and only its message changes.
		if(this.closed) return;//已关闭页面，返回；
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (pd == null)
		        	pd = new ProgressDialog(HistoryActivity.this);
				pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pd.setIndeterminate(true);
				pd.setCancelable(true);
				pd.setMessage(msg);
				pd.show();
			}
		});	
	}
	
	/**
	 * The dialog cannot be cancelled, so the user must choose. "本地" opens the local file list, and
	 * "远程", offered only with service permission, shows the hidden remote search panel; without
	 * permission only the local list is offered.
	 */
	private void selectHistorySource() {//选择哪里的历史轨迹；
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setTitle("获取本地轨迹？");
			builder.setCancelable(false);
			builder.setPositiveButton("本地", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(dialog != null) dialog.dismiss();
					HistoryActivity.this.showSelectHisPoi();
				}
				});
			
			if(MainActivity.hasServicePermission) {
				String bMsg= "远程";
				builder.setNegativeButton(bMsg, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						HistoryActivity.this.remoteSearch_ll.setVisibility(View.VISIBLE);
					}					
				});
			}	
			AlertDialog dialog = builder.create();
			dialog.show();
	}

	private void showSelectHisPoi(){//显示并处理本地历史轨迹选取；
			// Must run first: it builds LocalFileList, fileList and fileN, which the dialog and
			// both listeners use.
			loadHistoryFN();//加载轨迹文件名;
			LFDialog = new AlertDialog.Builder(this)//显示本地文件；
					.setView(LocalFileList)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(this.fileListTitle+"\n（共"+fileN+"个）")
					.setCancelable(false)
						.setNegativeButton("返回", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								HistoryActivity.this.exitapp();
							}
						})
					.create();
			LFDialog.show();
	
			// File names must contain " to " between the start and end times; each side goes
			// through parseTimestamp, which gives 0 for a side it cannot parse.
			LocalFileList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							whosHistory = "getLocalHistoryFile";
							String fileName=fileList.get(position);
				        	long startTime = HistoryActivity.parseTimestamp(fileName.substring(0, fileName.indexOf(" to ")));
				        	long endTime = HistoryActivity.parseTimestamp(fileName.substring(fileName.indexOf(" to ")+" to ".length()));
							Intent returnData = new Intent();
							returnData.putExtra("history_result",fileName);
							returnData.putExtra("whosHistory", whosHistory);
							returnData.putExtra("startTimeMillis", startTime);
							returnData.putExtra("endTimeMillis", endTime);
							HistoryActivity.this.setResult(10005, returnData);
							HistoryActivity.this.exitapp();
						}
					});

					// A long press on any row opens a checklist of all files, not only that row;
					// items read "n: \nname", so the name is recovered by cutting after the first
					// ": \n".
					LocalFileList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
						@Override
						public boolean onItemLongClick(AdapterView<?> parent,
								View view, int position, long id) {
							final String[] items = new String[fileList.size()];//待选文件名；
							final boolean[] checkedItems = new boolean[fileList.size()];
							for(int i=0;i<fileList.size();i++){
								items[i]=(i+1)+": \n"+fileList.get(i);
								checkedItems[i]=false;
							}
							AlertDialog.Builder AppBuilder=new AlertDialog.Builder(HistoryActivity.this.context)
							.setTitle("请选取待删除的文件：")
							.setIcon(android.R.drawable.ic_dialog_info)
							.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
					            // Left empty because the dialog itself records each tick in
					            // checkedItems, which the confirm handler reads.
					            public void onClick(
										DialogInterface dialog, int which, boolean isChecked)
								{}})
							.setPositiveButton("确定", 
								new DialogInterface.OnClickListener() {
							        public void onClick(
										DialogInterface dialog, int which)
									{
										// scc counts successful deletions so far; each one shifts
										// later fileList entries left by one, so row j now sits at
										// j - scc. Example: rows 1 and 3 ticked, row 1 deleted, so
										// row 3 is removed at index 2; a failed deletion does not
										// count.
										int scc=0;
										for(int j=0;j<checkedItems.length;j++) {
											if(!checkedItems[j]) continue;
											String fn=items[j].substring(items[j].indexOf(": \n")+": \n".length());
				        					System.out.println("2022-4-9，拟删除："+j+" / "+fn);
				        					// 已删除的文件使列表位置前移；
				        					if(HistoryActivity.this.deleteLocalFile(fn,j-scc)) scc++;
										}
				        				// Rebuilds the shown rows and the count in the dialog
				        				// title from the shortened fileList.
				        				HistoryActivity.this.updateFileList();
									}})				
						
							.setNegativeButton("取消",null);
							AppBuilder.show();
							return true;
						}});
	}
	
	/**
	 * Rows are numbered from 1; the adapter puts "number" in the R.id.userName view and the file
	 * name in R.id.userNumber. The list background follows the theme colour chosen in onCreate.
	 */
	private void loadHistoryFN() {//加载轨迹文件名;
		fileList = SdCardFileUtils.listTripFiles(context);//找到本地轨迹文件并显示；
		LocalFileList = new ListView(this);
		fileN = fileList.size();			
		dataList = new ArrayList<Map<String, String>>();
		for(int i=0;i<fileN;i++){
			Map<String,String> fl = new HashMap<String,String>();
			String fa = (i+1)+": ";
			String fb = fileList.get(i);
			fl.put("number", fa);
			fl.put("filename", fb);
			dataList.add(fl);			
		}		
		adapter = new SimpleAdapter(HistoryActivity.this,dataList,R.layout.user_list,
				new String[]{"number","filename"},
				new int[]{R.id.userName, R.id.userNumber});
		LocalFileList = new ListView(HistoryActivity.this);
		LocalFileList.setCacheColorHint(Color.TRANSPARENT);
		LocalFileList.setAdapter(adapter);
		LocalFileList.setBackgroundResource(listBackColor);
	}
	
	/**
	 * Needs LFDialog, so it only works after showSelectHisPoi; dataList is cleared and refilled
	 * rather than replaced because the adapter keeps that same list.
	 */
	private void updateFileList() {//更新本地轨迹列表；fileList，adapter,dataList
		fileN = fileList.size();				
		dataList.clear();
		for(int i=0;i<fileN;i++){
			Map<String,String> fl = new HashMap<String,String>();
			String fa = (i+1)+": ";
			String fb = fileList.get(i);
			fl.put("number", fa);
			fl.put("filename", fb);
			dataList.add(fl);			
		}		
		LFDialog.setTitle(fileListTitle+"\n（共"+fileN+"个）");
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Removes the name from fileList only on success, at the index the caller passes; the toast is
	 * posted to the UI thread, and the returned result lets the caller count shifts.
	 */
	private boolean deleteLocalFile(String fn, int fileList_pos) {//删除本地轨迹文件，返回是否成功；
		Boolean dsf = SdCardFileUtils.deleteFile(this,fn);
		String dr = "删除本地轨迹文件："+(dsf?"成功":"失败")+"\n"+fn;
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				ToastUtils.showShortToast(HistoryActivity.this.context,dr);
				System.out.println("2022-4-9，已删除：本地轨迹文件："+(dsf?"成功 ":"失败 ")+fn+"，"+fileList_pos);
			}     	
        });
		if(dsf) fileList.remove(fileList_pos);//删除成功后，fileList删除该文件名；
		return dsf;
	}
	
	/**
	 * Seeds the pickers with the current time; Calendar.MONTH is zero-based, hence the +1 wherever
	 * a month is shown or used in a query.
	 */
	private void initDate(){//获得当前的日期时间
		Calendar c = Calendar.getInstance();
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH);
		day = c.get(Calendar.DAY_OF_MONTH);
		hour = c.get(Calendar.HOUR_OF_DAY);
		minute = c.get(Calendar.MINUTE);	
	}
	
	private void initView(){
		start_d_ll=(LinearLayout)findViewById(R.id.ll_start_date);
		start_d_tv=(TextView)findViewById(R.id.start_date);
		start_t_ll=(LinearLayout)findViewById(R.id.ll_start_time);
		start_t_tv=(TextView)findViewById(R.id.start_time);
		start_d_ll.setOnClickListener(this);
		start_t_ll.setOnClickListener(this);
		end_d_ll=(LinearLayout)findViewById(R.id.ll_end_date);
		end_d_tv=(TextView)findViewById(R.id.end_date);
		end_t_ll=(LinearLayout)findViewById(R.id.ll_end_time);
		end_t_tv=(TextView)findViewById(R.id.end_time);
		end_d_ll.setOnClickListener(this);
		end_t_ll.setOnClickListener(this);
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through exitapp, so dialogs are dismissed, closed is set and the same close
        // animation plays; returning true skips the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	this.exitapp();
            return true;  //拦截事件传递,从而屏蔽back键。
        }
        return super.onKeyDown(keyCode, event);
    }
	 
	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
	}	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setTheme comes before setContentView so the dialog style applies to the inflated layout.
		setTheme(R.style.dialog);
		setContentView(R.layout.activity_history);
			
		TextView titleTextView = (TextView) findViewById(R.id.myHistoryInfor);
		ActivityStyleUtil.applyStyle(this, 0, titleTextView);
		titleTextView.setKeepScreenOn(true);//设置屏幕长亮
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);//软键盘不显示

		this.listBackColor = !MainActivity.blueTheme?R.color.grey:R.color.lightskyblue;
		this.remoteSearch_ll = (LinearLayout)this.findViewById(R.id.myHistoryInforBack);
		// The remote search panel stays hidden until "远程" is chosen in selectHistorySource.
		this.remoteSearch_ll.setVisibility(View.INVISIBLE);

		ScrollView show_sv = (ScrollView)this.findViewById(R.id.historyInforView);
		show_sv.setBackgroundResource(!MainActivity.blueTheme?R.color.grey:R.color.lightskyblue);
		
		this.context = this;
		this.noTrackData = false;
		this.closed = false;
		// checking means logged in but without service permission yet. The permission is then
		// rechecked on a background thread, and the source chooser appears only after that check,
		// on the UI thread, and only if the screen is still open.
		final boolean checking = MainActivity.loginState.equals("true")&&!MainActivity.hasServicePermission;
		if(checking){//用户已登录，且未获得权限；
			new Thread(new Runnable() {
				@Override
				public void run() {
					MainActivity.hasServicePermission = MainActivity.checkServicePermission();//用户服务权限检查;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(!closed) HistoryActivity.this.selectHistorySource();//检查完成后再选择本地或远程轨迹；
						}
					});
				}
			}).start();
		}
		
		// Not logged in: only the message dialog is shown and the rest of the setup is skipped, so
		// the search fields stay unbound; that dialog's button closes the screen.
		if(!MainActivity.loginState.equals("true")){//用户未登录；
			this.sendMsg("用户尚未登录：","请先登录/注册后再查询。","",0,0);
			return;
		}
		
		// When the permission check is running, the chooser is shown from its callback instead.
		if(!checking) this.selectHistorySource();//显示选择本地或远程轨迹的对话框；
	
		MyAccount_e = (EditText)this.findViewById(R.id.userAccount);
		MyPasswd_e = (EditText)this.findViewById(R.id.passwordHistory);
		showPass_cb = (CheckBox)this.findViewById(R.id.showPasswordHistory);
		selfHistory_cb = (CheckBox)this.findViewById(R.id.selfHistoryCB);
		// Own-history mode by default: the login account and password are filled in and locked.
		selfHistory_cb.setChecked(true);
		MyAccount_e.setText(MainActivity.loginAccount);
		MyPasswd_e.setText(MainActivity.loginPassword);
		MyAccount_e.setEnabled(false);
		MyPasswd_e.setEnabled(false);
		date_buffer = new StringBuffer();
		time_buffer = new StringBuffer();
		initView();
		initDate();
	}
	
	
	public static String historyResponse = "";//历史轨迹搜索结果；
	
	/**
	 * Runs on a new thread: parses the chosen window, shows progress, requests the compressed
	 * history, and hands the decoded text to read before posting the result dialog to the UI
	 * thread.
	 */
	private void historySearch(final String userAccount, final String userPassWd){//新线程，查询并显示轨迹；
    	new Thread(new Runnable(){
    		public void run() {
    			try {
					// If parsing fails, the millis stay 0, as historyConfirmButt reset them.
					startMillis = df.parse(startTimeText).getTime();
					endMillis = df.parse(endTimeText).getTime();
					if(startMillis > endMillis) {//确保开始时间小于结束时间；
						Long temp = endMillis;
						endMillis = startMillis;
						startMillis = temp;						
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				showProgress("数据搜索中...");
            	String res = "";
				// Own history uses the login account and token; friend history uses the entered
				// account and password. whosHistory is also the array key that read looks up.
				if(selfHistory_cb.isChecked()) {
					whosHistory = "getUserHistoryZip";
					res = ServerConnector.fetchUserHistoryZip(HttpConfig.historyServerUrl,MainActivity.loginAccount, startMillis, endMillis, MainActivity.userToken);
				}else{
					whosHistory = "getFriendHistoryZip";
					res = ServerConnector.fetchFriendHistoryZip(HttpConfig.historyServerUrl,userAccount, userPassWd, startMillis, endMillis);
				}				
				historyResponse = res;//轨迹
            	
               	System.out.println("2022-4-7, 历史轨迹："+HistoryActivity.formatTimestamp(startMillis)+" / "+HistoryActivity.formatTimestamp(endMillis));
            	
				/* "ZB64" 之前的部分需解压，之后的部分直接拼接 */
    	    	String zip = "";
    			String trackJson;
    			// With no marker, or a null response, trackJson stays empty and read reports a
    			// data error.
    			if(historyResponse!=null&&historyResponse.contains("ZB64")) {
    				String zipped = historyResponse.substring(0,historyResponse.indexOf("ZB64"));
    				trackJson = historyResponse.substring(historyResponse.indexOf("ZB64")+"ZB64".length());
	    	    	zip = Base64GzipUtil.decodeGzipBase64(zipped);
    			}else{
    				trackJson = "";
    			}
    	    	trackJson = zip+trackJson;

            	// historyResponse is replaced by read's output, possibly the thinned JSON, which
            	// sendMsg hands on through MainActivity.historyData.
            	historyResponse = HistoryActivity.this.read(trackJson,whosHistory);
    			HistoryActivity.this.dismissDialogs();//关闭进程条对话框
    			HistoryActivity.this.runOnUiThread(new Runnable(){
	            	@Override
					public void run() {
	            		HistoryActivity.this.sendMsg(hmsg,"#historyPoints",historyResponse,startMillis,endMillis);
	            	}     	
	            });
            }
        }).start();
	}
	
	/**
	 * Window bounds in epoch millis, set by historySearch from the texts that historyConfirmButt
	 * builds.
	 */
	private Long startMillis = 0L, endMillis = 0L;
	private String startTimeText, endTimeText;
	/**
	 * Builds the window texts from the picked fields, then runs its checks in order, each failure
	 * showing an error dialog and stopping. Friend mode needs an account and password, both dates
	 * must be set, the span may not exceed maxDays, and the user must be logged in with service
	 * permission.
	 */
	public void historyConfirmButt(View view){//确定搜索轨迹，前，检测搜索条件；
		startMillis = endMillis = 0L;
		startTimeText = start_year+"-"+(start_month+1)+"-"+start_day+" "+start_hour+":"+start_minute;		
		endTimeText=end_year+"-"+(end_month+1)+"-"+end_day+" "+end_hour+":"+end_minute;
		
    	MainActivity.historyData = "";
		String userAccount = MyAccount_e.getText().toString().trim();
		String userPassWd = MyPasswd_e.getText().toString().trim();
		String msg;
		
		if(!this.selfHistory_cb.isChecked()&&("".equals(userAccount)||"".equals(userPassWd))) {
			msg="用户账号或密码不能为空，或选择”本机轨迹“";
			this.sendMsg("错误信息：",msg,"",0,0);
			return;
		}
		
		// Year 0 is the field default, so that date's picker was never confirmed; unset times are
		// sent as 0:0.
		if(start_year==0||end_year==0)
		{
			msg="开始日期 或 结束日期 尚未输入";
			this.sendMsg("错误信息：",msg,"",0,0);
			return;				
		}

		// The absolute span is compared, so reversed windows are limited too; historySearch later
		// swaps them. With 7 days the limit is 604,800,000 ms.
		if(Math.abs(this.dt(startTimeText,endTimeText))>this.maxDays*dayMillis){//历史轨迹查询：限制搜索条件中天数
			msg = "搜索天数 > " + this.maxDays;
			this.sendMsg("错误信息：",msg,"",0,0);
			return;
		}

		if(!MainActivity.loginState.equals("true")||!MainActivity.hasServicePermission){//用户未登录或无权限，则返回；
			msg="请先登录/注册后再查询。";
			this.sendMsg("用户尚未登录：",msg,"",0,0);
			return;
		}	

		this.historySearch(userAccount, userPassWd);
	}
	

	//该方法实现响应TimePicker的时间改变后调用;
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		// Stores the picker's value in the shared working fields; the dialog's "设置" button later
		// copies them to the start or end fields.
		hour = hourOfDay; this.minute = minute;
	}

	//该方法实现响应DatePicker的年、月、日改变后调用;
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		this.year = year;
		this.month = monthOfYear;
		this.day = dayOfMonth;
	}
	
	/**
	 * Each of the four rows opens a picker seeded from the shared working fields, so a new picker
	 * starts where the last one was left. "设置" copies the values into the start_ or end_ fields
	 * and writes the label; "取消" leaves those fields alone, though the working values may already
	 * have changed.
	 */
	public void onClick(View v) {

		AlertDialog.Builder builder = null;
		AlertDialog dialog = null;
		
		switch(v.getId()){
		case R.id.ll_start_date:		
		    builder = new AlertDialog.Builder(context);
	        builder.setPositiveButton("设置",new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                start_year = year;
	                start_month = month;
	                start_day = day;
	                // date_buffer is shared by both date labels, so it is emptied before each
	                // reuse; setText takes the buffer as a CharSequence.
	                if(date_buffer.length()>0){
	                	date_buffer.delete(0,date_buffer.length());//清空                
	                }                
	                start_d_tv.setText(date_buffer.append(String.valueOf(start_year))
	                        .append("年").append(String.valueOf(start_month+1))
	                        .append("月").append(start_day).append("日"));
	                dialog.dismiss();
	            }   
	        });        
	        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
	            }
	        }); 
	        dialog = builder.create();
	        View view = View.inflate(context, R.layout.dialog_date, null);
	        DatePicker datePicker = (DatePicker) view.findViewById(R.id.datePicker);
	        dialog.setIcon(android.R.drawable.ic_dialog_info);
	        dialog.setTitle("设置起始日期：");
	        dialog.setView(view);
	        dialog.show();
	        // init runs after show and registers this activity as the listener, so only dates the
	        // user moves reach onDateChanged.
	        datePicker.init(year, month, day, HistoryActivity.this);
	         
			break;
		case R.id.ll_start_time:
		    builder = new AlertDialog.Builder(context);
	        builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                start_hour = hour;
	                start_minute = minute; 
	                if(time_buffer.length()>0){
	                	time_buffer.delete(0, time_buffer.length());//清空
	                }
	                start_t_tv.setText(time_buffer.append(String.valueOf(start_hour))
	                        .append("时").append(String.valueOf(start_minute)).append("分"));
	                dialog.dismiss();
	            }
	        }); 
	        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
	            }
	        }); 
	        dialog = builder.create();
	        view = View.inflate(context, R.layout.dialog_time, null);
	        TimePicker timePicker = (TimePicker) view.findViewById(R.id.timePicker);
	        // The 24-hour view keeps hour in 0-23, matching HOUR_OF_DAY in initDate.
	        timePicker.setIs24HourView(true);
	        timePicker.setCurrentHour(hour);
	        timePicker.setCurrentMinute(minute);
	        timePicker.setOnTimeChangedListener(HistoryActivity.this);
	        dialog.setIcon(android.R.drawable.ic_dialog_info);
	        dialog.setTitle("设置起始时间：");
	        dialog.setView(view);
	        dialog.show();			
			break;
		case R.id.ll_end_date:
		    builder = new AlertDialog.Builder(context);
	        builder.setPositiveButton("设置",new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                end_year = year;
	                end_month = month;
	                end_day = day;
	                if(date_buffer.length()>0){
	                	date_buffer.delete(0, date_buffer.length());//清空
	                }
	                end_d_tv.setText(date_buffer.append(String.valueOf(end_year))
	                        .append("年").append(String.valueOf(end_month+1))
	                        .append("月").append(end_day).append("日"));                
	                dialog.dismiss();
	            }
	        });
	        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
	            }
	        });
	        dialog = builder.create();
	        view = View.inflate(context, R.layout.dialog_date, null);
	        datePicker = (DatePicker) view.findViewById(R.id.datePicker);
	        dialog.setIcon(android.R.drawable.ic_dialog_info);
	        dialog.setTitle("设置结束日期：");
	        dialog.setView(view);
	        dialog.show();
	        datePicker.init(year, month, day, HistoryActivity.this);
			break;
		case R.id.ll_end_time:
		    builder = new AlertDialog.Builder(context);
	        builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                end_hour = hour;
	                end_minute = minute; 
	                if(time_buffer.length()>0){
	                	time_buffer.delete(0, time_buffer.length());//清空
	                }
	                end_t_tv.setText(time_buffer.append(String.valueOf(end_hour))
	                        .append("时").append(String.valueOf(end_minute)).append("分"));
	                dialog.dismiss();
	            }
	        });  
	        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
	            }
	        }); 
	        dialog = builder.create();
	        view = View.inflate(context, R.layout.dialog_time, null);
	        timePicker = (TimePicker) view.findViewById(R.id.timePicker);
	        timePicker.setIs24HourView(true);
	        timePicker.setCurrentHour(hour);
	        timePicker.setCurrentMinute(minute);
	        timePicker.setOnTimeChangedListener(HistoryActivity.this);
	        dialog.setIcon(android.R.drawable.ic_dialog_info);
	        dialog.setTitle("设置结束时间：");
	        dialog.setView(view);
	        dialog.show();
			break;
		}
	}

		
	public void exitHistoryButt(View view)
	{
		this.exitapp();
	}
	
	public void showPassWordHistory(View view){
		// Acts only in friend mode: switches the password between visible and masked, then puts
		// the cursor at the end of the text.
		if(this.selfHistory_cb.isChecked()) return;
		if(showPass_cb.isChecked()) MyPasswd_e.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);  
		else MyPasswd_e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		Editable etable=MyPasswd_e.getText();
		Selection.setSelection(etable, etable.length());
	}
	
	/**
	 * Checked: refills and locks the login credentials; unchecked: clears and unlocks the fields
	 * for a friend's account. Either way the password is masked again.
	 */
	public void selfHistory(View view){
		if(this.selfHistory_cb.isChecked()) {
			MyAccount_e.setText(MainActivity.loginAccount);
			MyPasswd_e.setText(MainActivity.loginPassword);
			MyAccount_e.setEnabled(false);
			MyPasswd_e.setEnabled(false);						
		}else {
			MyAccount_e.setText("");
			MyPasswd_e.setText("");
			MyAccount_e.setEnabled(true);
			MyPasswd_e.setEnabled(true);		
		}
		MyPasswd_e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		Editable etable=MyAccount_e.getText();
		Selection.setSelection(etable, etable.length());
	}
	
}
