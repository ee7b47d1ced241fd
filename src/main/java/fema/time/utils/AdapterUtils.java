package fema.time.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import fema.time.R;

import font.TextViewRobotoLight;

import java.util.List;

/**
 * <p>Some adapter tools</p>
 */
public class AdapterUtils
{

    /**
     * <p>Build a simple adapter with 20sp text size</p>
     * @param context The context to get the string resource
     * @param message The error message
     * @param listener The listener to call when the text is clicked
     * @return The SuperAdapter generated
     */
    public static SuperAdapter getErrorAdapter(final Context context, final String message, final View.OnClickListener listener)
    {
        // Single-row adapter. The row is built only when no view is recycled, and a recycled view
        // keeps its message.
        return new SuperAdapter()
        {

            @Override
            public int getCount()
            {
                return 1;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup)
            {
                if(view==null)
                {
                    view = LayoutInflater.from(context).inflate(
                            android.R.layout.simple_list_item_1, viewGroup, false);
                    TextView textView = ((TextView) view);
                    textView.setText(message);
                    // "sans-serif-light" exists from Jelly Bean on. Older versions load the
                    // bundled roboto-light.ttf asset instead.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        textView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                    else
                        textView.setTypeface(Typeface.createFromAsset(context.getAssets(), "roboto-light.ttf"));
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    // Puts the alert icon to the left of the message.
                    textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_alert, 0, 0, 0);

                    // The listener is set on the text view, so a click anywhere on the row reaches
                    // it.
                    if(listener!=null)
                        textView.setOnClickListener(listener);
                }
                return view;
            }
        };
    }

    /**
     * <p>Build a simple adapter with a 20sp title and a 14sp text</p>
     * @param context The context to get the string resource
     * @param title The title
     * @param text The text
     * @return The SuperAdapter generated
     */
    public static SuperAdapter getTwoLinesAdapter(final Context context, final String title, final String text)
    {
        return new SuperAdapter()
        {

            @Override
            public int getCount()
            {
                return 1;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup)
            {
                if(view==null)
                {
                    // Vertical, so the title sits above the text.
                    LinearLayout vg=new LinearLayout(context);
                    vg.setOrientation(LinearLayout.VERTICAL);

                    TextViewRobotoLight titleTV=new TextViewRobotoLight(context);
                    titleTV.setText(title);
                    titleTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    vg.addView(titleTV);

                    TextViewRobotoLight textTV=new TextViewRobotoLight(context);
                    textTV.setText(text);
                    textTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    vg.addView(textTV);

                    view=vg;
                }
                return view;
            }
        };
    }

    /**
     * <p>Build a simple adapter with 20sp text size</p>
     * @param context The context to get the string resource
     * @param message The loading message
     * @return The SuperAdapter generated
     */
    public static SuperAdapter getLoadingAdapter(final Context context, final String message)
    {
        return new SuperAdapter()
        {

            @Override
            public int getCount()
            {
                return 1;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup)
            {
                if(view==null)
                {
                    // Default horizontal orientation: spinner on the left, message beside it.
                    LinearLayout vg=new LinearLayout(context);
                    vg.addView(new ProgressBar(context));

                    // Width 0 with weight 1 makes the message fill whatever width the spinner
                    // leaves.
                    vg.addView(new TextViewRobotoLight(context)
                    {
                        {
                            setText(message);
                            setGravity(Gravity.CENTER_VERTICAL);
                            setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                        }
                    },new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1));
                    view=vg;
                }
                return view;
            }
        };
    }

    /**
     * <p>To create an adapter showing the items of a list as text</p>
     * @param context Context to instantiate views
     * @param layoutID The layout to use
     * @param source The source list
     * @return The adapter made
     */
    public static BaseAdapter getArrayAdapter(final Context context, final int layoutID, final List source)
    {
        return new BaseAdapter()
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                TextView view;
                if (convertView == null)
                {
                    // The root of layoutID must be a TextView, or this cast fails.
                    view = (TextView) LayoutInflater.from(context).inflate(layoutID, parent, false);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        view.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                    else
                        view.setTypeface(Typeface.createFromAsset(context.getAssets(), "roboto-light.ttf"));
                    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                }
                else
                    view = (TextView) convertView;
                // Text is set on every call, new or recycled, so reused rows show the right item.
                // Items are shown through toString().
                view.setText(source.get(position).toString());
                return view;
            }

            @Override
            public int getCount()
            {
                return source.size();
            }

            @Override
            public Object getItem(int position)
            {
                // getItem always returns null and getItemId always 0, so callers must read items
                // from source themselves.
                return null;
            }

            @Override
            public long getItemId(int position)
            {
                return 0;
            }
        };
    }

    /**
     * <p>To create an adapter showing the items of a list as text, each with a drag handle</p>
     * @param context Context to instantiate views
     * @param layoutID The layout to use
     * @param source The source list
     * @return The adapter made
     */
    public static BaseAdapter getDraggableArrayAdapter(final Context context, final int layoutID, final List source)
    {
        return new BaseAdapter()
        {
            @Override
            public boolean isEnabled(int position)
            {
                // Every row is disabled, so rows cannot be clicked or selected.
                return false;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                LinearLayout row;
                TextView view;
                if (convertView == null)
                {
                    // Row built with the button bar style attribute as its default style.
                    row = new LinearLayout(context,null,android.R.attr.buttonBarStyle);
                    ImageView dragHandle =new ImageView(context)
                    {
                        @Override
                        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
                        {
                            // The width is forced to equal an exact height, giving a square
                            // handle: a 48px high row gives a 48px wide handle. Any other height
                            // gives no width; the row measures the handle again at its height.
                            int width = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY ? MeasureSpec.getSize(heightMeasureSpec) : 0;
                            int widthMode = MeasureSpec.EXACTLY;
                            super.onMeasure(MeasureSpec.makeMeasureSpec(width, widthMode),
                                    heightMeasureSpec);
                        }
                    };
                    dragHandle.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    // Given the R.id.drag_handle id so the handle can be looked up by that id.
                    dragHandle.setId(R.id.drag_handle);
                    dragHandle.setImageResource(R.drawable.drag);
                    row.addView(dragHandle,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

                    view = (TextView) LayoutInflater.from(context).inflate(layoutID, parent, false);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        view.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                    else
                        view.setTypeface(Typeface.createFromAsset(context.getAssets(), "roboto-light.ttf"));
                    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    // Transparent, so the row's background shows behind the text.
                    view.setBackgroundColor(Color.TRANSPARENT);
                    // Width 0 with weight 1 lets the text take the width left beside the handle.
                    row.addView(view,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
                }
                else
                {
                    row = (LinearLayout) convertView;
                    // The text view is child 1, after the handle at 0; changing the addView order
                    // breaks recycling.
                    view = (TextView) row.getChildAt(1);
                }
                view.setText(source.get(position).toString());
                return row;
            }

            @Override
            public int getCount()
            {
                return source.size();
            }

            @Override
            public Object getItem(int position)
            {
                return null;
            }

            @Override
            public long getItemId(int position)
            {
                return 0;
            }
        };
    }
}
