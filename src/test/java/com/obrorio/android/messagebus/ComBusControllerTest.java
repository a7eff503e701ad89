/*
 * Robolectric tests of ComBusController against a UDP beacon and an HTTP message store, both run
 * on loopback inside the test. The controller pings the beacon with app_id, sid and last_id. A
 * beacon reply either sets last_id or signals that messages are waiting, and a signal makes the
 * controller fetch from the store. Fetched messages with data go to MessageDispatcher handlers,
 * each should_ack message is acked in a second fetch, and later pings carry the new last id.
 * controller() builds the controller on the dispatcher thread, and delivered messages are read
 * with pollWhileIdling.
 */
package com.obrorio.android.messagebus;

import com.obrorio.android.OnDispatcher;
import com.obrorio.android.configuration.JsonMerger;
import com.obrorio.android.download.Config;
import com.obrorio.android.session.Session;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ComBusControllerTest {

    @Test
    public void beaconSignalLeadsToFetchDispatchAndAckThenTheBeaconGoesOnFromTheLastId() throws Exception {
        // The 10-second timeout makes a missing ping fail receive instead of hanging the test.
        DatagramSocket beacon = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        beacon.setSoTimeout(10000);
        final LinkedBlockingQueue<String> fetches = new LinkedBlockingQueue<String>();
        // Queries carrying ack= get an empty list; the first fetch gets message 9, which needs an
        // ack.
        HttpServer store = store(fetches, query -> query.contains("ack=") ? "{\"last_id\":9,\"messages\":[]}"
                : "{\"last_id\":9,\"messages\":[{\"id\":9,\"should_ack\":true,"
                + "\"data\":{\"header\":{\"type\":\"news\"},\"body\":{\"n\":1}}}]}");
        final LinkedBlockingQueue<String> delivered = new LinkedBlockingQueue<String>();
        controller("{\"beacon\":{\"endpoints\":[\"127.0.0.1:" + beacon.getLocalPort()
                + "\"],\"ping_freq_secs\":5},\"msgstore\":{\"endpoints\":[\"127.0.0.1:" + store.getAddress().getPort() + "\"]}}",
                delivered);
        DatagramPacket ping = new DatagramPacket(new byte[1024], 1024);
        beacon.receive(ping);
        JSONObject first = new JSONObject(new String(ping.getData(), 0, ping.getLength()));
        // The first ping carries the session given in controller() and last_id 0.
        assertEquals("app sid 0", first.getString("app_id") + " " + first.getString("sid") + " " + first.getLong("last_id"));
        byte[] signal = "{\"s\":\"n\"}".getBytes();
        // Sent back to the ping's source address, which is where the controller listens for beacon
        // replies.
        beacon.send(new DatagramPacket(signal, signal.length, ping.getSocketAddress()));
        String fetch = fetches.poll(10, TimeUnit.SECONDS);
        // The fetch names the session and the last id, followed by a timestamp.
        assertTrue(fetch, fetch.startsWith("app_id=app&sid=sid&last_id=0&ts="));
        // The handler queues type plus body, so "news" with {"n":1} reads as shown.
        assertEquals("news{\"n\":1}", pollWhileIdling(delivered));
        assertTrue(fetches.poll(10, TimeUnit.SECONDS).endsWith("&ack=9"));
        beacon.receive(ping);
        // After the ack, pings continue from message 9.
        assertEquals(9, new JSONObject(new String(ping.getData(), 0, ping.getLength())).getLong("last_id"));
        beacon.close();
        store.stop(0);
    }

    @Test
    public void beaconRepliesSetTheLastIdOrAreSkippedTheStoreEnvelopeIsReadAndAnEqualConfigKeepsTheBus() throws Exception {
        DatagramSocket beacon = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        beacon.setSoTimeout(10000);
        final LinkedBlockingQueue<String> fetches = new LinkedBlockingQueue<String>();
        // a message without data is neither dispatched nor acked; a reply that is no JSON ends the fetch
        HttpServer store = store(fetches, query -> query.contains("ack=") ? "busy"
                : "{\"last_id\":7,\"messages\":[{\"id\":6,\"should_ack\":true},"
                + "{\"id\":7,\"should_ack\":true,\"data\":{\"header\":{\"type\":\"news\"},\"body\":{}}}]}");
        final LinkedBlockingQueue<String> delivered = new LinkedBlockingQueue<String>();
        final String bus = "{\"beacon\":{\"endpoints\":[\"127.0.0.1:" + beacon.getLocalPort()
                + "\"],\"ping_freq_secs\":1},\"msgstore\":{\"endpoints\":[\"127.0.0.1:" + store.getAddress().getPort() + "\"]}}";
        final ComBusController controller = controller(bus, delivered);
        DatagramPacket ping = new DatagramPacket(new byte[1024], 1024);
        // Reply 0 sets last_id to 5; reply 1 names message 4, not past 5, and is skipped; reply 2
        // names message 6 and starts a fetch.
        String[] replies = {"{\"last_id\":5}", "{\"s\":\"x\",\"message_id\":4}", "{\"s\":\"x\",\"message_id\":6}"};
        // The last_id expected in pings 0 to 3; the loop stops at the fourth ping without
        // replying.
        long[] lastIds = {0, 5, 5, 7};
        for (int i = 0; i < lastIds.length; i++) {
            beacon.receive(ping);
            assertEquals(lastIds[i], new JSONObject(new String(ping.getData(), 0, ping.getLength())).getLong("last_id"));
            if (i == 3) break;
            byte[] reply = replies[i].getBytes();
            beacon.send(new DatagramPacket(reply, reply.length, ping.getSocketAddress()));
            // For replies 0 and 1, no fetch may reach the store within 1.5 s.
            if (i < 2) assertEquals(null, fetches.poll(1500, TimeUnit.MILLISECONDS));
        }
        // No wait is needed: the ping with last_id 7 came after the fetch and its ack.
        String fetch = fetches.poll();
        assertTrue(fetch, fetch.contains("&last_id=5&") && fetch.endsWith("&signal_message_id=6"));
        // Message 6 has no data and is not acked, so only 7 is; the reply "busy" is not JSON and
        // ends the fetch.
        assertTrue(fetches.poll().endsWith("&signal_message_id=6&ack=7"));
        assertEquals("news{}", pollWhileIdling(delivered));
        // Only message 7 was delivered.
        assertEquals(null, delivered.poll());
        // the same config again (its sections read meanwhile) keeps the bus and its last id
        OnDispatcher.run(() -> controller.updateConfig(new Session("app", "sid"), new BusConfig(json(bus)),
                new Config(new JsonMerger(null))));
        beacon.receive(ping);
        // The ping still carries 7 rather than 0, so the bus was not rebuilt.
        assertEquals(7, new JSONObject(new String(ping.getData(), 0, ping.getLength())).getLong("last_id"));
        beacon.close();
        store.stop(0);
    }

    /** A message store on loopback: records each fetch's query and answers it with reply(query). */
    private static HttpServer store(LinkedBlockingQueue<String> fetches, Function<String, String> reply) throws Exception {
        HttpServer store = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        store.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            fetches.add(query);
            String body = reply.apply(query);
            // body.length() counts chars, which equals the byte count for the ASCII replies used
            // here.
            exchange.sendResponseHeaders(200, body.length());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body.getBytes());
            }
        });
        store.start();
        return store;
    }

    /** A controller on the bus, made on the SDK's thread, that hands "news" messages to delivered. */
    private static ComBusController controller(String bus, LinkedBlockingQueue<String> delivered) throws Exception {
        return OnDispatcher.call(() -> {
            ComBusController made = new ComBusController();
            ComBusController.MessageDispatcher messages = new ComBusController.MessageDispatcher();
            messages.addHandler("news", (type, body) -> delivered.add(type + body));
            made.addListener(messages);
            // An empty JsonMerger gives a download Config with no settings.
            made.updateConfig(new Session("app", "sid"), new BusConfig(new JSONObject(bus)), new Config(new JsonMerger(null)));
            return made;
        });
    }

    /**
     * Parses bus config text inside lambdas, where the checked JSONException cannot be thrown.
     */
    private static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String pollWhileIdling(LinkedBlockingQueue<String> queue) throws Exception {
        // A one-element array carries the polled value out of the lambda, since a captured local
        // cannot be assigned.
        String[] got = new String[1];
        // Returns null if no message arrives within 10000 ms.
        OnDispatcher.await(() -> (got[0] = queue.poll()) != null, 10000);
        return got[0];
    }
}
