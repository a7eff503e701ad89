/*
 * Robolectric tests of Downloader against a loopback HttpServer that serves one fixed 1000-byte
 * file, honours open-ended Range requests, and can answer the first requests with 500. Each test
 * builds a Downloader whose listener drains the body and queues a line "name:size:matches" or
 * "null"; the test polls those lines with next(). The listener's return value tells the Downloader
 * whether the body was accepted, and a refused body is retried like a failed request. The tests
 * cover retries, shutdown while a start delay is pending, and resuming a saved partial file.
 */
package com.obrorio.android.download;

import com.obrorio.android.configuration.JsonMerger;
import com.obrorio.android.util.Utils;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    /**
     * Filled by the static block with i*7 cut to a byte, so a body spliced at the wrong offset
     * fails the Arrays.equals check.
     */
    private static final byte[] FILE = new byte[1000];
    private HttpServer server;
    /**
     * The Range header of each request, or "null" when there is none; server threads add to it,
     * hence the synchronized list.
     */
    private final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
    /**
     * How many of the next requests get a 500; getAndDecrement keeps going below zero, and every
     * request after that succeeds.
     */
    private final AtomicInteger failFirst = new AtomicInteger();
    private final LinkedBlockingQueue<String> got = new LinkedBlockingQueue<String>();

    static {
        for (int i = 0; i < FILE.length; i++) FILE[i] = (byte) (i * 7);
    }

    private String serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(String.valueOf(range));
            // Keeps only the digits, so "bytes=200-" gives offset 200; no header starts at 0.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            // With failFirst at 1, the first request gets 500 and the next one 200, or 206 when it
            // carries a Range.
            int status = failFirst.getAndDecrement() > 0 ? 500 : range == null ? 200 : 206;
            // The declared length is the rest of the file from the offset, for example 800 bytes
            // for bytes=200-.
            exchange.sendResponseHeaders(status, FILE.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(FILE, from, FILE.length - from);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/file";
    }

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    /**
     * retry_delay_secs 0 makes retries follow at once, so the tests do not wait for them.
     */
    private Downloader downloader(int retries, final boolean accept) throws Exception {
        Downloader d = new Downloader(new Config(new JsonMerger(new JSONObject(
                "{\"retries\":" + retries + ",\"retry_delay_secs\":0}"))));
        d.setListener((name, input) -> {
            // A null stream means the Downloader has given up; it is logged as "null".
            if (input == null) {
                got.add("null");
                return true;
            }
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buf = new byte[256];
                for (int n; (n = input.read(buf)) != -1; ) bytes.write(buf, 0, n);
                got.add(name + ":" + bytes.size() + ":" + java.util.Arrays.equals(bytes.toByteArray(), FILE));
            } catch (Exception e) {
                got.add(e.toString());
            }
            Utils.closeQuietly(input);
            // true accepts the body; false makes the Downloader treat it as failed and retry.
            return accept;
        });
        return d;
    }

    private String next() throws InterruptedException {
        // Returns null when nothing arrives within 15 seconds.
        return got.poll(15, TimeUnit.SECONDS);
    }

    @Test
    public void errorStatusesAndRefusedBodiesAreRetriedThenNullIsDelivered() throws Exception {
        String url = serve();
        failFirst.set(1);
        downloader(1, true).download("a", url, 0);
        assertEquals("a:1000:true", next());
        // One failed request plus one retry makes two requests.
        assertEquals(2, ranges.size());
        // With one retry, a refused body is delivered twice, then null is delivered to end the
        // download.
        downloader(1, false).download("b", url, 0);
        assertEquals("b:1000:true", next());
        assertEquals("b:1000:true", next());
        assertEquals("null", next());
    }

    @Test
    public void shutdownDuringTheDelayCancelsTheDownload() throws Exception {
        String url = serve();
        Downloader d = downloader(0, true);
        // The start is delayed by 0.5, and shutdown comes before the delay ends.
        d.download("c", url, 0.5);
        d.shutdown();
        assertNull(got.poll(1500, TimeUnit.MILLISECONDS));
        // Nothing is delivered within 1.5 s and no request reaches the server.
        assertTrue(ranges.isEmpty());
    }

    @Test
    public void anHourOldPartialIsResumedFromItsTail() throws Exception {
        String url = serve();
        File dir = Files.createTempDirectory("partials").toFile();
        // The partial is named by the SHA-1 hex of the URL plus ".partial" in the partials dir.
        File partial = new File(dir, Utils.sha1Hex(url) + ".partial");
        try (FileOutputStream out = new FileOutputStream(partial)) {
            out.write(FILE, 0, 300);
        }
        // Aged by one hour so the Downloader picks this partial up for resuming.
        partial.setLastModified(System.currentTimeMillis() - 3600 * 1000L);
        Downloader d = downloader(0, true);
        d.setPartialsDir(dir);
        d.download("d", url, 0);
        assertEquals("d:1000:true", next());
        // Although 300 bytes were saved, the request starts at 200, so the last 100 saved bytes
        // are fetched again, and the joined body still matches the whole file.
        assertEquals("[bytes=200-]", ranges.toString());
    }
}
