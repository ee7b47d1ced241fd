// Stand-in for the drawing surface of the Play services map: a flat whole-world map with the
// markers as dots, their shown info window as a label above the dot.
// Projection (fixed, the camera is not applied):
//   x = (lng + 180) / 360 * width,   y = (90 - lat) / 180 * height
// A long press reports onMapLongClick(LatLng at the pressed point); a tap on or near a marker whose
// info window is shown reports onInfoWindowClick(marker); a tap on another marker shows its info
// window; a tap elsewhere hides the shown one. A test dispatches MotionEvents to the fragment's
// view: a long press is ACTION_DOWN, then the main looper idled past
// ViewConfiguration.getLongPressTimeout(), then ACTION_UP; a tap is ACTION_DOWN and ACTION_UP.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

class MapSurface extends View {
	private final GoogleMap map;
	private final GestureDetector detector;
	private final float density;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	MapSurface(Context context, GoogleMap map) {
		super(context);
		this.map = map;
		density = context.getResources().getDisplayMetrics().density;
		paint.setTextSize(14 * density);
		paint.setTextAlign(Paint.Align.CENTER);
		detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				if (getWidth() > 0 && getHeight() > 0)
					MapSurface.this.map.longClick(new LatLng(90 - e.getY() / getHeight() * 180.0,
							e.getX() / getWidth() * 360.0 - 180));
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				tap(e.getX(), e.getY());
				return true;
			}
		});
		// No double taps: every tap reaches onSingleTapUp, however soon it follows the last one.
		detector.setOnDoubleTapListener(null);
	}

	private float xOf(LatLng p) {
		return (float) ((p.longitude + 180) / 360 * getWidth());
	}

	private float yOf(LatLng p) {
		return (float) ((90 - p.latitude) / 180 * getHeight());
	}

	/** The info window's box, drawn above the marker's dot. */
	private RectF infoWindow(Marker m) {
		String title = m.getTitle() == null ? "" : m.getTitle();
		float x = xOf(m.getPosition()), y = yOf(m.getPosition());
		float halfWidth = paint.measureText(title) / 2 + 8 * density;
		float bottom = y - 10 * density;
		return new RectF(x - halfWidth, bottom - paint.getTextSize() - 12 * density, x + halfWidth, bottom);
	}

	private boolean nearDot(Marker m, float x, float y) {
		return Math.hypot(x - xOf(m.getPosition()), y - yOf(m.getPosition())) <= 24 * density;
	}

	private void tap(float x, float y) {
		List<Marker> markers = new ArrayList<Marker>(map.markers);
		for (int i = markers.size() - 1; i >= 0; i--) {
			Marker m = markers.get(i);
			if (m.isInfoWindowShown() && (infoWindow(m).contains(x, y) || nearDot(m, x, y))) {
				map.infoWindowClick(m);
				return;
			}
		}
		for (int i = markers.size() - 1; i >= 0; i--) {
			if (nearDot(markers.get(i), x, y)) {
				markers.get(i).showInfoWindow();
				return;
			}
		}
		for (Marker m : markers)
			if (m.isInfoWindowShown())
				m.hideInfoWindow();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return detector.onTouchEvent(event) || super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(170, 211, 223));
		paint.setColor(Color.rgb(150, 190, 205));
		for (int i = 1; i < 12; i++) {
			float x = i / 12f * getWidth();
			canvas.drawLine(x, 0, x, getHeight(), paint);
		}
		for (int i = 1; i < 6; i++) {
			float y = i / 6f * getHeight();
			canvas.drawLine(0, y, getWidth(), y, paint);
		}
		for (Marker m : map.markers) {
			paint.setColor(Color.RED);
			canvas.drawCircle(xOf(m.getPosition()), yOf(m.getPosition()), 6 * density, paint);
			if (m.isInfoWindowShown()) {
				RectF box = infoWindow(m);
				paint.setColor(Color.WHITE);
				canvas.drawRect(box, paint);
				paint.setColor(Color.BLACK);
				canvas.drawText(m.getTitle() == null ? "" : m.getTitle(), box.centerX(),
						box.bottom - 6 * density - paint.descent(), paint);
			}
		}
	}
}
