/*
 * Test helpers shared by the Robolectric tests. The constructor starts a local HTTP server at
 * once, and url() builds addresses against the port it was given, so a test holds it in
 * try-with-resources and close() stops it. The static helpers need no server: they render solid
 * PNGs, build search-result markup, replay WebView callbacks by hand, and poll the main looper
 * until work posted by other threads lands.
 */
package com.priribex.wallpaper;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * An image server on 127.0.0.1: /img/&lt;rgb hex&gt;.png is a 40x30 PNG of that colour, any
 * other path is a 404. Also pumps the main looper while the app works on other threads.
 */
class TestSupport implements AutoCloseable {
    final HttpServer server;
    /**
     * Counts every request the server receives, including those answered with 404.
     */
    final AtomicInteger requests = new AtomicInteger();

    TestSupport() throws Exception {
        // Port 0 lets the system pick a free port, so parallel runs do not clash; backlog 0 takes
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // substring(5, 11) takes the six hex digits after "/img/", e.g. "/img/00ff00.png"
            // gives 0x00ff00; the pattern accepts only lowercase hex, so "/img/00FF00.png" is a
            // 404.
            byte[] body = path.matches("/img/[0-9a-f]{6}\\.png") ? png(Integer.parseInt(path.substring(5, 11), 16)) : null;
            if (body == null) {
                // A length of -1 sends the status with no body at all.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                // The exact length is announced, so a client can report progress against a known
                // total.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            // Closing here ends the exchange on both branches.
            exchange.close();
        });
        server.start();
    }

    String url(String path) {
        // The port is read from the bound address because it is chosen only when the server is
        // created.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static byte[] png(int rgb) {
        try {
            BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
            // Every pixel gets the same colour; TYPE_INT_RGB has no alpha, so the top byte of rgb
            // has no effect.
            for (int x = 0; x < 40; x++) for (int y = 0; y < 30; y++) image.setRGB(x, y, rgb);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (Exception e) {
            // Wrapped unchecked so png() can be called inline from the handler lambda and from
            // tests.
            throw new RuntimeException(e);
        }
    }

    /** One result in the shape the README gives, as a WebView hands it over (&amp;, encoded). */
    static String anchor(String thumb, String full, int width, int height) throws Exception {
        return "<a href=\"/imgres?imgurl=" + URLEncoder.encode(full, "UTF-8") + "&amp;w=" + width + "&amp;h=" + height
                + "\"><img src=\"" + thumb + "\"></a>";
    }

    /** Plays the WebView: the page that WebSearch loaded starts, then its HTML reaches HTMLOUT. */
    static void playPage(WebView webView, String body) {
        // The last loaded URL is reused so onPageStarted sees the same page that WebSearch
        // requested.
        String url = shadowOf(webView).getLastLoadedUrl();
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        ((WebSearch) shadowOf(webView).getJavascriptInterface("HTMLOUT")).processHTML("<html><body>" + body + "</body></html>");
        // Runs whatever processHTML posted to the main thread before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleUntil(BooleanSupplier condition) {
        // Ten-second deadline; fail() throws, which ends the loop.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timeout");
            // Idling delivers callbacks that worker threads have posted to the main looper; the
            // short sleep gives those threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for exchanges still in progress.
        server.stop(0);
    }
}
