/*
 * Routes each bindService and unbindService call made through the app's ContextImpl to
 * AppHost.current, so under Robolectric the app binds to the host's running services and gets the
 * host's answer back as the result of bindService.
 */
package com.mivorio.dev230101.app279735;

import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Hands the app's bindings to the AppHost, which connects them to its live services.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class HostContextShadow extends ShadowContextImpl {
    @Implementation
    protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
        return AppHost.current.bind(service, connection);
    }

    @Implementation
    protected void unbindService(ServiceConnection connection) {
        AppHost.current.unbind(connection);
    }
}
