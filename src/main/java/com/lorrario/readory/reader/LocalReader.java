/*
 * Serves the reader page and its packaged PDF assets from the app-assets origin, answers every
 * other origin with an empty 404, and exposes chosen content URIs through one-use import
 * addresses. The constructor indexes the files under vendor/pdfjs, and request interception serves
 * only those files, the page itself and pending imports. The page lifecycle callbacks report
 * loading, then inject the packaged Android adapter and report ready. The import map is shared
 * between the UI thread, which adds entries, and WebView request threads, which consume them.
 */
package com.lorrario.readory.reader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class LocalReader extends WebViewClient {
  /**
   * This is also the target origin that DocumentSave posts its channel port to.
   */
  static final String ORIGIN = "https://appassets.androidplatform.net";
  static final String PAGE = ORIGIN + "/reader/index.html";
  private final Context context;
  private final Runnable loading;
  private final Runnable ready;
  /**
   * Maps an import address to its content URI; each entry is removed on its first fetch.
   */
  private final ConcurrentHashMap<String, Uri> documents = new ConcurrentHashMap<>();
  /**
   * Filled only during construction and read afterwards.
   */
  private final Set<String> pdfAssets = new HashSet<>();

  LocalReader(Context context, Runnable loading, Runnable ready) {
    this.context = context;
    this.loading = loading;
    this.ready = ready;
    try {
      collectAssets("vendor/pdfjs");
    } catch (IOException error) {
      // Missing assets make construction fail.
      throw new IllegalStateException("Missing packaged PDF resources", error);
    }
  }

  @Override
  public void onPageStarted(WebView view, String url, Bitmap favicon) {
    loading.run();
  }

  String allowImport(Uri uri) {
    // A random UUID gives each import its own address.
    String address = ORIGIN + "/import/" + UUID.randomUUID();
    documents.put(address, uri);
    return address;
  }

  void clearImports() {
    // Addresses the page has not fetched yet stop working.
    documents.clear();
  }

  private void collectAssets(String path) throws IOException {
    String[] children = context.getAssets().list(path);
    // A path that lists no children is recorded as a file; any other path is walked child by
    // child.
    if (children == null || children.length == 0) {
      pdfAssets.add(path);
      return;
    }
    for (String child : children) collectAssets(path + "/" + child);
  }

  private static boolean local(Uri uri) {
    // Compares the encoded authority, so "appassets.androidplatform.net:443" or one with user info
    // fails, and any query string fails too.
    return "https".equals(uri.getScheme())
      && "appassets.androidplatform.net".equals(uri.getEncodedAuthority())
      && uri.getQuery() == null;
  }

  // Navigation is limited to the reader page itself; only its fragment may change.
  @Override
  public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    String target = request.getUrl().buildUpon().fragment(null).build().toString();
    // Returning true cancels the navigation; "…/reader/index.html#shelf" loads, while every other
    // URL is refused.
    return !target.equals(PAGE);
  }

  @Override
  public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
    String scheme = request.getUrl().getScheme();
    // Null lets the WebView handle these schemes itself.
    if ("data".equals(scheme) || "blob".equals(scheme) || "about".equals(scheme)) return null;
    // Anything outside the local origin, including all remote addresses, gets an empty 404.
    if (!local(request.getUrl())) return failure(404, "Not found");
    String target = request.getUrl().buildUpon().fragment(null).build().toString();
    if (!"GET".equals(request.getMethod())) return failure(405, "Method not allowed");
    try {
      // The page is served only as the top document.
      if (PAGE.equals(target) && request.isForMainFrame())
        return new WebResourceResponse("text/html", "UTF-8",
          context.getAssets().open("reader/index.html"));
      String path = ReaderFiles.pdfAssetPath(request.getUrl().getPath());
      // Only files packaged under vendor/pdfjs are served, and only as subresources.
      if (!request.isForMainFrame() && path != null && pdfAssets.contains(path)) {
        String mime = ReaderFiles.assetMime(path);
        // A charset is set only for text types.
        return new WebResourceResponse(mime, mime.startsWith("text/") ? "UTF-8" : null, 200, "OK",
          Collections.singletonMap("X-Content-Type-Options", "nosniff"),
          context.getAssets().open(path));
      }
      if (!request.isForMainFrame() && target.startsWith(ORIGIN + "/import/")) {
        // Removing the entry makes each address one-use, so a second fetch ends in 404.
        Uri uri = documents.remove(target);
        if (uri != null) return streamDocument(uri);
      }
    } catch (RuntimeException | IOException error) {
      // An asset or document that fails to open returns 422.
      return failure(422, "Document unavailable");
    }
    return failure(404, "Not found");
  }

  @Override
  public void onPageFinished(WebView view, String url) {
    String target = Uri.parse(url).buildUpon().fragment(null).build().toString();
    // Only the reader page, ignoring its fragment, gets the adapter.
    if (!PAGE.equals(target)) return;
    // Inject the packaged Android adapter once the reader page has loaded.
    try (InputStream script = context.getAssets().open("native/android.js");
         ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
      byte[] chunk = new byte[4096];
      int count;
      while ((count = script.read(chunk)) != -1) buffer.write(chunk, 0, count);
      // The ready callback runs after the script has been evaluated; the script's result is
      // ignored.
      view.evaluateJavascript(buffer.toString("UTF-8"), result -> ready.run());
    } catch (IOException error) {
      throw new IllegalStateException("Missing packaged Android adapter", error);
    }
  }

  private WebResourceResponse streamDocument(Uri uri) throws IOException {
    ContentResolver resolver = context.getContentResolver();
    String name = null;
    try (Cursor cursor = resolver.query(uri,
      new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
      if (cursor != null && cursor.moveToFirst()) {
        int column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        if (column >= 0 && !cursor.isNull(column)) name = cursor.getString(column);
      }
    }
    // A blank display name counts as absent, so a default name is derived from the type.
    if (name != null && name.trim().isEmpty()) name = null;
    String mime = ReaderFiles.documentMime(name, resolver.getType(uri));
    if (name == null) name = ReaderFiles.defaultName(mime);
    InputStream input = resolver.openInputStream(uri);
    if (input == null) return failure(404, "Document unavailable");
    Map<String, String> headers = new HashMap<>();
    // The name is URI-encoded so any characters fit in a header value.
    headers.put("X-Readory-Name", Uri.encode(name));
    headers.put("Cache-Control", "no-store");
    headers.put("X-Content-Type-Options", "nosniff");
    // The original stream is handed directly to Android. No file-system path is exposed.
    return new WebResourceResponse(mime, null, 200, "OK", headers, input);
  }

  /**
   * Builds an empty, uncached plain-text response with the given status.
   */
  private static WebResourceResponse failure(int statusCode, String reason) {
    return new WebResourceResponse("text/plain", "UTF-8", statusCode, reason,
      Collections.singletonMap("Cache-Control", "no-store"), new ByteArrayInputStream(new byte[0]));
  }
}
