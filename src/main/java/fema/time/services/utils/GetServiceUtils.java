package fema.time.services.utils;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.os.Binder;

/**
 * <p>A class to manage services</p>
 */
public class GetServiceUtils
{
    /**
     * Check if a service is working.
     * @param context The context to use to check if the service is working.
     * @param serviceClass The service to check.
     * @return If service is working.
     */
    public static boolean getServiceWorking(Context context, Class<?> serviceClass)
    {
        // Looks for a running service whose component class name equals serviceClass's name.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE so the running-services list is not cut short before the match.
        for (ActivityManager.RunningServiceInfo runningService : manager.getRunningServices(Integer.MAX_VALUE))
            if (serviceClass.getName().equals(runningService.service.getClassName()))
                return true;
        return false;
    }

    /**
     * A binder usefull to get the way to talk with a service.
     */
    public static class GetServiceBinder extends Binder
    {
        /** The connected service */
        Service service;
        /**
         * Creates the binder.
         * @param service The service of which this is the binder.
         */
        GetServiceBinder(Service service)
        {
            // Holds the service instance, so a client in the same process can call it directly.
            this.service=service;
        }

        /**
         * Gets the service for which this is the binder.
         * @return The service for which this is the binder.
         */
        public Service getService()
        {
            return service;
        }
    }
}
