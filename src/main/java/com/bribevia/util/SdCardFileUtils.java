/*
 * Keeps trip data as plain files in a "mytripFile" folder under the directory returned by
 * AppHelper.getAppDirectory. listTripFiles, writeFile, readFile and deleteFile first check that
 * external storage is mounted. When it is not, they return an empty or false result, and every
 * method except writeFile also logs under "SDCardIO". Only writeFile creates the folder, through
 * getTripFileDir, so reads and deletes on a folder that was never written find nothing. Names
 * returned by listTripFiles are the same names that readFile and deleteFile accept.
 */
package com.bribevia.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * SD card
 *
 */

public class SdCardFileUtils {

    /**
     * 获取文件夹下所有文件-带时间排序
     */
    public static ArrayList<String> listTripFiles(Context context) {
        final File[] allFiles;
        ArrayList<String> allFilestrings = new ArrayList<String>();
        String errorPrompt = "读取文件目录失败";
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);   //判断sd卡是否存在
        if (sdCardExist) {
            try {
                File folder =
                        new File(AppHelper.getAppDirectory(context) + "/mytripFile");//取得SDCard文件路径
                allFiles = folder.listFiles();
                if (allFiles != null) {
                    // Sorts newest first: when f1 has the later lastModified the comparator
                    // returns -1 and f1 moves ahead.
                    Arrays.sort(allFiles, new Comparator<File>() {
                        @Override
                        public int compare(File f1, File f2) {
                            long diff = f1.lastModified() - f2.lastModified();
                            if (diff > 0)
                                return -1;
                            else if (diff == 0)
                                return 0;
                            else
                                return 1;
                        }

                        public boolean equals(Object obj) {
                            return true;
                        }
                    });
                    for (File file : allFiles) {
                        if (!file.isDirectory()) {
                            String name = file.getName();
                            // Keeps regular files whose names contain " to " and have no dot, so
                            // any file with an extension is skipped.
                            if (name.contains(" to ") && name.indexOf(".") < 0) {
                                allFilestrings.add(name);
                            }
                        }
                    }
                }
                // An empty list comes back both when the folder is missing (listFiles gives null)
                // and when nothing matches.
                return allFilestrings;
            } catch (Exception e) {
                Log.e("SDCardIO", errorPrompt);
            }

        } else {
            errorPrompt = "此时SDcard不存在或者不能进行读写操作";
            Log.e("SDCardIO", errorPrompt);
        }
        return allFilestrings;


    }

    /**
     * 写文件
     *
     * @param input
     * @param fileName
     * @param context
     */
    public static void writeFile(String input, String fileName, Context context) {
        try {
            boolean sdCardExist =
                    Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            if (sdCardExist) {
                // getTripFileDir creates the folder if needed, so the first write works before any
                // folder exists.
                File folder = getTripFileDir(context);
                File target = new File(folder, fileName);   //获取给定的抽象路径名和child路径名字符串的新File实例。结果是抽象路径名，此路径名要么等于给定的抽象路径名(如果parent等于null或父级和子路径名字符串都是空字符串)

                if (!target.exists()) {
                    try {
                        target.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // FileOutputStream without append truncates, so each call replaces the whole file;
                // the text is encoded with the platform default charset.
                try (FileOutputStream outputStream = new FileOutputStream(target)) {
                    outputStream.write(input.getBytes());
                }
            }

        } catch (IOException e) {

        }
    }

    /**
     * 读取文件
     *
     * @param fileName
     * @param context
     * @return
     */
    public static String readFile(String fileName, Context context) {
        String errorPrompt = "读取失败";
        String content = "";
        boolean sdCardExist =
                Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);   //判断sd卡是否存在
        if (sdCardExist) {
            try {
                String PATH = AppHelper.getAppDirectory(context);
                File folder =
                        new File(PATH + "/mytripFile");//取得SDCard文件路径，
                // The folder is not created here; if it is missing, createNewFile throws, opening
                // the stream then fails, and the catch below logs the file name with the failure
                // text and returns an empty string.
                File target = new File(folder, fileName);
                // A missing file is created empty, so an unknown name reads as an empty string and
                // leaves an empty file behind.
                if (!target.exists()) {
                    try {
                        target.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                try (FileInputStream in = new FileInputStream(target)) {
                    // One read into a buffer sized by available(); the bytes are decoded with the
                    // platform default charset.
                    byte[] buffer = new byte[in.available()];
                    in.read(buffer);
                    content = new String(buffer);
                }
                return content;
            } catch (Exception e) {
                errorPrompt = fileName + ": " + "读取失败";
            }
        } else {
            errorPrompt = "此时SDcard不存在或者不能进行读写操作";
        }
        Log.e("SDCardIO", errorPrompt);
        return content;
    }

    /**
     * 删除文件
     *
     * @param context
     * @param filename
     * @return
     */
    public static boolean deleteFile(Context context, String filename) {
        boolean isDeleted = false;
        String errorPrompt = "删除文件失败。";
        boolean sdCardExist =
                Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);   //判断sd卡是否存在
        if (sdCardExist) {
            try {//删除文件
                String PATH = AppHelper.getAppDirectory(context);
                File file = new File(PATH + "/mytripFile/" + filename);
                // Only an existing regular file is deleted; a directory or a missing name returns
                // false without a log entry.
                if (file.isFile() && file.exists()) {
                    isDeleted = file.delete();
                }
                return isDeleted;
            } catch (Exception e) {
                errorPrompt = "删除文件失败。";
            }

        } else {
            errorPrompt = "此时SDcard不存在或者不能进行读写操作";
        }
        Log.e("SDCardIO", errorPrompt);
        return isDeleted;
    }

    /**
     * Builds the trip folder path and creates it, with any missing parent folders, when it does
     * not exist yet.
     */
    public static File getTripFileDir(Context context) {
        String PATH = AppHelper.getAppDirectory(context);
        File folder = new File(PATH + "/mytripFile");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }
}
