/*
 * Test-side stand-in: Robolectric 4.18.1's wallpaper shadow names this class of Android 16 in its
 * method signatures, and SDK 35 has none, so without it the shadow, and with it the wallpaper
 * manager, cannot load. Nothing calls it.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
