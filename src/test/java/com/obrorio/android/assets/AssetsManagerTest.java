/*
 * A Robolectric test of AssetsManager against a local HttpServer that answers any path with "body
 * of <path>" and records the paths requested. A three-entry registry is filtered and handed to the
 * manager on the dispatcher thread. The test checks what is fetched, stored, announced to the
 * subscriber, deleted by the cleanup task, and fetched again after removal. It also checks that
 * ExternalFileStorage keeps nothing when a stream fails partway through.
 */
package com.obrorio.android.assets;

import com.obrorio.android.OnDispatcher;
import com.obrorio.android.configuration.JsonMerger;
import com.obrorio.android.storage.ExternalFileStorage;
import com.obrorio.android.storage.UrlBuilder;
import com.obrorio.android.util.Utils;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AssetsManagerTest {
    private HttpServer server;
    private final List<String> asked = Collections.synchronizedList(new ArrayList<String>());

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void dueAssetsAreFetchedStoredAndAnnouncedExpiredOnesDeletedRemovedOnesFetchedAgain() throws Exception {
        // Port 0 lets the system choose a free port on the loopback address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            byte[] body = ("body of " + exchange.getRequestURI().getPath()).getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        long now = Utils.currentTimeSeconds();
        final ExternalFileStorage storage = new ExternalFileStorage(RuntimeEnvironment.getApplication());
        // Starting from empty storage keeps files from earlier tests out of the counts.
        storage.clean();
        // "old" must exist on disk for the cleanup task to have something to delete.
        storage.write("old", new ByteArrayInputStream("x".getBytes()));
        // fresh was updated now with a 3600 s ttl; due has no updated_on and its href sits
        // directly on the entry; old was updated 100 s ago with a 50 s expiration_ttl.
        final String registry = "{\"fresh\":{\"url\":{\"href\":\"" + base + "/fresh\"},\"ttl\":3600,\"updated_on\":" + now + "},"
                + "\"due\":{\"href\":\"" + base + "/due\",\"ttl\":60},"
                + "\"old\":{\"url\":{\"href\":\"" + base + "/old\"},\"updated_on\":" + (now - 100) + ",\"expiration_ttl\":50}}";
        final List<String> updated = Collections.synchronizedList(new ArrayList<String>());
        final AssetsManager manager = OnDispatcher.call(() -> {
            AssetsManager m = new AssetsManager(new UrlBuilder(), storage);
            // Each announcement for "due" adds one element to updated; the test counts them.
            m.subscribe("due", updated::add);
            Map entries = new AssetRegistry(new JsonMerger(new JSONObject(registry))).filterByStrategy("default");
            m.setConfig(entries, null);
            return m;
        });
        assertTrue(OnDispatcher.await(() -> updated.size() == 1, 5000));
        // Only /due was requested: fresh is within its ttl and old is left for cleanup.
        assertEquals("[/due]", asked.toString());
        assertEquals("body of /due", new String(OnDispatcher.call(() -> manager.readAsset("due"))));
        assertEquals("body of /due".length(), storage.getLength("due"));
        // entries without a strategy also count for a missing strategy name
        assertEquals(3, new AssetRegistry(new JsonMerger(new JSONObject(registry))).filterByStrategy(null).size());
        // a stream that breaks off leaves no asset behind
        storage.write("cut", new InputStream() {
            // The stream yields five bytes and then fails with an IOException.
            int n;

            public int read() throws IOException {
                if (n++ < 5) return 'x';
                throw new IOException("connection reset");
            }
        });
        assertFalse(storage.exists("cut"));
        // due's updated_on is taken at fetch time, so it is at least the time read before the
        // fetch.
        assertTrue(manager.getUpdatedOn("due") >= now);
        assertTrue(storage.exists("old"));
        OnDispatcher.run(manager.cleanupTask);
        assertFalse(storage.exists("old"));
        // Removing due makes it due again, so it is fetched a second time and announced again.
        manager.removeAsset("due");
        assertTrue(OnDispatcher.await(() -> updated.size() == 2, 5000));
        assertEquals("[/due, /due]", asked.toString());
    }
}
