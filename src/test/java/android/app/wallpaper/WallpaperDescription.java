package android.app.wallpaper;

/** SDK 36 class named by Robolectric 4.18.1's WallpaperManager shadow, missing on SDK 35. */
public final class WallpaperDescription {
}
