package org.belnefen.app;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class MainActivity extends BridgeActivity {

    // Safe-area insets in CSS px, pushed to the page by insetsToPage().
    private volatile int topCss = 0, bottomCss = 0;
    private String lastInsets = "";

    // Native bridge exposed to the page as window.BelnefenNative: version marker,
    // file saving, system bar appearance and printing.
    private class NativeBridge {
        // Version marker of the native bridge.
        @JavascriptInterface
        public int build() { return 8; }

        // Status and navigation bar icons follow the page's dark/light theme.
        @JavascriptInterface
        public void setDarkBars(boolean dark) {
            // Called from the WebView's JavaScript thread; window and view changes must run on the
            // UI thread.
            runOnUiThread(() -> {
                WebView wv = bridge.getWebView();
                if (wv == null) return;
                WindowInsetsControllerCompat c = new WindowInsetsControllerCompat(getWindow(), wv);
                // A light bar appearance means dark icons, so a dark page theme asks for light
                // icons.
                c.setAppearanceLightStatusBars(!dark);
                c.setAppearanceLightNavigationBars(!dark);
            });
        }

        @JavascriptInterface
        public void print(String title) {
            runOnUiThread(() -> {
                WebView wv = bridge.getWebView();
                PrintManager pm = (PrintManager) getSystemService(PRINT_SERVICE);
                if (wv == null || pm == null) return;
                // A null or blank title falls back to "Belnefen"; other titles are trimmed.
                String jobTitle = (title != null && !title.trim().isEmpty()) ? title.trim() : "Belnefen";
                PrintDocumentAdapter adapter = wv.createPrintDocumentAdapter(jobTitle);
                PrintAttributes attrs = new PrintAttributes.Builder()
                        .setMediaSize(PrintAttributes.MediaSize.ISO_A4).build();
                pm.print(jobTitle, adapter, attrs);
            });
        }

        // saveFile(name, mime, base64) -> "saved" or "error". Writes into
        // Downloads/Belnefen (via MediaStore on API 29+, otherwise into the app's
        // external downloads directory), shows a toast and tries to open the
        // file with a view intent; a missing handler is ignored.
        @JavascriptInterface
        public String saveFile(String name, String mime, String base64) {
            try {
                // Every character outside letters, digits, '.', '_' and '-' becomes '_', so no '/'
                // reaches the path; "my report/1.pdf" becomes "my_report_1.pdf".
                String fname = (name == null ? "" : name).replaceAll("[^A-Za-z0-9._-]", "_");
                // An empty name or one starting with a dot gets the prefix, so "" becomes "Belnefen"
                // and ".pdf" becomes "Belnefen.pdf".
                if (fname.isEmpty() || fname.startsWith(".")) fname = "Belnefen" + fname;
                String mt = (mime == null || mime.isEmpty()) ? "application/octet-stream" : mime;
                // Malformed Base64 throws, and the outer catch turns that into "error" before
                // anything is written.
                byte[] data = Base64.decode(base64, Base64.DEFAULT);
                Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues cv = new ContentValues();
                    cv.put(MediaStore.MediaColumns.DISPLAY_NAME, fname);
                    cv.put(MediaStore.MediaColumns.MIME_TYPE, mt);
                    cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Belnefen");
                    uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                    if (uri == null) return "error";
                    try (OutputStream os = getContentResolver().openOutputStream(uri)) {
                        os.write(data);
                    }
                } else {
                    File dir = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Belnefen");
                    if (!dir.exists() && !dir.mkdirs()) return "error";
                    File f = new File(dir, fname);
                    try (FileOutputStream os = new FileOutputStream(f)) {
                        os.write(data);
                    }
                    // The authority must match a FileProvider declared for this package whose
                    // paths cover this directory; otherwise getUriForFile throws and the call
                    // reports "error" although the file was written.
                    uri = FileProvider.getUriForFile(MainActivity.this, getPackageName() + ".fileprovider", f);
                }
                // Lambdas only capture effectively final locals, hence this copy.
                final String fn = fname;
                // JavascriptInterface methods run on a WebView background thread, so the toast and
                // the activity start are posted to the UI thread.
                runOnUiThread(() -> {
                    Toast.makeText(MainActivity.this, "Downloads/Belnefen/" + fn, Toast.LENGTH_SHORT).show();
                    try {
                        // The read grant lets the viewing app open the content URI.
                        startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, mt).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                    } catch (Exception ignored) {}
                });
                return "saved";
            } catch (Exception e) {
                return "error";
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enable WebAuthn/passkeys in the WebView when supported.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_AUTHENTICATION)) {
            WebSettingsCompat.setWebAuthenticationSupport(bridge.getWebView().getSettings(),
                    WebSettingsCompat.WEB_AUTHENTICATION_SUPPORT_FOR_APP);
        }
        // http(s) downloads are opened with a VIEW intent; other URLs are ignored.
        bridge.getWebView().setDownloadListener((url, ua, cd, mt, len) -> {
            if (url == null) return;
            // The prefix covers both http and https; blob: and data: URLs are dropped.
            if (url.startsWith("http")) {
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
                catch (Exception ignored) {}
            }
        });
        // The page looks for this exact global name; only public methods marked
        // @JavascriptInterface are visible to it.
        bridge.getWebView().addJavascriptInterface(new NativeBridge(), "BelnefenNative");

        // ---- Edge-to-edge + insets ----
        // The app draws under the status/nav bars, so the page gets the
        // safe-area insets as CSS variables.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        WebView wv = bridge.getWebView();
        // Bar and cutout insets, converted from device px to CSS px.
        ViewCompat.setOnApplyWindowInsetsListener(wv, (v, insets) -> {
            Insets sb = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            float d = getResources().getDisplayMetrics().density;
            // Device px are divided by density and rounded; a 63 px status bar at density 2.625
            // gives 24 CSS px.
            topCss = Math.round(sb.top / d);
            bottomCss = Math.round(sb.bottom / d);
            insetsToPage();
            // The insets are returned unconsumed, so they still reach other listeners and child
            // views.
            return insets;
        });
        // Also push the insets on layout changes, independent of an
        // OnApplyWindowInsets dispatch.
        wv.getViewTreeObserver().addOnGlobalLayoutListener(this::insetsToPage);
        // A loaded page, a reload too, lacks the variables until the script reruns.
        bridge.addWebViewListener(new WebViewListener() {
            @Override
            public void onPageLoaded(WebView view) { lastInsets = ""; insetsToPage(); }
        });
        // Light status bar icons by default.
        new WindowInsetsControllerCompat(getWindow(), wv).setAppearanceLightStatusBars(false);

        // Back: the WebView goes back if it has history; otherwise the callback
        // disables itself and the system handles the back navigation.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebView w = bridge.getWebView();
                if (w != null && w.canGoBack()) {
                    w.goBack();
                } else {
                    // Disabling first makes the re-dispatch skip this callback and reach the
                    // system behaviour instead of looping; then it is enabled again.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        });
    }

    // ---- Injection of the insets as CSS variables into the page ----
    //
    // Sets --safe-area-inset-top/bottom on the document element. The script
    // runs only when the inset values or the page URL changed since the last run, or a page loaded.
    private void insetsToPage() {
        WebView wv = bridge.getWebView();
        if (wv == null) return;
        String js = "(function(){"
                + "var s=document.documentElement&&document.documentElement.style;"
                + "if(!s)return '';"
                + "s.setProperty('--safe-area-inset-top','" + topCss + "px');"
                + "s.setProperty('--safe-area-inset-bottom','" + bottomCss + "px');"
                + "return location.href;"
                + "})()";
        // Rerun only when the inset values or the URL change, or a page loaded.
        String key = topCss + "/" + bottomCss + "/" + wv.getUrl();
        // The global layout listener fires often; the key skips repeat scripts, while a new URL
        // forces a rerun because the new page lacks the variables.
        if (key.equals(lastInsets)) return;
        lastInsets = key;
        wv.evaluateJavascript(js, null);
    }

}
