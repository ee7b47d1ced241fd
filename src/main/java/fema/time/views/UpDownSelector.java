/*
 * A vertical selector that draws a dot between an upper and a lower label. A drag that starts in
 * the middle band moves the dot. Entering the top or bottom zone enlarges the dot, snaps it onto
 * that label and enlarges the label's text. Releasing with ACTION_UP there reports the choice
 * through OnItemSelected, and the dot glides back to the centre. While idle, a hint dot rises from
 * the centre every few seconds. Every motion is an Animazione that posts its own frames on this
 * view and redraws only a dirty rectangle through the shared app rect.
 */
package fema.time.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import fema.time.MetricsUtils;

public class UpDownSelector extends View implements View.OnTouchListener {

	/**
	 * circleRadius is the dot's resting size, circleRadiusBig its size in a label zone and the
	 * margin of each dirty rect, circleRadiusToUse the size drawn now, and circleRadiusHint the
	 * smallest hint size.
	 */
	int circleRadius, circleRadiusBig, circleRadiusToUse, circleRadiusHint;
	Paint circlePaint;
	Paint circlePaintHint;
	Paint textPaint;

	/**
	 * The end size of the running text animation, so a repeated call with the same target does not
	 * restart it.
	 */
	float targetUpTextSize;
	float targetDownTextSize;

	float textSizeUp;
	float textSizeDown;

	float textSizeMax, textSizeMin;

	/**
	 * Positions as fractions of the view size
	 */
	float x = 0.5f, y = 0.5f, y2 = 0.5f;
	/**
	 * True while the hint animation runs; its end listener clears it and initHint sets it again.
	 */
	boolean showHint = true;
	/**
	 * Above this height the labels move inward so the active area stays this tall (see
	 * getTextPadding).
	 */
	int maxHeight;

	public UpDownSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public UpDownSelector(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public UpDownSelector(Context context) {
		super(context);
		init();
	}

	public void setUpperText(String up) {
		textUp = up;
		invalidate();
	}

	public void setLowerText(String low) {
		textDown = low;
		invalidate();
	}

	int pallinoSizeTarget;

	/**
	 * Skips when the dot already has the target size or an animation toward it runs; otherwise it
	 * cancels the old one and starts from the current radius. From 48dp to 56dp: t=0 gives 48dp,
	 * t=1 gives 56dp, and the overshoot passes 56dp before settling.
	 */
	private void changePallinoSize(final int target) {
		if (target == circleRadiusToUse
				|| (pallinoSizeTarget == target && dimensionePallino != null))
			return;
		if (dimensionePallino != null)
			dimensionePallino.cancel();
		final int startDim = circleRadiusToUse;
		dimensionePallino = new Animazione() {
			{
				setDuration(350);
				setInterpolator(new OvershootInterpolator(2));
				setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						dimensionePallino = null;
					}
				});
			}

			@Override
			protected void applyTransformation(float interpolatedTime) {
				circleRadiusToUse = (int) ((startDim - target)
						* (1 - interpolatedTime) + target);
				// Only the size changes here, so the current position serves as both old and new
				// corner of the dirty rect.
				invalidateCircle(x, y);
			}
		};
		pallinoSizeTarget = target;
		dimensionePallino.start();

	}

	Animazione dimensionePallino;

	private void init() {
		setWillNotDraw(false);
		circlePaint = new Paint();
		circlePaint.setColor(0xFF3EB6E3);
		circlePaint.setAntiAlias(true);
		// Half transparent at rest; onTouch raises it to 255 while the dot is dragged.
		circlePaint.setAlpha(127);

		textPaint = new Paint();
		textPaint.setColor(0xFF323232);
		textPaint.setAntiAlias(true);
		textPaint.setTypeface(Typeface.create("sans-serif-condensed",
				Typeface.NORMAL));
		// From Jelly Bean on the system condensed family is used; older versions load the font
		// file from assets instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			textPaint.setTypeface(Typeface.create("sans-serif-condensed",
					Typeface.NORMAL));
		else
			textPaint.setTypeface(Typeface.createFromAsset(getContext()
					.getAssets(), "roboto-condensed.ttf"));
		textPaint.setTextAlign(Paint.Align.CENTER);

		circlePaintHint = new Paint();
		circlePaintHint.setColor(0xFF3EB6E3);
		circlePaintHint.setAntiAlias(true);

		// The drawn size starts at the resting size.
		circleRadiusToUse = circleRadius = MetricsUtils.DpToPx(48,
				getContext());
		circleRadiusBig = MetricsUtils.DpToPx(56, getContext());
		circleRadiusHint = MetricsUtils.DpToPx(34, getContext());

		maxHeight = MetricsUtils.DpToPx(600, getContext());
		textSizeDown = textSizeUp = textSizeMin = MetricsUtils.SpToPx(24,
				getContext());
		textSizeMax = MetricsUtils.SpToPx(32, getContext());
		setOnTouchListener(this);
		// Starts the first hint at creation, which also schedules the next one.
		initHint();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// x and y are fractions, scaled by the size stored in onSizeChanged.
		float xP = x * w, yP = y * h;
		canvas.drawCircle(xP, yP, circleRadiusToUse, circlePaint);

		if (showHint) {
			// Fades in, then out: y2 0.5 gives 0, 0.55 gives about 160, 0.6 gives 160, 0.9 gives
			// 40 and 1 gives 0.
			circlePaintHint.setAlpha(y2 > .55 ? (int) (400 * (1 - y2))
					: (int) ((y2 - .5) * 20 * 160));
			if (y2 != 1) {
				int width = circleRadiusHint;
				// Shrinks the hint from circleRadius at y2 0.5 to circleRadiusHint at y2 0.7.
				if (y2 <= 0.8)
					width = (int) ((1 - (y2 - .5) * 5)
							* (circleRadius - circleRadiusHint) + circleRadiusHint);
				// Drawn at h*(1-y2), so as y2 grows from 0.5 to 1 the hint climbs from the centre
				// to the top edge.
				canvas.drawCircle(w * 0.5f, h * (1 - y2), width, circlePaintHint);
			}
		}
		int yAdj = 0;
		float textPadding = getTextPadding();
		textPaint.setTextSize(textSizeUp);
		// ascent is negative, so minus half of descent+ascent moves the baseline down to centre
		// the glyphs on the padding line: ascent -20 and descent 5 give 7.
		yAdj = (int) -((textPaint.descent() + textPaint.ascent()) / 2);
		canvas.drawText(textUp.toUpperCase(), w / 2, yAdj + textPadding,
				textPaint);
		textPaint.setTextSize(textSizeDown);
		yAdj = -(int) ((textPaint.descent() + textPaint.ascent()) / 2);
		canvas.drawText(textDown.toUpperCase(), w / 2, h - textPadding + yAdj,
				textPaint);

	}

	OnItemSelected onItemSelected;
	/**
	 * Empty defaults let onDraw call toUpperCase before any setter runs.
	 */
	String textUp = "", textDown = "";

	public void setOnItemSelected(OnItemSelected onItemSelected) {
		this.onItemSelected = onItemSelected;
	}

	/**
	 * Called from onTouch on ACTION_UP after a drag that ended in the upper or lower zone; one of
	 * the two at most per release.
	 */
	public static interface OnItemSelected {
		public void onUpperConfirmed();

		public void onLowerConfirmed();
	}

	/**
	 * Set by enlargeUp or enlargeDown while the dot sits in a label zone, cleared by normalize and
	 * on release.
	 */
	boolean upSel = false, downSel = false;

	/**
	 * True only for a touch that began in the middle band; moves of any other touch are ignored.
	 */
	boolean circleDragged = false;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		float x = event.getX(), y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Middle band test: with h 1000, padding 150 and big radius 150, a touch counts when
			// |y - 500| < 200, that is y between 300 and 700.
			circleDragged = Math.abs(y - h / 2) < h / 2
					- getTextPadding() - circleRadiusBig;
			if (circleDragged) {
				circlePaint.setAlpha(255);
				// Removes only the queued rerun; a hint already running plays to its end.
				cancelHint();
				animateDot(x / w, y / h);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			initHint();
			if (circleDragged) {
				// Riporta il cerchietto in centro
				circleDragged = false;
				// The dot is first put under the finger so the glide back to the centre starts
				// from where the finger lifted; invalidateCircle with the old spot clears the
				// previous drawing.
				float oldX = this.x, oldY = this.y;
				this.x = x / w;
				this.y = y / h;
				animateDot(.5f, .5f);
				invalidateCircle(oldX, oldY);
				// ACTION_CANCEL returns the dot without a callback; ACTION_UP confirms the upper
				// label before the lower.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (upSel) {
						if (onItemSelected != null)
							onItemSelected.onUpperConfirmed();
					} else if (downSel) {
						if (onItemSelected != null)
							onItemSelected.onLowerConfirmed();
					}
				}
				// The selection ends with the drag, so a later tap confirms nothing.
				upSel = downSel = false;

			}
			circlePaint.setAlpha(127);
			break;
		case MotionEvent.ACTION_MOVE:
			if (!circleDragged)
				break;
			float textPadding = getTextPadding();
			// Top zone: with padding 150 and big radius 150, any y below 300 snaps the dot to x
			// 0.5, y padding/h; the check avoids retargeting a dot already there.
			if (y < textPadding + circleRadiusBig) {
				changePallinoSize(circleRadiusBig);
				enlargeUp();
				if (this.y != textPadding / h)
					animateDot(.5f, textPadding / h);
				break;
			} else if (y > h - textPadding - circleRadiusBig) {
				changePallinoSize(circleRadiusBig);
				enlargeDown();
				if (this.y != (h - textPadding) / h)
					animateDot(.5f, (h - textPadding) / h);
				break;
			} else
				changePallinoSize(circleRadius);
			// The dot glides when a move is already running, when a zone was just left, or when
			// the finger is more than circleRadius away on either axis; otherwise it follows the
			// finger directly.
			if (pallinoCheSiMuove != null || upSel || downSel ||
					(Math.abs(this.x * w - x) > circleRadius ||
					Math.abs(this.y * h - y) > circleRadius)
					) {
				animateDot(x / w, y / h);
			} else {
				float oldX = this.x, oldY = this.y;
				this.x = x / w;
				this.y = y / h;
				invalidateCircle(oldX, oldY);
			}
			// Reached only in the middle band, so each such move clears the selection and shrinks
			// both labels.
			normalize();
			break;
		}
		// Consuming every event keeps the MOVE and UP events of the gesture coming to this view.
		return true;
	}

	Animazione hint;

	/**
	 * Restarts the hint from the centre: cancels the running one's frames, plays a 1500 ms
	 * accelerating climb, and queues another run 3000 ms later.
	 */
	private void initHint() {
		y2 = 0.5f;
		if (hint != null)
			hint.cancel();
		showHint = true;
		hint = new Animazione() {
			{
				setDuration(1500);
				setInterpolator(new AccelerateInterpolator(3));
				setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						showHint = false;
					}
				});
			}

			@Override
			protected void applyTransformation(float interpolatedTime) {
				float oldY = y2;
				y2 = .5f + interpolatedTime * 0.5f;
				invalidateHint(oldY);
			}
		};
		// Only the newest rerun stays queued, so taps do not add hint chains.
		cancelHint();
		postDelayed(postAnimate, 3000);
		start(hint);
	}

	private void cancelHint() {
		removeCallbacks(postAnimate);

	}

	/**
	 * One fixed instance, so removeCallbacks in cancelHint can find the queued rerun.
	 */
	final Runnable postAnimate = new Runnable() {

		@Override
		public void run() {
			initHint();
		}
	};

	/**
	 * Anima lo spostamento del cerchio
	 */
	private void animateDot(float x, float y) {
		// A running move is retargeted instead of replaced; setToX and setToY take the dot's
		// current spot as the new start, and the run keeps its start time and 350 ms length.
		if (pallinoCheSiMuove != null) {
			pallinoCheSiMuove.setToX(x);
			pallinoCheSiMuove.setToY(y);
		} else {
			pallinoCheSiMuove = new DotMovingAnimation(this.x, x, this.y, y);
			start(pallinoCheSiMuove);
		}
	}

	/**
	 * Null when no move runs; the end listener clears it.
	 */
	DotMovingAnimation pallinoCheSiMuove;

	private class DotMovingAnimation extends Animazione {
		private float startX, toX, startY, toY;

		public DotMovingAnimation(float startX, float toX, float startY,
				float toY) {
			super();
			this.startX = startX;
			this.toX = toX;
			this.startY = startY;
			this.toY = toY;
			setDuration(350);
			setInterpolator(new OvershootInterpolator(2));
			setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					pallinoCheSiMuove = null;
				}
			});
		}

		@Override
		protected void applyTransformation(float interpolatedTime) {
			float oldX = UpDownSelector.this.x, oldY = UpDownSelector.this.y;
			// Linear blend from start to target: start 0.2, target 0.5 and t 0.5 give 0.35;
			// overshoot values above 1 carry the dot briefly past the target.
			UpDownSelector.this.x = (startX - toX) * (1 - interpolatedTime)
					+ toX;
			UpDownSelector.this.y = (startY - toY) * (1 - interpolatedTime)
					+ toY;
			invalidateCircle(oldX, oldY);
		}

		/**
		 * An equal target leaves the start alone, so repeated calls with the same point do not
		 * move the start.
		 */
		public void setToX(float toX) {
			if (toX != this.toX) {
				startX = UpDownSelector.this.x;
				this.toX = toX;
			}

		}

		public void setToY(float toY) {
			if (this.toY != toY) {
				startY = UpDownSelector.this.y;
				this.toY = toY;
			}
		}

	};

	/**
	 * Same rules as changePallinoSize, applied to the upper label's text size.
	 */
	private void changeUpTextSize(final float target) {
		if (target == textSizeUp
				|| (targetUpTextSize == target && testoSu != null))
			return;
		if (testoSu != null)
			testoSu.cancel();
		final float startDim = textSizeUp;
		testoSu = new Animazione() {
			{
				setDuration(350);
				setInterpolator(new OvershootInterpolator(2));
				setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						testoSu = null;
					}
				});
			}

			@Override
			protected void applyTransformation(float interpolatedTime) {
				textSizeUp = (startDim - target) * (1 - interpolatedTime)
						+ target;
				invalidateText(true);
			}
		};
		testoSu.start();
		targetUpTextSize = target;
	}

	Animazione testoSu;
	Animazione testoGiu;

	/**
	 * Same rules as changePallinoSize, applied to the lower label's text size.
	 */
	private void changeDownTextSize(final float target) {
		if (target == textSizeDown
				|| (targetDownTextSize == target && testoGiu != null))
			return;
		if (testoGiu != null)
			testoGiu.cancel();
		final float startDim = textSizeDown;
		testoGiu = new Animazione() {
			{
				setDuration(350);
				setInterpolator(new OvershootInterpolator(2));
				setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						testoGiu = null;
					}
				});
			}

			@Override
			protected void applyTransformation(float interpolatedTime) {
				textSizeDown = (startDim - target) * (1 - interpolatedTime)
						+ target;
				invalidateText(false);
			}
		};
		testoGiu.start();
		targetDownTextSize = target;
	}

	/**
	 * Upper label grows to 32sp and lower shrinks to 24sp; enlargeDown mirrors this.
	 */
	private void enlargeUp() {
		upSel = true;
		downSel = false;
		changeUpTextSize(textSizeMax);
		changeDownTextSize(textSizeMin);
	}

	private void enlargeDown() {
		upSel = false;
		downSel = true;
		changeUpTextSize(textSizeMin);
		changeDownTextSize(textSizeMax);
	}

	private void normalize() {
		upSel = false;
		downSel = false;
		changeUpTextSize(textSizeMin);
		changeDownTextSize(textSizeMin);
	}

	/**
	 * Cached until onSizeChanged resets it. With h 1800, maxHeight 1600 and big radius 150,
	 * padding is 100+150 = 250; at or below maxHeight it is just the big radius.
	 */
	private float getTextPadding() {
		if (paddingCache != -1)
			return paddingCache;
		if (h > maxHeight) {
			paddingCache = (int) ((h - maxHeight) / 2 + circleRadiusBig);
			return paddingCache;
		}
		paddingCache = circleRadiusBig;
		return paddingCache;
	}

	private void start(Animazione anim) {
		anim.start();
	}

	/**
	 * A small frame-driven animation: start runs the first frame at once, and each frame posts the
	 * next after 1000/60 = 16 ms on this view. cancel only removes the pending frame, so the end
	 * listener is not called; each subclass here sets a listener, which the last frame needs.
	 */
	public abstract class Animazione {

		private Runnable nextFrame = new Runnable() {

			@Override
			public void run() {
				compute();
			}
		};

		long duration;
		Interpolator interpolator;
		Animation.AnimationListener animationListener;
		long startTime;

		protected abstract void applyTransformation(float interpolatedTime);

		public void setAnimationListener(Animation.AnimationListener animationListener) {
			this.animationListener = animationListener;
		}

		public void setInterpolator(Interpolator interpolator) {
			this.interpolator = interpolator;
		}

		public void setDuration(long duration) {
			this.duration = duration;
		}

		public void start() {
			startTime = System.currentTimeMillis();
			// compute posts the next frame itself, so one frame chain runs.
			compute();
		}

		public void cancel() {
			removeCallbacks(nextFrame);
		}

		private void compute() {
			float progress = (System.currentTimeMillis() - startTime + 0.0f)
					/ duration;
			progress = Math.min(1f, progress);
			if (progress <= 1f) {
				applyTransformation(interpolator != null ? interpolator
						.getInterpolation(progress) : progress);
				if (progress == 1f) {
					animationListener.onAnimationEnd(null);
				}

				else
					postDelayed(nextFrame, 1000 / 60);
			}
		}
	}

	/**
	 * -1 marks the padding as not yet computed.
	 */
	float paddingCache = -1;
	private int h;
	private int w;

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		this.w = w;
		this.h = h;
		// Padding depends on h, so the cache is dropped on every resize.
		paddingCache = -1;
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * Reused for every dirty rect, so frames allocate no new Rect.
	 */
	Rect app = new Rect();

	public void invalidateCircle(float oldX, float oldY) {
		// Covers the old and new dot plus the big radius and 2 px: x 0.4 to 0.5 with w 1000 and
		// radius 150 gives left 248 and right 652.
		app.left = (int) (Math.min(x, oldX) * w - circleRadiusBig) - 2;
		app.right = (int) (Math.max(x, oldX) * w + circleRadiusBig) + 2;
		app.top = (int) (Math.min(y, oldY) * h - circleRadiusBig) - 2;
		app.bottom = (int) (Math.max(y, oldY) * h + circleRadiusBig) + 2;
		super.invalidate(app);
	}

	public void invalidateHint(float oldY) {
		// circleRadius bounds the hint, since its largest width, at y2 0.5, is circleRadius.
		app.left = (int) (w * 0.5f - circleRadius) - 2;
		app.right = (int) (w * 0.5f + circleRadius) + 2;
		app.top = (int) (Math.min(1 - y2, 1 - oldY) * h - circleRadius) - 2;
		app.bottom = (int) (Math.max(1 - y2, 1 - oldY) * h + circleRadius) + 2;
		super.invalidate(app);
	}

	private void invalidateText(boolean up) {
		app.left = 0;
		app.right = w;
		float padd = getTextPadding();
		// A full-width band centred on the label's line, reaching textSizeUp above and below it.
		app.top = (int) (up ? padd - textSizeUp : h - padd - textSizeUp);
		app.bottom = (int) (up ? padd + textSizeUp : h - padd + textSizeUp);
		super.invalidate(app);
	}

}
