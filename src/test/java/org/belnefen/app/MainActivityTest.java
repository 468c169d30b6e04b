/*
 * Robolectric tests that drive MainActivity the way its page and the system would. launch()
 * registers a WebView package and the debuggable flag before building the activity, then keeps the
 * bridge's WebView. call() reaches the object registered as BelnefenNative by reflection, and
 * get() builds requests for the WebViewClient. Results are read back from Robolectric shadows:
 * started intents, toasts, content-resolver inserts, evaluated JavaScript and back navigations,
 * plus ShadowPrintManager for print jobs.
 */
package org.belnefen.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.print.PrintAttributes;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.belnefen.stubs.ShadowPrintManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Rebuilt before every test by launch(), so no state carries over between tests.
     */
    private MainActivity activity;
    private WebView webView;

    // The device's WebView package, then the launch.
    @Before
    public void launch() {
        // Set before buildActivity, so it is already in place when the activity's creation runs.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // A debug build, so that Capacitor logs.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // setup() drives the activity through create, start and resume, so the bridge and its
        // WebView exist afterwards.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
    }

    // The page's call of window.BelnefenNative.<method>(args).
    private Object call(String method, Object... args) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("BelnefenNative");
        // Takes the first public method with that name, so overloads are not told apart and the
        // arguments must fit that one method.
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                // Needed because a public method on a non-public class cannot otherwise be invoked
                // reflectively.
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /**
     * A main-frame GET with no headers, as the WebView would hand it to shouldInterceptRequest.
     */
    private static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void launchLoadsThePageEdgeToEdgeWithTheBridge() throws Exception {
        assertEquals(MainActivity.class.getName(), activity.getPackageManager()
                .getLaunchIntentForPackage("org.belnefen.app").getComponent().getClassName());
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        WebResourceResponse page = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, get("https://localhost/"));
        assertTrue(new String(page.getData().readAllBytes()).contains("<p>Belnefen</p>"));
        assertNotNull(shadowOf(webView).getJavascriptInterface("BelnefenNative"));
        // False means the window draws behind the system bars (edge to edge).
        assertFalse(activity.getWindow().decorFitsSystemWindows());
        assertFalse(new WindowInsetsControllerCompat(activity.getWindow(), webView).isAppearanceLightStatusBars());
    }

    @Test
    public void buildAnswersTheBridgeVersion() throws Exception {
        // Passes only if the method returns a boxed Integer, since assertEquals compares the two
        // objects.
        assertEquals(8, call("build"));
    }

    @Test
    public void barIconsFollowThePageTheme() throws Exception {
        WindowInsetsControllerCompat bars = new WindowInsetsControllerCompat(activity.getWindow(), webView);
        // A false argument must turn on light appearance (dark icons) for both status and
        // navigation bars; true turns it off.
        call("setDarkBars", false);
        assertTrue(bars.isAppearanceLightStatusBars());
        assertTrue(bars.isAppearanceLightNavigationBars());
        call("setDarkBars", true);
        assertFalse(bars.isAppearanceLightStatusBars());
        assertFalse(bars.isAppearanceLightNavigationBars());
    }

    @Test
    public void printHandsTheTitledA4JobToThePrintManager() throws Exception {
        ShadowPrintManager printer = Shadow.extract(activity.getSystemService(MainActivity.PRINT_SERVICE));
        // The cast makes varargs pass one null argument instead of a null array; a null title
        // falls back to "Belnefen".
        call("print", (Object) null);
        assertEquals("Belnefen", printer.jobName);
        call("print", "  Invoice 42 ");
        assertEquals("Invoice 42", printer.jobName);
        assertEquals(PrintAttributes.MediaSize.ISO_A4, printer.attributes.getMediaSize());
        call("print", "   ");
        assertEquals("Belnefen", printer.jobName);
    }

    /**
     * Returns null when saveFile started no activity, because the shadow has no intent to hand
     * back.
     */
    private Intent save(String name, String mime, String base64) throws Exception {
        assertEquals("saved", call("saveFile", name, mime, base64));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void saveFileWritesToDownloadsAndOpensIt() throws Exception {
        ShadowContentResolver media = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        Uri file = Uri.parse("content://media/external/downloads/1");
        media.registerOutputStream(file, written);
        Intent view = save("report.pdf", "application/pdf", Base64.encodeToString("%PDF-1.4".getBytes(), Base64.DEFAULT));
        assertEquals("Download/Belnefen", media.getInsertStatements().get(0).getContentValues()
                .getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("%PDF-1.4", written.toString());
        assertEquals("Downloads/Belnefen/report.pdf", ShadowToast.getTextOfLatestToast());
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(file, view.getData());
        assertEquals("application/pdf", view.getType());
        // The viewing app needs this grant to read the content URI it is handed.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void saveFileCleansTheNameAndDefaultsTheType() throws Exception {
        // The space and the slash each become an underscore: "my report/1.pdf" gives
        // "my_report_1.pdf". Empty Base64 is zero bytes and still saves.
        save("my report/1.pdf", "text/plain", "");
        assertEquals("Downloads/Belnefen/my_report_1.pdf", ShadowToast.getTextOfLatestToast());
        // An empty stem takes the default name but keeps the extension: ".pdf" gives
        // "Belnefen.pdf".
        save(".pdf", "text/plain", "");
        assertEquals("Downloads/Belnefen/Belnefen.pdf", ShadowToast.getTextOfLatestToast());
        // A null name gives "Belnefen" with no extension, and a null type becomes
        // application/octet-stream.
        assertEquals("application/octet-stream", save(null, null, "").getType());
        assertEquals("Downloads/Belnefen/Belnefen", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveFileAnswersErrorForBadBase64() throws Exception {
        // A single Base64 character cannot decode, so nothing is saved and no viewer is opened.
        assertEquals("error", call("saveFile", "a.txt", "text/plain", "a"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void onlyHttpDownloadsOpenTheirUrl() {
        shadowOf(webView).getDownloadListener().onDownloadStart("blob:https://localhost/1", "ua", "", "text/plain", 1);
        shadowOf(webView).getDownloadListener().onDownloadStart("data:text/plain,hi", "ua", "", "text/plain", 2);
        // getNextStartedActivity consumes intents, so null here means neither the blob: nor the
        // data: URL started anything.
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(webView).getDownloadListener().onDownloadStart("https://example.org/a.pdf", "ua", "", "application/pdf", 1);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/a.pdf", view.getDataString());
    }

    private void applyInsets(int top, int bottom) {
        // Only the system bars carry insets, in device pixels, dispatched as the system would.
        ViewCompat.dispatchApplyWindowInsets(webView, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, top, 0, bottom)).build());
    }

    @Test
    @Config(qualifiers = "420dpi")
    public void insetsReachThePageInCssPx() {
        // At 420dpi the density is 2.625, so 63 px gives 24 CSS px and 42 px gives 16 CSS px.
        applyInsets(63, 42);
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(js.contains("'--safe-area-inset-top','24px'") && js.contains("'--safe-area-inset-bottom','16px'"));
        // A marker shows whether the next dispatch evaluates anything; unchanged insets on the
        // same page are not sent again.
        webView.evaluateJavascript("marker", null);
        applyInsets(63, 42);
        assertEquals("marker", shadowOf(webView).getLastEvaluatedJavascript());
        // After a new page loads, the same insets are sent again.
        webView.loadUrl("https://localhost/other");
        applyInsets(63, 42);
        assertEquals(js, shadowOf(webView).getLastEvaluatedJavascript());
        webView.evaluateJavascript("marker", null);
        // A reload at the same URL finishes (Robolectric's WebView has no progress).
        shadowOf(webView).getWebViewClient().onPageFinished(new WebView(activity) {
            public int getProgress() { return 100; }
        }, webView.getUrl());
        assertEquals(js, shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void backGoesBackInHistoryThenLeavesTheApp() {
        shadowOf(webView).setCanGoBack(true);
        // With history, back calls goBack and the activity stays open.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        // Without history, back finishes the activity instead of calling goBack.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
        shadowOf(webView).setCanGoBack(true);
        // The back handler stays active after finishing, so history is still honoured.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(2, shadowOf(webView).getGoBackInvocations());
    }
}
