package android.app.wallpaper;

/**
 * Robolectric 4.18.1's ShadowWallpaperManager names this Android 16 class, which the SDK 35 jar
 * lacks; with this empty placeholder the shadow loads and WallpaperManager works in tests.
 */
public final class WallpaperDescription {
}
