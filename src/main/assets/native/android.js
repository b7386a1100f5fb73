// Android adapter for the reader page. LocalReader evaluates it once the page has loaded; the save
// channel's port is posted to the window after it.
(() => {
  const readory = window.readory;
  const endings = {
    saved: "Saved.",
    cancelled: "Saving was cancelled.",
    error: "The file could not be saved.",
  };
  let port = null;
  let exporting = null;

  const send = (message) => port.postMessage(JSON.stringify(message));

  window.readoryOpenAndroid = async (address) => {
    try {
      const response = await fetch(address);
      if (response.status !== 200) throw new Error(`Status ${response.status}`);
      const name = decodeURIComponent(response.headers.get("X-Readory-Name"));
      const type = response.headers.get("Content-Type") || "";
      await readory.open(new File([await response.blob()], name, { type }));
    } catch (error) {
      readory.status("This book could not be opened.");
    }
  };

  window.readoryBackToShelf = () => readory.back();

  function answer(type) {
    if (!exporting) return;
    if (type === "next") {
      const chunk = exporting.bytes.subarray(exporting.sent, exporting.sent + 32768);
      exporting.sent += chunk.length;
      if (chunk.length === 0) send({ type: "finish" });
      else send({ type: "chunk", data: btoa(String.fromCharCode(...chunk)) });
      return;
    }
    exporting = null;
    readory.status(endings[type] || endings.error);
  }

  window.addEventListener("message", (event) => {
    if (event.data !== "readory-android-save" || !event.ports[0]) return;
    port = event.ports[0];
    port.onmessage = (reply) => answer(JSON.parse(reply.data).type);
  });

  readory.save = async (blob, name) => {
    const bytes = new Uint8Array(await blob.arrayBuffer());
    if (!port || exporting) {
      readory.status("Saving is not possible right now.");
      return;
    }
    exporting = { bytes, sent: 0 };
    send({ type: "request", name, mime: blob.type, size: bytes.length });
  };

  // Links that leave the page go to Android, which opens them in another app.
  document.addEventListener("click", (event) => {
    const link = event.target.closest && event.target.closest("a[href]");
    if (!link || !["http:", "https:", "mailto:"].includes(link.protocol)
        || link.origin === location.origin) return;
    event.preventDefault();
    if (port) send({ type: "external", href: link.href });
  }, true);
})();
