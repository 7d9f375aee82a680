// Robolectric 4.18.1's ShadowWallpaperManager names this Android 16 class in its methods, and the SDK 35
// android-all lacks it, so WallpaperManager can't load under Robolectric without this empty stand-in.
package android.app.wallpaper;

public final class WallpaperDescription {
}
