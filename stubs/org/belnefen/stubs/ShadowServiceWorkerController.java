package org.belnefen.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

// Stand-in for the device WebView's service worker controller, which Robolectric lacks (its
// getInstance() throws). It hands back one controller that keeps the client it is given.
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    public static class Controller extends ServiceWorkerController {
        public ServiceWorkerClient client;

        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) { this.client = client; }
    }

    private static final Controller INSTANCE = new Controller();

    @Implementation
    protected static ServiceWorkerController getInstance() { return INSTANCE; }
}
