/*
 * Shows a row of icon-and-title items from an Adapt, either inside a horizontal scroll view or,
 * after setSplitWidth(true), stretched across this view's width. The container holds a plain
 * spacer first, then each item followed by a Divider, so item i sits at child 2i+1 and its
 * trailing divider at 2i+2. setAdap reuses children in that pattern, builds missing ones through
 * aggiungiView, and hides any left over from a longer earlier list. The adapter's isClickable
 * decides item style, listeners, focusability and whether touches are intercepted.
 */
package fema.time.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fema.time.MetricsUtils;
import fema.time.utils.BitmapFiga;

public class HorizontalListView extends FrameLayout {

    /**
     * Items run from 0 to getCount() - 1. isClickable is read again on every touch interception,
     * not only inside setAdap.
     */
    public interface Adapt {
        String getTitle(int i);
        int getIcon(int i);
        void onClick(int i);
        int getCount();
        boolean isClickable();
    }

    /**
     * When true, items share the width equally and dividers are a fixed 4dp. When false, items
     * wrap their content and the spacer and dividers split the leftover width.
     */
    boolean splitWidth;

    Adapt adapter;
    LinearLayout container;
    HorizontalScrollView scroll;
    /**
     * One instance is shared by the spacer and every divider added after it. Replacing it in
     * setSplitWidth only reaches children added later, so items already built keep their old
     * spacing.
     */
    private LinearLayout.LayoutParams dividerLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);

    /**
     * dp4 serves as the inset at each end of the vertical line and as the narrowest width this
     * view accepts.
     */
    private static class Divider extends View {

        boolean show = false;
        Paint paint = new Paint();
        float dp4;

        public Divider(Context context) {
            super(context);
            paint.setColor(0xffcdcdcd);
            dp4 = MetricsUtils.preciseDpToPx(4, context);
        }

        public void setShow(boolean show) {
            this.show = show;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if(show) {
                final float w = getWidth() / 2f;
                canvas.drawLine(w, dp4, w, getHeight() - dp4, paint);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // A narrower offer, such as zero width from weighted params, is replaced by an exact
            // dp4/4. For example, dp4 = 8 gives a width of 2.
            if(dp4 <= MeasureSpec.getSize(widthMeasureSpec))
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            else
                super.onMeasure(MeasureSpec.makeMeasureSpec((int) (dp4 / 4f), MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    public HorizontalListView(Context context) {
        super(context);
        init();
    }

    public HorizontalListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        scroll = new HorizontalScrollView(getContext());
        // Fill-viewport stretches the container to at least the scroll view's width, which leaves
        // spare width for the weighted spacer and dividers when the items are narrower.
        scroll.setFillViewport(true);
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        container = new LinearLayout(getContext()){
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                // Never intercepts once a non-clickable adapter is set; otherwise keeps
                // LinearLayout's usual behaviour.
                return (adapter == null || adapter.isClickable()) && super.onInterceptTouchEvent(ev);
            }
        };

        scroll.addView(container);
    }

    /**
     * The first call adds the leading spacer. Each later call turns on the line of the previous
     * trailing divider, since that divider now sits between two items, and the new trailing
     * divider starts with no line.
     */
    private void aggiungiView(View v) {
        if(container.getChildCount() == 0)
            container.addView(new View(getContext()), dividerLayoutParams);
        else
            ((Divider)container.getChildAt(container.getChildCount() - 1)).setShow(true);
        container.addView(v,
                splitWidth ? new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f) :
                             new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        container.addView(new Divider(getContext()), dividerLayoutParams);
    }

    /**
     * true takes the container out of the scroll view and puts it straight into this view at full
     * width, so the items no longer scroll.
     */
    void setSplitWidth(boolean splitWidth) {
        this.splitWidth = splitWidth;
        if(splitWidth) {
            dividerLayoutParams = new LinearLayout.LayoutParams(MetricsUtils.DpToPx(4, getContext()), LinearLayout.LayoutParams.MATCH_PARENT);
            container.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            scroll.removeView(container);
            removeView(scroll);
            removeView(container);
            addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        } else {
            // The container goes back into the scroll view, and the scroll view back into this view.
            dividerLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
            container.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            removeView(container);
            scroll.removeView(container);
            scroll.addView(container);
            removeView(scroll);
            addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * adapter must not be null, because isClickable is called on it at once. Example: with three
     * items shown before and one now, the loop ends with viewIndex 2, children 3 to 6 are hidden,
     * and the divider at 2 loses its line.
     */
    public void setAdap(final Adapt adapter) {
        this.adapter = adapter;
        scroll.setFocusable(adapter.isClickable());
        scroll.setFocusableInTouchMode(adapter.isClickable());
        scroll.setClickable(adapter.isClickable());

        container.setFocusable(adapter.isClickable());
        container.setFocusableInTouchMode(adapter.isClickable());
        container.setClickable(adapter.isClickable());
        int viewIndex = 0;

        for(int i = 0; i < adapter.getCount(); i++) {
            // viewIndex is 2(i+1): the item sits at viewIndex - 1, and the divider or spacer
            // before it sits at viewIndex - 2.
            viewIndex += 2;

            final int index = i;
            LinearLayout parent;
            TextView title;
            ImageView im;

            // Views built by an earlier call are reused and shown again. When i is 0, the child
            // before the item is the plain spacer, hence the instanceof check.
            if(container.getChildCount() >= viewIndex) {
                parent = (LinearLayout) container.getChildAt(viewIndex - 1);
                final View divider = container.getChildAt(viewIndex - 2);
                divider.setVisibility(VISIBLE);
                if(divider instanceof Divider)
                    ((Divider)divider).setShow(true);
                parent.setVisibility(VISIBLE);
                im = (ImageView) parent.getChildAt(0);
                title = (TextView) parent.getChildAt(1);
            } else {
                // The style is fixed at creation, so a reused item keeps the style chosen by the
                // adapter that first built it.
                if(adapter.isClickable())
                    parent = new LinearLayout(getContext(), null, android.R.attr.buttonBarButtonStyle);
                else
                    parent = new LinearLayout(getContext());
                parent.setOrientation(LinearLayout.VERTICAL);
                parent.setGravity(Gravity.CENTER_HORIZONTAL);

                title = new TextViewAlwaysMarquee(getContext());
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    title.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
                else
                    title.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "roboto-condensed.ttf"));
                title.setAllCaps(true);
                title.setGravity(Gravity.CENTER_HORIZONTAL);

                im = new ImageView(getContext());
                im.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                im.setAdjustViewBounds(true);
                // The padding is 16dp when the smaller of MetricsUtils.Measuredheight_dp and
                // Measuredwidth_dp is at least 600, else 8dp.
                final int dp16 = MetricsUtils.DpToPx(Math.min(MetricsUtils.Measuredheight_dp, MetricsUtils.Measuredwidth_dp) >= 600 ? 16 : 8, getContext());
                im.setPadding(dp16, dp16, dp16, dp16);
                // With zero height and weight 1, the icon takes the height left after the title.
                parent.addView(im, new LinearLayout.LayoutParams(splitWidth ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT, 0, 1f));
                parent.addView(title, new LinearLayout.LayoutParams(splitWidth ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

                aggiungiView(parent);
            }
            im.setImageBitmap(BitmapFiga.loadBitmap(getContext(), adapter.getIcon(index)));
            title.setText(adapter.getTitle(index));
            if(adapter.isClickable()) {
                parent.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        adapter.onClick(index);
                    }
                });
            } else {
                // A reused item drops the listener an earlier clickable adapter gave it.
                parent.setOnClickListener(null);
                parent.setClickable(false);
            }
        }

        // The divider at viewIndex stays visible as the gap after the last item; every stale item
        // and divider after it is hidden.
        for(int i = viewIndex + 1; i < container.getChildCount(); i++)
            container.getChildAt(i).setVisibility(GONE);

        // The child at viewIndex is the divider after the last shown item. It keeps its space but
        // draws no line. With no items, viewIndex is 0, the plain spacer.
        if(viewIndex > 0 && container.getChildCount() > 3)
            ((Divider)container.getChildAt(viewIndex)).setShow(false);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Before Jelly Bean, this asks the parent chain not to intercept the current touch
        // sequence.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            requestDisallowInterceptTouchEvent(true);
        return (adapter == null || adapter.isClickable()) && super.onInterceptTouchEvent(ev);
    }
}
