/*
 * Shows the register page full-window in a WebView and answers its GET requests from bundled
 * assets rather than the network. The WebViewClient keeps navigation inside the register path and
 * maps request paths to asset files. The WebChromeClient and onRequestPermissionsResult share the
 * camera field, which holds at most one page camera request while the system permission dialog is
 * open.
 */
package com.selnenix.register.pilot;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;

/** Full-window WebView for the HTTPS register page, served from bundled assets. */
public final class RegisterActivity extends Activity {

    private static final String HOME = "https://pos.example/tablet-register/index.html";
    private static final String PREFIX = "/tablet-register/";
    private WebView web; private PermissionRequest camera;
    /**
     * Accepts only https on this host, with the port left out or set explicitly to 443.
     */
    private static boolean trusted(Uri u) { return "https".equals(u.getScheme()) && "pos.example".equals(u.getHost()) && (u.getPort() == -1 || u.getPort() == 443); }
    /**
     * Adds a rule on top of trusted: the path must start with PREFIX.
     */
    private static boolean register(Uri u) { return trusted(u) && u.getPath() != null && u.getPath().startsWith(PREFIX); }

    @Override public void onCreate(Bundle b) {
        super.onCreate(b); web = new WebView(this); setContentView(web);
        // Pads the view by the system bar insets so the page sits inside them, and returns the
        // insets unconsumed.
        web.setOnApplyWindowInsetsListener((v, i) -> { v.setPadding(i.getSystemWindowInsetLeft(), i.getSystemWindowInsetTop(), i.getSystemWindowInsetRight(), i.getSystemWindowInsetBottom()); return i; }); web.requestApplyInsets();
        WebSettings s = web.getSettings(); s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setAllowFileAccess(false); s.setAllowContentAccess(false); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        web.setWebViewClient(new WebViewClient() {
            // Returning true cancels the load, so links outside the register path never navigate.
            @Override public boolean shouldOverrideUrlLoading(WebView v, String u) { return !register(Uri.parse(u)); }
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
                // For example, /tablet-register/vendor/app.js becomes p = vendor/app.js, is served
                // as application/javascript, and is read from register/vendor/app.js. An empty
                // remainder maps to index.html. Returning null for an unmatched name, an unknown
                // type or a missing asset leaves the request to the WebView.
                Uri u = r.getUrl(); if (!register(u) || !"GET".equals(r.getMethod())) return null; String p = u.getPath().substring(PREFIX.length()); if (p.isEmpty()) p = "index.html"; if (!p.matches("(vendor/)?[a-zA-Z0-9_.-]+") || p.contains("..")) return null; String t = p.endsWith(".js") ? "application/javascript" : p.endsWith(".css") ? "text/css" : p.endsWith(".html") ? "text/html" : p.endsWith(".webp") ? "image/webp" : p.endsWith(".svg") ? "image/svg+xml" : null; if (t == null) return null; try { return new WebResourceResponse(t, t.startsWith("image/") ? null : "UTF-8", getAssets().open("register/" + p)); } catch (IOException e) { return null; }
            }
        });
        // While a request waits in camera, a second one is denied. A cancelled request is cleared
        // so it is not granted later.
        web.setWebChromeClient(new WebChromeClient() { @Override public void onPermissionRequest(PermissionRequest r) { String[] x = r.getResources(); if (!trusted(r.getOrigin()) || x.length != 1 || !PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(x[0])) { r.deny(); } else if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) { r.grant(x); } else if (camera == null) { camera = r; requestPermissions(new String[]{Manifest.permission.CAMERA}, 42); } else r.deny(); } @Override public void onPermissionRequestCanceled(PermissionRequest r){ if (camera == r) camera = null; } });
        web.loadUrl(HOME);
    }
    /**
     * The held request is cleared before it is answered, and it is granted only when exactly one
     * permission result comes back as granted.
     */
    @Override public void onRequestPermissionsResult(int id, String[] n, int[] g) { super.onRequestPermissionsResult(id, n, g); if (id == 42 && camera != null) { PermissionRequest r = camera; camera = null; if (g.length == 1 && g[0] == PackageManager.PERMISSION_GRANTED) r.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}); else r.deny(); } }
}
