package fema.time;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * The phone's wallpaper (shared/HOST.md). Robolectric 4.18.1's own WallpaperManager shadow names an
 * SDK 36 class and cannot load under SDK 35, so any use of WallpaperManager fails; this shadow
 * takes its place (robolectric.properties) and hands out a plain wallpaper of the colour a run
 * sets, dark by default.
 */
@Implements(WallpaperManager.class)
public class HostWallpaper {
	static final int DARK = 0xFF203040;
	private static int color = DARK;

	/** Sets the wallpaper's colour, as a user picking a wallpaper would. */
	public static void set(int argb) {
		color = argb;
	}

	@Implementation
	protected Drawable getFastDrawable() {
		Bitmap bitmap = Bitmap.createBitmap(36, 64, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), bitmap);
	}

	@Implementation
	protected Drawable getDrawable() {
		return getFastDrawable();
	}

	@Resetter
	public static void reset() {
		color = DARK;
	}
}
