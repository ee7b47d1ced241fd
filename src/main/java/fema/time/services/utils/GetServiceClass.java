/*
 * Callback that receives a service of type T once it is available.
 */
package fema.time.services.utils;

import android.app.Service;

public abstract class GetServiceClass<T extends Service>
{
    public abstract void onGottenService(T service);
}
