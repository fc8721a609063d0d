/*
 * Robolectric tests for RegisterActivity, which hosts its register page in a WebView. Each test
 * reaches the activity's WebViewClient and WebChromeClient through the WebView's shadow and calls
 * their callbacks directly. The tests check the page load and settings, how insets become padding,
 * which URLs may load, which assets the client serves, and how a page's camera request is routed
 * through the Android permission flow.
 */
package com.selnenix.register.pilot;

import static android.Manifest.permission.CAMERA;
import static android.webkit.PermissionRequest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.view.*;
import android.webkit.*;
import java.lang.reflect.Proxy;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
    /**
     * PAGES is the path prefix the navigation and asset tests treat as inside the register.
     */
    private static final String ORIGIN = "https://pos.example", PAGES = ORIGIN + "/tablet-register/";
    private RegisterActivity activity;
    private WebView web;

    /** A page's permission request that records its answer. */
    private static final class Request extends PermissionRequest {
        /**
         * answer stays null until grant or deny runs, so null shows the request was never
         * answered.
         */
        final Uri origin; final String[] resources; String answer;
        Request(String origin, String[] resources) { this.origin = Uri.parse(origin); this.resources = resources; }
        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] r) { answer = "grant"; }
        @Override public void deny() { answer = "deny"; }
    }

    @Before public void start() {
        activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // The WebView is expected to be the first child of the activity's content view.
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private Request ask(String origin, String... resources) {
        Request r = new Request(origin, resources);
        // Hands the request to the chrome client the same way the WebView would.
        shadowOf(web).getWebChromeClient().onPermissionRequest(r);
        return r;
    }

    private Request video() { return ask(ORIGIN, RESOURCE_VIDEO_CAPTURE); }

    /** Hands the system's answer to the permission intent back as Android does. */
    private void answer(int result) {
        // -1 is RESULT_OK, and a result of 0 or -1 is PERMISSION_GRANTED or PERMISSION_DENIED. The
        // intent comes from the pending started activity, so this needs a permission request to be
        // outstanding.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, -1, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{CAMERA})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }

    private WebResourceResponse fetch(String method, String url) {
        // The proxy answers getUrl with the parsed URL and every other call with the method
        // string, which stands in for getMethod.
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, (WebResourceRequest) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse(url) : method));
    }

    @Test public void startsOnTheRegisterPageInsideTheInsets() {
        assertEquals(PAGES + "index.html", shadowOf(web).getLastLoadedUrl());
        WebSettings s = web.getSettings();
        assertTrue(s.getJavaScriptEnabled() && s.getDomStorageEnabled() && !s.getAllowFileAccess());
        // Insets.of takes left, top, right, bottom, so the padding should read "1 2 3 4".
        web.dispatchApplyWindowInsets(new WindowInsets.Builder().setSystemWindowInsets(Insets.of(1, 2, 3, 4)).build());
        assertEquals("1 2 3 4", web.getPaddingLeft() + " " + web.getPaddingTop() + " " + web.getPaddingRight() + " " + web.getPaddingBottom());
    }

    @Test public void keepsNavigationInsideTheRegisterPath() {
        WebViewClient c = shadowOf(web).getWebViewClient();
        // false lets the WebView load the URL. The explicit default port 443 still counts as the
        // same origin.
        assertFalse(c.shouldOverrideUrlLoading(web, "https://pos.example:443/tablet-register/next.html"));
        for (String u : new String[]{ORIGIN + "/admin/", "http://pos.example/tablet-register/",
                "https://other.example/tablet-register/", "https://pos.example:8443/tablet-register/"}) {
            // true keeps the WebView from loading it: wrong path, scheme, host or port.
            assertTrue(u, c.shouldOverrideUrlLoading(web, u));
        }
    }

    @Test public void servesBundledAssetsAndLeavesTheRestToTheWebView() {
        // The bare prefix is served as the same HTML as index.html.
        for (String p : new String[]{"", "index.html"}) {
            WebResourceResponse r = fetch("GET", PAGES + p);
            assertEquals("text/html UTF-8", r.getMimeType() + " " + r.getEncoding());
        }
        assertEquals("application/javascript", fetch("GET", PAGES + "app.js").getMimeType());
        // null leaves the fetch to the WebView. This covers an unknown file, an unserved
        // extension, dot segments and paths outside the prefix.
        for (String u : new String[]{PAGES + "missing.js", PAGES + "app.txt", PAGES + "vendor/../app.js", PAGES + "..app.js", ORIGIN + "/app.js"}) {
            assertNull(u, fetch("GET", u));
        }
        assertNull(fetch("POST", PAGES + "app.js"));
    }

    @Test public void passesThePageVideoRequestThroughTheCameraPermission() {
        Request first = video();
        var asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(42, asked.requestCode);
        assertEquals(CAMERA, asked.requestedPermissions[0]);
        // A second request that arrives while one is pending is denied at once.
        assertEquals("deny", video().answer);
        answer(0);
        assertEquals("grant", first.answer);
        Request refused = video();
        answer(-1);
        assertEquals("deny", refused.answer);
        Request cancelled = video();
        // After a cancel, a later grant must not reach the withdrawn request.
        shadowOf(web).getWebChromeClient().onPermissionRequestCanceled(cancelled);
        answer(0);
        assertNull(cancelled.answer);
        // Once CAMERA is already held, requests are settled without asking. Only a video-only
        // request from ORIGIN is granted, and no permission activity starts.
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        for (Request r : new Request[]{ask(ORIGIN, RESOURCE_AUDIO_CAPTURE), ask(ORIGIN, RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE),
                ask("https://other.example", RESOURCE_VIDEO_CAPTURE)}) {
            assertEquals("deny", r.answer);
        }
        assertEquals("grant", video().answer);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
