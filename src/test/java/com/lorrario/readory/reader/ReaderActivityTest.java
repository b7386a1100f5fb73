package com.lorrario.readory.reader;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReaderActivityTest {
  private static final Uri BOOK = Uri.parse("content://books/Tale%20%C3%A9.pdf");
  private ActivityController<ReaderActivity> controller;
  private ReaderActivity activity;
  private WebView web;
  private WebViewClient client;

  /** Names each book after the last segment of its URI and reports every book as a PDF. */
  public static class Books extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return "application/pdf"; }
    @Override public Cursor query(Uri uri, String[] columns, String selection, String[] arguments,
                                  String order) {
      MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
      cursor.addRow(new Object[] {uri.getLastPathSegment()});
      return cursor;
    }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection,
                                String[] arguments) { return 0; }
  }

  private void launch(Intent intent) {
    Robolectric.setupContentProvider(Books.class, "books");
    controller = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
    attach();
  }

  private void attach() {
    activity = controller.get();
    ViewGroup content = activity.findViewById(android.R.id.content);
    web = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    client = shadowOf(web).getWebViewClient();
  }

  /** The page has loaded and the adapter script has been evaluated. */
  private void ready() {
    client.onPageFinished(web, LocalReader.PAGE + "#shelf");
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
  }

  private static WebResourceRequest request(String url, boolean mainFrame, String method) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return method; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }

  private WebResourceResponse fetch(String url) {
    return client.shouldInterceptRequest(web, request(url, false, "GET"));
  }

  private int status(String url) {
    return fetch(url).getStatusCode();
  }

  private static Intent view(Uri uri) {
    return new Intent(Intent.ACTION_VIEW, uri);
  }

  /** The import addresses handed to the page by the last evaluated script. */
  private List<String> delivered() {
    Matcher matcher = Pattern.compile("readoryOpenAndroid\\(\"([^\"]+)\"\\)")
      .matcher(shadowOf(web).getLastEvaluatedJavascript());
    List<String> addresses = new ArrayList<>();
    while (matcher.find()) addresses.add(matcher.group(1).replace("\\/", "/"));
    return addresses;
  }

  private RoboWebMessagePort page() {
    List<RoboWebMessagePort[]> ports = shadowOf(web).getCreatedPorts();
    return ports.get(ports.size() - 1)[1];
  }

  /** Posts a message from the page and waits for the replies that DocumentSave sends back. */
  private List<String> send(RoboWebMessagePort port, String message, int replies)
      throws InterruptedException {
    port.postMessage(new WebMessage(message));
    return replies(port, replies);
  }

  private List<String> replies(RoboWebMessagePort port, int count) throws InterruptedException {
    for (int tries = 0; tries < 1000 && port.getReceivedMessages().size() < count; tries += 1) {
      Thread.sleep(5);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return port.getReceivedMessages();
  }

  private static String reply(String type) {
    return "{\"type\":\"" + type + "\"}";
  }

  @Test
  public void startServesOnlyThePage() throws Exception {
    launch(new Intent(Intent.ACTION_MAIN));
    assertEquals(LocalReader.PAGE, shadowOf(web).getLastLoadedUrl());
    WebResourceResponse page = client.shouldInterceptRequest(web,
      request(LocalReader.PAGE, true, "GET"));
    assertEquals("text/html", page.getMimeType());
    byte[] asset = activity.getAssets().open("reader/index.html").readAllBytes();
    assertArrayEquals(asset, page.getData().readAllBytes());
    assertEquals(404, status(LocalReader.PAGE));
    assertFalse(client.shouldOverrideUrlLoading(web, request(LocalReader.PAGE + "#a", true, "GET")));
    assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.org/", true, "GET")));
  }

  @Test
  public void packagedPdfJsIsServedAndEverythingElseRefused() {
    launch(new Intent(Intent.ACTION_MAIN));
    String base = LocalReader.ORIGIN + "/vendor/pdfjs/";
    WebResourceResponse script = fetch(base + "build/pdf.min.mjs");
    assertEquals(200, script.getStatusCode());
    assertEquals("text/javascript", script.getMimeType());
    assertEquals("nosniff", script.getResponseHeaders().get("X-Content-Type-Options"));
    assertEquals("application/wasm", fetch(base + "wasm/qcms_bg.wasm").getMimeType());
    assertEquals(404, status(base + "build/missing.mjs"));
    assertEquals(404, status(base + "build/../build/pdf.min.mjs"));
    assertEquals(404, status(base + "build/pdf.min.mjs?v=1"));
    assertEquals(404, status("https://appassets.androidplatform.net:444/vendor/pdfjs/LICENSE"));
    assertEquals(404, status("https://example.org/vendor/pdfjs/LICENSE"));
    assertEquals(404, client.shouldInterceptRequest(web,
      request(base + "LICENSE", true, "GET")).getStatusCode());
    assertEquals(405, client.shouldInterceptRequest(web,
      request(base + "LICENSE", false, "POST")).getStatusCode());
  }

  @Test
  public void adapterRunsBeforeTheChannelAndWaitingBooks() throws Exception {
    launch(view(BOOK));
    client.onPageFinished(web, LocalReader.PAGE);
    String adapter = new String(activity.getAssets().open("native/android.js").readAllBytes(), UTF_8);
    assertEquals(adapter, shadowOf(web).getLastEvaluatedJavascript());
    assertTrue(shadowOf(web).getCreatedPorts().isEmpty());
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
    assertEquals(1, shadowOf(web).getCreatedPorts().size());
    assertEquals(1, delivered().size());
  }

  @Test
  public void bookFromAnotherAppIsStreamedOnce() throws Exception {
    launch(view(BOOK));
    shadowOf(activity.getContentResolver()).registerInputStream(BOOK,
      new ByteArrayInputStream("%PDF".getBytes(UTF_8)));
    ready();
    String address = delivered().get(0);
    assertTrue(address.startsWith(LocalReader.ORIGIN + "/import/"));
    WebResourceResponse book = fetch(address);
    assertEquals(200, book.getStatusCode());
    assertEquals("application/pdf", book.getMimeType());
    assertEquals("Tale%20%C3%A9.pdf", book.getResponseHeaders().get("X-Readory-Name"));
    assertEquals("%PDF", new String(book.getData().readAllBytes(), UTF_8));
    assertEquals(404, status(address));

    Uri blank = Uri.parse("content://books/%20");
    shadowOf(activity.getContentResolver()).registerInputStream(blank,
      new ByteArrayInputStream(new byte[1]));
    controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, blank));
    assertEquals("Book.pdf", fetch(delivered().get(0)).getResponseHeaders().get("X-Readory-Name"));
  }

  @Test
  public void unsupportedAndOverflowingBooksAreRefused() {
    launch(view(Uri.parse("file:///sdcard/book.pdf")));
    assertEquals("Choose a supported book from your files.", ShadowToast.getTextOfLatestToast());
    for (int count = 0; count < PendingImports.LIMIT; count += 1)
      controller.newIntent(view(Uri.parse("content://books/" + count + ".pdf")));
    assertEquals("Choose a supported book from your files.", ShadowToast.getTextOfLatestToast());
    controller.newIntent(view(BOOK));
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Too many books"));
    ready();
    assertEquals(PendingImports.LIMIT, delivered().size());
  }

  private static class Chooser extends FileChooserParams {
    private final int mode;
    private final String[] accept;
    Chooser(int mode, String... accept) {
      this.mode = mode;
      this.accept = accept;
    }
    @Override public int getMode() { return mode; }
    @Override public String[] getAcceptTypes() { return accept; }
    @Override public boolean isCaptureEnabled() { return false; }
    @Override public CharSequence getTitle() { return null; }
    @Override public String getFilenameHint() { return null; }
    @Override public Intent createIntent() { return null; }
  }

  @Test
  public void pickerFiltersBooksAndReturnsContentUris() {
    launch(new Intent(Intent.ACTION_MAIN));
    WebChromeClient chrome = shadowOf(web).getWebChromeClient();
    // Each slot holds what the page was answered, or "unanswered".
    Object[] answers = {"unanswered", "unanswered", "unanswered"};
    chrome.onShowFileChooser(web, value -> answers[0] = value,
      new Chooser(FileChooserParams.MODE_OPEN_MULTIPLE, "application/pdf", ".pdf"));
    Intent picker = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
    assertArrayEquals(ReaderFiles.BOOK_MIME_TYPES,
      picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    ClipData clip = ClipData.newRawUri("books", BOOK);
    clip.addItem(new ClipData.Item(BOOK));
    clip.addItem(new ClipData.Item(Uri.parse("file:///sdcard/b.pdf")));
    Intent picked = new Intent();
    picked.setClipData(clip);
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, picked);
    assertArrayEquals(new Uri[] {BOOK}, (Uri[]) answers[0]);

    chrome.onShowFileChooser(web, value -> answers[1] = value,
      new Chooser(FileChooserParams.MODE_OPEN, ".readory"));
    picker = shadowOf(activity).getNextStartedActivity();
    assertFalse(picker.hasExtra(Intent.EXTRA_MIME_TYPES));
    assertFalse(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
    // A new chooser answers the earlier one with null; cancel answers with null.
    chrome.onShowFileChooser(web, value -> answers[2] = value, new Chooser(0));
    assertNull(answers[1]);
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(),
      Activity.RESULT_CANCELED, null);
    assertNull(answers[2]);
  }

  @Test
  public void saveWritesTheChosenDocument() throws Exception {
    launch(new Intent(Intent.ACTION_MAIN));
    ready();
    RoboWebMessagePort port = page();
    send(port, "{\"type\":\"request\",\"name\":\"a/b\\u0001.txt\","
      + "\"mime\":\"text/plain; charset=utf-8\",\"size\":3}", 0);
    Intent create = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
    assertEquals("a_b_.txt", create.getStringExtra(Intent.EXTRA_TITLE));
    assertEquals("text/plain", create.getType());
    Uri destination = Uri.parse("content://documents/out");
    ByteArrayOutputStream written = new ByteArrayOutputStream();
    shadowOf(activity.getContentResolver()).registerOutputStream(destination, written);
    shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(destination));
    send(port, "{\"type\":\"chunk\",\"data\":\"YWJj\"}", 1);
    assertEquals(List.of(reply("next"), reply("next"), reply("saved")),
      send(port, "{\"type\":\"finish\"}", 3));
    assertEquals("abc", written.toString(UTF_8));
  }

  @Test
  public void saveAnswersCancelAndWrongSizes() throws Exception {
    launch(new Intent(Intent.ACTION_MAIN));
    ready();
    RoboWebMessagePort port = page();
    send(port, "{\"type\":\"request\",\"size\":3}", 0);
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(),
      Activity.RESULT_CANCELED, null);
    assertEquals(List.of(reply("cancelled")), replies(port, 1));

    Uri destination = Uri.parse("content://documents/out");
    shadowOf(activity.getContentResolver()).registerOutputStream(destination,
      new ByteArrayOutputStream());
    send(port, "{\"type\":\"request\",\"size\":5}", 1);
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(),
      Activity.RESULT_OK, new Intent().setData(destination));
    send(port, "{\"type\":\"chunk\",\"data\":\"YWJj\"}", 3);
    assertEquals(reply("error"), send(port, "{\"type\":\"finish\"}", 4).get(3));
    assertEquals(reply("error"), send(port, "{\"type\":\"request\",\"size\":-1}", 5).get(4));
  }

  @Test
  public void externalLinksOpenOnlyWebAndMail() throws Exception {
    launch(new Intent(Intent.ACTION_MAIN));
    ready();
    RoboWebMessagePort port = page();
    send(port, "{\"type\":\"external\",\"href\":\"https://example.org/a\"}", 0);
    Intent browser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
    send(port, "{\"type\":\"external\",\"href\":\"mailto:a@example.org\"}", 0);
    assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
    send(port, "{\"type\":\"external\",\"href\":\"intent://example.org/\"}", 0);
    send(port, "{\"type\":\"external\",\"href\":\"https://me@example.org/\"}", 0);
    assertNull(shadowOf(activity).getNextStartedActivity());
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    send(port, "{\"type\":\"external\",\"href\":\"https://example.org/b\"}", 0);
    assertEquals("No app can open this link.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void backFinishesOnlyWhenThePageSaysFalse() {
    launch(new Intent(Intent.ACTION_MAIN));
    ready();
    activity.onBackPressed();
    ValueCallback<String> answer = shadowOf(web).getLastEvaluatedJavascriptCallback();
    assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("readoryBackToShelf()"));
    answer.onReceiveValue("true");
    answer.onReceiveValue(null);
    assertFalse(activity.isFinishing());
    answer.onReceiveValue("false");
    assertTrue(activity.isFinishing());
  }

  @Test
  public void recreationKeepsWaitingBooks() {
    launch(view(BOOK));
    controller.recreate();
    attach();
    ready();
    assertEquals(1, delivered().size());
  }

  @Test
  public void pauseAndDestroyReachThePage() {
    launch(new Intent(Intent.ACTION_MAIN));
    ready();
    controller.pause();
    assertEquals("window.dispatchEvent(new Event('pagehide'))",
      shadowOf(web).getLastEvaluatedJavascript());
    Object[] answer = {"unanswered"};
    shadowOf(web).getWebChromeClient().onShowFileChooser(web, value -> answer[0] = value,
      new Chooser(0));
    controller.newIntent(view(BOOK));
    String address = delivered().get(0);
    RoboWebMessagePort port = page();
    controller.stop().destroy();
    assertNull(answer[0]);
    assertEquals(404, status(address));
    assertTrue(port.getConnectedPort().isClosed());
    assertTrue(shadowOf(web).wasDestroyCalled());
  }

  @Test
  public void readerFilesRules() {
    assertEquals("vendor/pdfjs/cmaps/a.bcmap", ReaderFiles.pdfAssetPath("/vendor/pdfjs/cmaps/a.bcmap"));
    assertNull(ReaderFiles.pdfAssetPath(null));
    assertNull(ReaderFiles.pdfAssetPath("/vendor/pdfjsx/a.js"));
    assertNull(ReaderFiles.pdfAssetPath("/vendor/pdfjs/../reader/index.html"));
    assertEquals("text/javascript", ReaderFiles.assetMime("a.js"));
    assertEquals("application/octet-stream", ReaderFiles.assetMime("a.bcmap"));
    assertEquals("application/pdf", ReaderFiles.documentMime("A.PDF", null));
    assertEquals("application/epub+zip", ReaderFiles.documentMime("a", "application/epub+zip"));
    assertEquals("application/octet-stream", ReaderFiles.documentMime(null, null));
    assertEquals("Book", ReaderFiles.defaultName("application/octet-stream"));
  }
}
