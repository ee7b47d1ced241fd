package fema.time.services.utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A simple service that is easily connectable
 */
public abstract class SuperService extends Service
{
    /** The binder of this service */
    GetServiceUtils.GetServiceBinder binder = new GetServiceUtils.GetServiceBinder(this);

    /**
     * Every client gets the same binder, so getService always returns this instance.
     */
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

}
