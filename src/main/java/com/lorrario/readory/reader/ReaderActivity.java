/*
 * Hosts a locked-down WebView running the reader page and connects LocalReader, DocumentSave and a
 * bounded queue of incoming books. Books from view or send intents are queued, then passed to the
 * page as import addresses once the ready callback marks the page loaded. Books still queued
 * survive recreation through saved state. File chooser requests from the page open a document
 * picker. onActivityResult answers those requests and also passes create-document results to
 * DocumentSave. Back, pause and destroy are forwarded to the page before the objects are torn
 * down.
 */
package com.lorrario.readory.reader;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public final class ReaderActivity extends Activity {
  /**
   * Differs from DocumentSave.CREATE, so onActivityResult can tell the two pickers apart.
   */
  private static final int PICK_BOOK = 1;
  private WebView reader;
  private LocalReader pages;
  private DocumentSave exports;
  private final PendingImports<Uri> incoming = new PendingImports<>();
  /**
   * Set only by the ready callback after the adapter is injected; cleared at each page start and
   * in onDestroy.
   */
  private boolean loaded;
  /**
   * The page's pending chooser callback, answered and cleared by finishSelection.
   */
  private ValueCallback<Uri[]> selection;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(Color.rgb(64, 33, 42));
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
      // Pad the content by the system window insets when drawn edge to edge.
      root.setOnApplyWindowInsetsListener((view, insets) -> {
        view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
          insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        return insets.consumeSystemWindowInsets();
      });
    }
    reader = new WebView(this);
    root.addView(reader, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
      FrameLayout.LayoutParams.MATCH_PARENT));
    setContentView(root);
    reader.setBackgroundColor(Color.rgb(246, 234, 214));

    WebSettings settings = reader.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setSupportZoom(false);
    settings.setBuiltInZoomControls(false);
    settings.setDisplayZoomControls(false);
    // With file, content and network access off, documents reach the page only through
    // LocalReader's interception.
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setBlockNetworkLoads(true);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    CookieManager.getInstance().setAcceptCookie(false);

    exports = new DocumentSave(this);
    // Each ready page gets a fresh save channel, and then any queued books.
    pages = new LocalReader(this, () -> loaded = false, () -> {
      exports.connect(reader);
      loaded = true;
      deliverIncoming();
    });
    reader.setWebViewClient(pages);
    reader.setWebChromeClient(new WebChromeClient() {
      @Override
      public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                      FileChooserParams parameters) {
        // A chooser still pending is answered with null first, so the earlier request is not left
        // waiting.
        finishSelection(null);
        selection = callback;
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        picker.addCategory(Intent.CATEGORY_OPENABLE);
        picker.setType("*/*");
        // If any accept type mentions "readory", all files are offered; otherwise the picker is
        // limited to book MIME types.
        if (!Arrays.toString(parameters.getAcceptTypes()).contains("readory"))
          picker.putExtra(Intent.EXTRA_MIME_TYPES, ReaderFiles.BOOK_MIME_TYPES.clone());
        picker.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
          parameters.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
        try {
          startActivityForResult(picker, PICK_BOOK);
        } catch (ActivityNotFoundException error) {
          finishSelection(null);
          message("No document picker is available.");
        }
        // Returning true tells the WebView this code will invoke the callback.
        return true;
      }
    });

    // A fresh start reads the launch intent; a recreated activity restores its queue instead and
    // does not import the launch intent again.
    if (savedInstanceState == null) acceptIntent(getIntent());
    else {
      // Restore books that were still waiting to open, falling back to a single saved document.
      ArrayList<Uri> restored =
        savedInstanceState.getParcelableArrayList("incomingDocuments");
      if (restored != null) {
        // Stops at the first rejected book, such as when the queue is full.
        for (Uri book : restored) if (!queueIncoming(book)) break;
      } else {
        // This is a single URI saved under the older key.
        Uri restoredIncoming = savedInstanceState.getParcelable("incoming");
        if (restoredIncoming != null) queueIncoming(restoredIncoming);
      }
    }
    reader.loadUrl(LocalReader.PAGE);
  }

  private void finishSelection(Uri[] result) {
    // The field is cleared before the callback runs, so a nested call cannot answer twice.
    ValueCallback<Uri[]> callback = selection;
    selection = null;
    if (callback != null) callback.onReceiveValue(result);
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request == DocumentSave.CREATE) {
      // A cancel or missing data becomes null, which selected answers with cancelled.
      exports.selected(result == RESULT_OK && data != null ? data.getData() : null);
      return;
    }
    if (request != PICK_BOOK) return;
    ArrayList<Uri> documents = new ArrayList<>();
    if (result == RESULT_OK && data != null) {
      ClipData clip = data.getClipData();
      // A single pick arrives in getData; multiple picks arrive in ClipData.
      if (clip == null) addDocument(documents, data.getData());
      else for (int index = 0; index < clip.getItemCount(); index += 1)
        addDocument(documents, clip.getItemAt(index).getUri());
    }
    // With no usable document, null is passed, which the WebView treats as a cancelled selection.
    finishSelection(documents.isEmpty() ? null : documents.toArray(new Uri[0]));
  }

  private static void addDocument(ArrayList<Uri> documents, Uri uri) {
    // Keeps only content URIs and skips duplicates, so picking the same URI twice yields one
    // entry.
    if (uri != null && "content".equals(uri.getScheme()) && !documents.contains(uri))
      documents.add(uri);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Stores the newest intent so getIntent returns it.
    setIntent(intent);
    acceptIntent(intent);
  }

  private void acceptIntent(Intent intent) {
    if (intent == null) return;
    String action = intent.getAction();
    Uri incomingUri;
    if (Intent.ACTION_VIEW.equals(action)) incomingUri = intent.getData();
    else if (Intent.ACTION_SEND.equals(action)) {
      Parcelable stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
      incomingUri = stream instanceof Uri ? (Uri) stream : null;
    } else return;
    // Books are delivered now if the page is ready; otherwise they wait for the ready callback.
    if (queueIncoming(incomingUri)) deliverIncoming();
  }

  private boolean queueIncoming(Uri uri) {
    // A null or non-content URI shows a message and is not queued.
    if (uri == null || !"content".equals(uri.getScheme())) {
      message("Choose a supported book from your files.");
      return false;
    }
    if (!incoming.offer(uri)) {
      message("Too many books are waiting to open. Let the current imports finish, "
        + "then open this book again.");
      return false;
    }
    return true;
  }

  private void deliverIncoming() {
    String current = reader.getUrl();
    // Delivery needs the adapter loaded and the WebView on the reader page, with any fragment
    // ignored.
    if (!loaded || current == null || !LocalReader.PAGE.equals(current.split("#", 2)[0])) return;
    StringBuilder script = new StringBuilder();
    for (Uri book = incoming.poll(); book != null; book = incoming.poll()) {
      script.append("window.readoryOpenAndroid(")
        .append(JSONObject.quote(pages.allowImport(book))).append(");");
    }
    if (script.length() > 0) reader.evaluateJavascript(script.toString(), null);
  }

  @Override
  public void onBackPressed() {
    if (!loaded) {
      super.onBackPressed();
      return;
    }
    // Boolean(...) turns a missing handler into false; the activity finishes only when the page
    // reports it did not handle back.
    reader.evaluateJavascript("Boolean(window.readoryBackToShelf && window.readoryBackToShelf())",
      result -> {
        if ("false".equals(result) && !isFinishing()) finish();
      });
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Only books not yet delivered are saved.
    if (!incoming.isEmpty())
      outState.putParcelableArrayList("incomingDocuments", incoming.snapshot());
  }

  @Override
  protected void onPause() {
    if (reader != null) {
      // Sends a pagehide event to the loaded page before the WebView pauses.
      if (loaded) reader.evaluateJavascript("window.dispatchEvent(new Event('pagehide'))", null);
      reader.onPause();
    }
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (reader != null) reader.onResume();
  }

  @Override
  protected void onDestroy() {
    // Clearing loaded first stops delivery and back handling from using the page; then the chooser
    // is answered, unused imports are dropped and the save channel is closed.
    loaded = false;
    finishSelection(null);
    pages.clearImports();
    exports.dispose();
    ((ViewGroup) reader.getParent()).removeView(reader);
    // The WebView is detached from its parent before it is destroyed.
    reader.destroy();
    super.onDestroy();
  }

  private void message(String text) {
    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
  }
}
