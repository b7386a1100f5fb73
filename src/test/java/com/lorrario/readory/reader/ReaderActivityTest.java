package com.lorrario.readory.reader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReaderActivityTest {
  @Test
  public void start() throws Exception {
    ReaderActivity activity = Robolectric.buildActivity(ReaderActivity.class, new Intent()).setup().get();
    WebView web = (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    assertEquals(LocalReader.PAGE, web.getUrl());
    WebViewClient client = shadowOf(web).getWebViewClient();
    WebResourceResponse r = client.shouldInterceptRequest(web, req(LocalReader.PAGE, true));
    assertEquals("text/html", r.getMimeType());
    r = client.shouldInterceptRequest(web, req(LocalReader.ORIGIN + "/vendor/pdfjs/build/pdf.min.mjs", false));
    assertEquals("text/javascript", r.getMimeType());
  }

  static WebResourceRequest req(String url, boolean main) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return main; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }
}
