/*
 * Exposes static helpers that set an image file as the device wallpaper, add an image file to the
 * shared image collection, and check or request the external storage write permission.
 * setWallpaper decodes the file on a new thread and, on Android N and later, uses getScreenWidth
 * and getScreenHeight to build a centered crop rect matching the screen's aspect ratio before
 * handing it to WallpaperManager. saveImage inserts the file through MediaStore, then asks the
 * media scanner to index its path. Calls share no state beyond the log tag and the permission
 * request code.
 */
package com.alvazo.unity.plugin.androidwallpaper;

import android.Manifest;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;
import java.io.FileNotFoundException;

public class Wallpaper {
    private static final String TAG = "UnityAndroidWallpaper";// Log tag that will be used by android logger.
    /**
     * Returned with the permission result to the activity's onRequestPermissionsResult, so a
     * handler there must match this value.
     */
    private static final int REQUEST_CODE_STORAGE_PERMISSION = 100;

    /**
     * The method that is exposed to the unity API
     */
    public static void setWallpaper(final Context context, final String  filePath)
    {
        // The work runs off the caller's thread and returns nothing, so success or failure is
        // visible only in the log; every exception is caught and logged.
        Thread backgroundThread = new Thread(new Runnable() {
            public void run()
            {
                try {
                    Bitmap bitmap = BitmapFactory.decodeFile(filePath);

                    // decodeFile yields null for a missing or undecodable file, in which case the
                    // wallpaper is left unchanged.
                    if (bitmap == null) {
                        Log.d(TAG, "bitmap == null");
                    } else {
                        Log.d(TAG, "bitmap != null");

                        // The setBitmap overload that takes a crop hint exists only from Android
                        // N; older versions get the whole bitmap.
                        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
                        {
                            float width = bitmap.getWidth();
                            float height = bitmap.getHeight();
                            Log.d(TAG, "bitmap:" + width + "x" + height);
                            float screenWidth = getScreenWidth(context);
                            float screenHeight = getScreenHeight(context);
                            Log.d(TAG, "screen:" + screenWidth + "x" + screenHeight);

                            // Crop the bitmap to the screen's aspect ratio, centered.
                            float screenRatio = screenHeight / screenWidth;
                            // Ratios are height over width, so a larger value means a taller
                            // shape.
                            float ratio = height / width;
                            Rect rect = new Rect(0, 0, (int)width, (int)height);
                            if (screenRatio > ratio)
                            {
                                // Image is wider than the screen, so equal strips are trimmed left
                                // and right: a 1000x1000 bitmap on a 1080x1920 screen gives offset
                                // (1000 - 562.5) * 0.5 = 218.75 and rect (218, 0, 781, 1000).
                                float offset = (width - height * screenWidth / screenHeight) * 0.5f;
                                rect.set( (int)offset, 0, (int)(width - offset), (int)height);
                            }
                            else if(screenRatio < ratio)
                            {
                                // Image is taller than the screen, so top and bottom are trimmed:
                                // 1000x3000 on 1080x1920 gives offset (3000 - 1777.8) * 0.5 ≈ 611
                                // and rect (0, 611, 1000, 2388).
                                float offset = (height - width * screenHeight / screenWidth) * 0.5f;
                                rect.set( 0, (int)offset, (int)width, (int)(height - offset));
                            }

                            Log.d(TAG, "rect: " + rect.toString());
                            // The rect is a crop hint for the visible area and the final true
                            // allows the wallpaper to be backed up.
                            WallpaperManager.getInstance(context).setBitmap(bitmap, rect, true);
                        }
                        else
                        {
                            WallpaperManager.getInstance(context).setBitmap(bitmap);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                    e.printStackTrace();
                }
            }
        });

        backgroundThread.start();
    }

    /**
     * Falls back to display metrics when no window manager is available.
     */
    static int getScreenWidth(Context context)
    {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (null == wm) {
            return context.getResources().getDisplayMetrics().widthPixels;
        } else {
            Point point = new Point();
            // getRealSize, available from Jelly Bean MR1, reports the full display including
            // system bars; getSize on older versions excludes them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                wm.getDefaultDisplay().getRealSize(point);
            } else {
                wm.getDefaultDisplay().getSize(point);
            }
            return point.x;
        }
    }

    static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (null == wm) {
            return context.getResources().getDisplayMetrics().heightPixels;
        } else {
            Point point = new Point();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                wm.getDefaultDisplay().getRealSize(point);
            } else {
                wm.getDefaultDisplay().getSize(point);
            }
            return point.y;
        }
    }


    public static void saveImage(final Context context, final String  filePath, final String  title)
    {
        Log.d(TAG, "saveImage: " + filePath);

        File file = new File(filePath);

        ContentResolver cr = context.getContentResolver();

        try {
            // A missing file only prints a stack trace; the scan below still runs.
            MediaStore.Images.Media.insertImage(cr, file.getAbsolutePath(), title, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // The MIME type is always given as JPEG whatever the file holds; the callback fires
        // asynchronously with a null uri if the scan found nothing.
        MediaScannerConnection.scanFile(context, new String[]{file.getPath()}, new String[]{"image/jpeg"}, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                Log.d(TAG, "onScanCompleted:" + path);

                if (uri != null) {
                    Log.d(TAG, uri.toString());
                } else {
                    Log.d(TAG, "uri == null");
                }
            }
        });
    }

    public static ContentValues getImageContentValues(File file, String title) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        // Places the entry under the DCIM folder; the DATE_ fields all share one timestamp taken
        // here.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
        long current = System.currentTimeMillis();
        values.put(MediaStore.MediaColumns.DATE_TAKEN, current);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, current);
        values.put(MediaStore.MediaColumns.DATE_ADDED, current);
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        return values;
    }

    public static boolean checkStoragePermission(Context context) {
        // From Android Q the check always succeeds, since write access to shared images there goes
        // through MediaStore.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            return true;
        }

        int permissionCheck = context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestStoragePermission(Activity activity) {
        activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_STORAGE_PERMISSION);
    }
}
