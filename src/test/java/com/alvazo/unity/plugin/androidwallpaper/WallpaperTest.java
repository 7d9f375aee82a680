/*
 * Checks the wallpaper plug-in's static calls on Robolectric with native graphics. It covers
 * cropping the system wallpaper to the screen's aspect, inserting into the gallery and scanning,
 * the content values for a saved image, and the storage permission check and request. Each test
 * writes fresh JPEGs into the activity's cache directory. setWallpaper starts its own thread, so
 * the helper joins that thread before it reads the shadow WallpaperManager.
 */
package com.alvazo.unity.plugin.androidwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own resumed activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Only the dimensions matter to the crop. The file name carries them, so images of different
     * sizes don't overwrite each other.
     */
    private File image(int width, int height) throws Exception {
        File file = new File(activity.getCacheDir(), "img_" + width + "x" + height + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Calls setWallpaper and waits for the thread that it starts. */
    private Rect setWallpaper(String path) throws Exception {
        // A snapshot of the live threads taken before the call, so that only threads started by
        // the call are joined.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        Wallpaper.setWallpaper(activity, path);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Joins only new threads with Java's default Thread-N name. Each wait is capped at ten
            // seconds, so a thread that never ends cannot hang the test.
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                thread.join(10000);
            }
        }
        WallpaperManager manager = WallpaperManager.getInstance(activity);
        // Returns null when no system bitmap was set, which is how the missing-file test checks
        // that nothing happened.
        return shadowOf(manager).getBitmap(WallpaperManager.FLAG_SYSTEM) == null ? null
                : shadowOf(manager).getVisibleCropHint(WallpaperManager.FLAG_SYSTEM);
    }

    @Test
    public void setWallpaperCropsWideImageToScreenAspect() throws Exception {
        // Robolectric's screen is 320x470: a 1000x500 image keeps its height, 340 of its width.
        assertEquals(new Rect(329, 0, 670, 500), setWallpaper(image(1000, 500).getPath()));
    }

    @Test
    public void setWallpaperCropsTallImageToScreenAspect() throws Exception {
        // The full width of 300 is kept. 300 × 470 / 320 ≈ 440.6 rows are kept, centred on row
        // 500, which gives rows 279 to 720.
        assertEquals(new Rect(0, 279, 300, 720), setWallpaper(image(300, 1000).getPath()));
    }

    @Test
    public void setWallpaperFromMissingFileSetsNothing() throws Exception {
        // The file can't be read, so no bitmap is set and the helper returns null.
        assertNull(setWallpaper(new File(activity.getCacheDir(), "missing.jpg").getPath()));
    }

    @Test
    public void saveImageInsertsIntoGalleryAndScans() throws Exception {
        File file = image(40, 30);
        Wallpaper.saveImage(activity, file.getPath(), "my wallpaper");
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
        // Exactly one row goes into the external images table, under the given title.
        assertEquals(1, inserts.size());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
        assertEquals("my wallpaper", inserts.get(0).getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        // The scanner is handed the source file's own path, with a JPEG MIME type.
        assertEquals(Set.of(file.getPath()), ShadowMediaScannerConnection.getSavedPaths());
        assertEquals(Set.of("image/jpeg"), ShadowMediaScannerConnection.getSavedMimeTypes());
    }

    @Test
    public void saveImageOfMissingFileInsertsNothingButScans() {
        String path = new File(activity.getCacheDir(), "missing.jpg").getPath();
        Wallpaper.saveImage(activity, path, "none");
        // Nothing can be inserted from a missing file, yet its path is still passed to the
        // scanner.
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
        assertEquals(Set.of(path), ShadowMediaScannerConnection.getSavedPaths());
    }

    @Test
    public void imageContentValuesDescribeJpegUnderDcim() throws Exception {
        File file = image(40, 30);
        // Expects the display name, the JPEG MIME type, DCIM as the relative path, the absolute
        // file path and a size equal to the file's length on disk.
        ContentValues values = Wallpaper.getImageContentValues(file, "title");
        assertEquals("title", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("image/jpeg", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("DCIM", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(file.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(Long.valueOf(file.length()), values.getAsLong(MediaStore.MediaColumns.SIZE));
    }

    @Test
    public void storagePermissionIsGrantedFromQ() {
        // At the runner's default SDK level, the check passes with no permission granted.
        assertTrue(Wallpaper.checkStoragePermission(activity));
    }

    @Test
    public void storagePermissionBelowQFollowsTheGrant() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static final field. It is overwritten by reflection so the pre-Q branch
        // runs, and the finally block puts it back for the tests that follow.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            assertFalse(Wallpaper.checkStoragePermission(activity));
            // Below Q, the answer follows the grant: false before it and true after it.
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            assertTrue(Wallpaper.checkStoragePermission(activity));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void requestStoragePermissionAsksUnderCode100() {
        Wallpaper.requestStoragePermission(activity);
        // Both the request code 100 and WRITE_EXTERNAL_STORAGE as the first requested permission
        // are fixed by the plug-in.
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
