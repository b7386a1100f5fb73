package com.lorrario.readory.reader;

import java.util.Arrays;
import java.util.Locale;

/** The file rules shared by the page server and the book picker. */
final class ReaderFiles {
  static final String[] BOOK_MIME_TYPES = {"application/pdf"};
  private static final String PDF_ROOT = "/vendor/pdfjs/";

  private ReaderFiles() {
  }

  /** Maps a URL path under /vendor/pdfjs/ to its asset path; null outside it or with "..". */
  static String pdfAssetPath(String urlPath) {
    if (urlPath == null || !urlPath.startsWith(PDF_ROOT)) return null;
    if (Arrays.asList(urlPath.split("/")).contains("..")) return null;
    return urlPath.substring(1);
  }

  static String assetMime(String path) {
    if (path.endsWith(".mjs") || path.endsWith(".js")) return "text/javascript";
    if (path.endsWith(".wasm")) return "application/wasm";
    return "application/octet-stream";
  }

  static String documentMime(String name, String type) {
    if ((name != null && name.toLowerCase(Locale.ROOT).endsWith(".pdf"))
        || "application/pdf".equals(type)) return "application/pdf";
    return type == null ? "application/octet-stream" : type;
  }

  static String defaultName(String mime) {
    return "application/pdf".equals(mime) ? "Book.pdf" : "Book";
  }
}
