/*
 * Shows one of its own child views at a time, with arrow buttons at each side that slide the
 * current child out and the next one in, wrapping around at both ends. The two buttons are added
 * first in init, so children inflated later become slides from index 2 on. currentIndex holds that
 * child index, while getCurrentIndex and setCurrentIndex use slide positions counted from 0. The
 * side padding makes room for the buttons, and their negative margins move them into it.
 */
package fema.time.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import fema.time.MetricsUtils;
import fema.time.R;

public class HorizontalSliderView extends RelativeLayout {

    /**
     * 42dp in pixels, used for both the side padding and the buttons' negative margins.
     */
    int dp42;
    ImageButton left;
    ImageButton right;
    /**
     * Child index of the shown slide, so 2 means the first slide.
     */
    int currentIndex = 2;
    /**
     * Length of each slide animation in milliseconds.
     */
    public static final int DURATION = 200;

    public HorizontalSliderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public HorizontalSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HorizontalSliderView(Context context) {
        super(context);
        init();
    }

    private void init() {
        dp42 = MetricsUtils.DpToPx(42, getContext());
        // With clipToPadding off, buttons drawn in the padding are not cut. Example: the padding
        // is dp42 + 10 and the left button's margin is -dp42, so it starts 10px from this view's
        // left edge.
        setPadding(dp42 + 10, 0, dp42 + 10, 0);
        setClipToPadding(false);

        left = new ImageButton(getContext(), null, android.R.attr.buttonBarButtonStyle);
        right = new ImageButton(getContext(), null, android.R.attr.buttonBarButtonStyle);

        left.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                left();
            }
        });
        left.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        right.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                right();
            }

        });
        right.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        super.addView(left, new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT){{
            addRule(CENTER_VERTICAL); addRule(ALIGN_PARENT_BOTTOM); addRule(ALIGN_PARENT_TOP); leftMargin = -dp42;
        }});
        super.addView(right, new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT){{
            addRule(ALIGN_PARENT_RIGHT); addRule(ALIGN_PARENT_BOTTOM); addRule(ALIGN_PARENT_TOP); addRule(CENTER_VERTICAL); rightMargin = -dp42;
        }});
        setTheme(true);
    }

    /**
     * true picks the light arrow icons, false the dark ones.
     */
    public void setTheme(boolean light) {
        left.setImageResource(light ? R.drawable.ic_action_light_left : R.drawable.ic_action_dark_left);
        right.setImageResource(light ? R.drawable.ic_action_light_right : R.drawable.ic_action_dark_right);
    }

    /**
     * Both buttons stay disabled until the outgoing slide's animation ends, so a tap during the
     * slide cannot start another move.
     */
    private void left() {
        left.setEnabled(false);
        right.setEnabled(false);
        final View prec = getChildAt(currentIndex);
        // The current slide moves right by its own width while the next one enters from the left.
        prec.startAnimation(new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.f, TranslateAnimation.RELATIVE_TO_SELF, 1.f, TranslateAnimation.RELATIVE_TO_SELF, 0.f, TranslateAnimation.RELATIVE_TO_SELF, 0.f) {{
           setDuration(DURATION);
           setAnimationListener(new Animation.AnimationListener() {

               @Override
               public void onAnimationStart(Animation animation) {}

               @Override
               public void onAnimationEnd(Animation animation) {
                   // The slide is hidden only after it has moved out, so it stays drawn for the
                   // whole animation.
                   prec.setVisibility(INVISIBLE);
                   left.setEnabled(true);
                   right.setEnabled(true);
               }

               @Override
               public void onAnimationRepeat(Animation animation) {}
           });
        }});
        // With slides at children 2, 3 and 4, going left from 2 wraps to 4.
        currentIndex = (currentIndex - 1 >= 2) ? currentIndex - 1 : getChildCount() - 1;
        final View next = getChildAt(currentIndex);
        next.setVisibility(VISIBLE);
        next.startAnimation(new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, -1.f, TranslateAnimation.RELATIVE_TO_SELF, 0.f, TranslateAnimation.RELATIVE_TO_SELF, 0.f, TranslateAnimation.RELATIVE_TO_SELF, 0.f) {{
           // Both slides take DURATION, so they move in step. Only the outgoing animation
           // carries the listener.
           setDuration(DURATION);
        }});
    }

    /**
     * This mirrors left(): the current slide leaves to the left and the next one enters from the
     * right.
     */
    private void right() {
        left.setEnabled(false);
        right.setEnabled(false);
        final View prec = getChildAt(currentIndex);
        prec.startAnimation(new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.f, TranslateAnimation.RELATIVE_TO_SELF, -1.f, TranslateAnimation.RELATIVE_TO_SELF, 0.f, TranslateAnimation.RELATIVE_TO_SELF, 0.f) {{
            setDuration(DURATION);
            setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    prec.setVisibility(INVISIBLE);
                    left.setEnabled(true);
                    right.setEnabled(true);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
        }});
        // With slides at children 2, 3 and 4, going right from 4 wraps to 2.
        currentIndex = (currentIndex + 1 < getChildCount()) ? currentIndex + 1 : 2;
        final View next = getChildAt(currentIndex);
        next.setVisibility(VISIBLE);
        next.startAnimation(new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 1.f, TranslateAnimation.RELATIVE_TO_SELF, 0.f, TranslateAnimation.RELATIVE_TO_SELF, 0.f, TranslateAnimation.RELATIVE_TO_SELF, 0.f) {{
            setDuration(DURATION);
        }});
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        compute();
    }

    // Children 0 and 1 are the arrow buttons; the slides start at index 2.
    private void compute() {
        for(int i = 2; i < getChildCount(); i++)
            getChildAt(i).setVisibility(i == currentIndex ? VISIBLE : INVISIBLE);
    }

    /**
     * Subtracts the two buttons to give the slide position.
     */
    public int getCurrentIndex() {
        return currentIndex - 2;
    }

    /**
     * Shows the slide at once, without animation. A position with no matching child leaves every
     * slide invisible.
     */
    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex + 2;
        compute();
    }
}
