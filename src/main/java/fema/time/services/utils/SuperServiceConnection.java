package fema.time.services.utils;

import android.app.Service;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.ArrayList;

/**
 * <p>The connection with the service</p>
 */
abstract public class SuperServiceConnection<T extends Service>
        implements ServiceConnection
{
    /** The loaded service */
    public T service;
    /** Callbacks were to pass the work when the service finish loading */
    private ArrayList<GetServiceClass> pendingCallbacks=new ArrayList<>();

    /**
     * Pass the loaded service to the callback, or postpone the call until the service is connected.
     * @param callback The GetServiceClass to call when the service is loaded
     */
    public void getService(GetServiceClass callback)
    {
        // Before the connection, callbacks are queued. Once the service is set, they run
        // immediately.
        if(service!=null && callback!=null)
        {
            callback.onGottenService(service);
        }
        else
        {
            pendingCallbacks.add(callback);
        }
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder binder)
    {
        // The binder must be a GetServiceBinder, which means the bound service must extend
        // SuperService.
        service= (T) ((GetServiceUtils.GetServiceBinder)binder).getService();
        // Queued callbacks run in the order they were added, and each is removed before it runs,
        // so it runs only once.
        if(service!=null && pendingCallbacks!=null)
            while(!pendingCallbacks.isEmpty())
                pendingCallbacks.remove(0).onGottenService(service);
    }

    @Override
    public abstract void onServiceDisconnected(ComponentName componentName);
}
