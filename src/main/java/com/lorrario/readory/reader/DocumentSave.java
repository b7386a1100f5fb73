/*
 * Carries exports and outbound links from the reader page over a WebView message channel. The page
 * posts JSON events. "external" opens a link. "request" launches a create-document picker, whose
 * result arrives in selected. "chunk" and "finish" events are then written in arrival order on one
 * writer thread. Most steps answer with a small JSON reply such as next, saved, cancelled or
 * error. The output stream and the byte count are touched only by writer tasks, while the picker
 * flag and the port live on the UI thread.
 */
package com.lorrario.readory.reader;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

final class DocumentSave {
  static final int CREATE = 2;

  private final Activity activity;
  /**
   * One thread opens, writes and closes the stream in the order the tasks were queued, off the UI
   * thread.
   */
  private final ExecutorService writer = Executors.newSingleThreadExecutor();
  private WebMessagePort port;
  private OutputStream output;
  /**
   * This is the declared size minus the bytes written so far; finish succeeds only when it reaches
   * zero.
   */
  private long remaining;
  /**
   * True while the picker is open, so a second request is ignored and a result not started here is
   * dropped.
   */
  private boolean choosing;
  private boolean disposed;

  DocumentSave(Activity activity) {
    this.activity = activity;
  }

  void connect(WebView reader) {
    if (port != null) port.close();
    WebMessagePort[] ports = reader.createWebMessageChannel();
    port = ports[0];
    port.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
      @Override
      public void onMessage(WebMessagePort receiver, WebMessage message) {
        // Ignores messages after dispose and messages from a channel replaced by a later connect.
        if (disposed || receiver != port) return;
        try {
          JSONObject event = new JSONObject(message.getData());
          String type = event.getString("type");
          // Any other type goes to write, which answers types other than chunk and finish with an
          // error.
          if ("external".equals(type)) openExternal(event.getString("href"));
          else if ("request".equals(type)) choose(event);
          else writer.execute(() -> write(type, event.optString("data")));
        } catch (RuntimeException | JSONException error) {
          reply("error");
        }
      }
    });
    reader.postWebMessage(
      new WebMessage("readory-android-save", new WebMessagePort[] {ports[1]}),
      Uri.parse(LocalReader.ORIGIN));
  }

  private void openExternal(String value) {
    Uri link = Uri.parse(value);
    boolean email = "mailto".equals(link.getScheme());
    // Never hand a custom scheme, app package, blob, or authenticated URL to Android.
    if (email ? link.getSchemeSpecificPart().isEmpty()
        : !("https".equals(link.getScheme()) || "http".equals(link.getScheme()))
            || link.getHost() == null || link.getUserInfo() != null) return;
    Intent intent = new Intent(
      email ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, link);
    if (!email) intent.addCategory(Intent.CATEGORY_BROWSABLE);
    try {
      activity.startActivity(intent);
    } catch (ActivityNotFoundException | SecurityException error) {
      Toast.makeText(activity, "No app can open this link.", Toast.LENGTH_LONG).show();
    }
  }

  private void choose(JSONObject request) throws JSONException {
    if (choosing) return;
    // Slashes, backslashes and control characters become underscores, so "a/b.epub" is offered as
    // "a_b.epub".
    String name = request.optString("name", "Readory export")
      .replaceAll("[/\\\\\\p{Cntrl}]", "_");
    // A missing size throws JSONException, which onMessage answers with error.
    long length = request.getLong("size");
    if (length < 0) {
      reply("error");
      return;
    }
    String title = name.isEmpty() ? "Readory export" : name;
    if (title.length() > 180) title = title.substring(0, 180);
    // Parameters are cut off, so "text/plain; charset=utf-8" becomes "text/plain"; anything not
    // shaped like type/subtype falls back to octet-stream.
    String mime = request.optString("mime").split(";", 2)[0];
    if (!mime.matches("[A-Za-z0-9.+-]+/[A-Za-z0-9.+-]+"))
      mime = "application/octet-stream";
    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
      .addCategory(Intent.CATEGORY_OPENABLE)
      .setType(mime)
      .putExtra(Intent.EXTRA_TITLE, title);
    choosing = true;
    // Runs on the writer thread, so it follows earlier writes and comes before this export's
    // chunks.
    writer.execute(() -> {
      closeOutput();
      remaining = length;
    });
    try {
      activity.startActivityForResult(intent, CREATE);
    } catch (ActivityNotFoundException error) {
      choosing = false;
      reply("error");
    }
  }

  void selected(Uri destination) {
    if (!choosing) return;
    choosing = false;
    // A cancelled picker passes null here; only content URIs are opened.
    if (destination == null || !"content".equals(destination.getScheme())) {
      reply("cancelled");
      return;
    }
    writer.execute(() -> {
      try {
        output = activity.getContentResolver().openOutputStream(destination, "w");
        if (output == null) throw new IOException("Cannot open document");
        reply("next");
      } catch (IOException | RuntimeException error) {
        closeOutput();
        reply("error");
      }
    });
  }

  private void write(String type, String data) {
    try {
      // A chunk that arrives with no open stream, before selection or after an error, gets no
      // reply.
      if (output == null) return;
      if ("finish".equals(type) && remaining == 0) {
        output.close();
        output = null;
        reply("saved");
      } else if ("chunk".equals(type) && data.length() <= 44000) {
        byte[] bytes = Base64.decode(data, Base64.NO_WRAP);
        if (bytes.length == 0 || bytes.length > remaining)
          throw new IOException("Invalid export length");
        output.write(bytes);
        remaining -= bytes.length;
        reply("next");
      } else {
        throw new IOException("Invalid export chunk");
      }
    } catch (IOException | RuntimeException error) {
      // The partial document is closed, and later chunks are dropped because output is null.
      closeOutput();
      reply("error");
    }
  }

  private void reply(String type) {
    // Writer tasks also call this, so the post moves to the UI thread and checks disposal again
    // there.
    activity.runOnUiThread(() -> {
      if (!disposed && port != null)
        port.postMessage(new WebMessage("{\"type\":\"" + type + "\"}"));
    });
  }

  private void closeOutput() {
    if (output != null) {
      try {
        output.close();
      } catch (IOException ignored) {
      }
      output = null;
    }
  }

  void dispose() {
    disposed = true;
    if (port != null) port.close();
    // This is queued behind pending writes, so the stream closes after them.
    writer.execute(this::closeOutput);
    writer.shutdown();
  }
}
