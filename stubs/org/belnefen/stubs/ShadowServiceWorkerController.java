/*
 * The settings getter gives null and the client setter ignores its argument, unlike the platform
 * controller, which returns real settings and uses the client.
 */
package org.belnefen.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

// Stand-in for the device WebView's service worker controller, which Robolectric lacks (its
// getInstance() throws). It hands back one controller.
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    public static class Controller extends ServiceWorkerController {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
    }

    private static final Controller INSTANCE = new Controller();

    @Implementation
    protected static ServiceWorkerController getInstance() { return INSTANCE; }
}
