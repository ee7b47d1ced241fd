package fema.time.utils;

import android.widget.BaseAdapter;

/**
 * BaseAdapter whose subclasses give only getCount and getView.
 */
public abstract class SuperAdapter extends BaseAdapter
{
    @Override
    public Object getItem(int position)
    {
        // getItem always returns null and getItemId always 0, so callers must read items from
        // their own source.
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }
}
