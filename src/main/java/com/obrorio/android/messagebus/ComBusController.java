package com.obrorio.android.messagebus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Adler32;

import org.json.JSONException;
import org.json.JSONObject;

import com.obrorio.android.download.Config;
import com.obrorio.android.logging.Logger;
import com.obrorio.android.session.Session;
import com.obrorio.android.storage.MessageListener;
import com.obrorio.android.util.Dispatcher;

/** Communication bus is used to receive messages from the server.
 * <p>
 * It uses long-poll to get message ids from beacon.
 * <p>
 * Actual messages are downloaded via HTTP (or the scheme given in the endpoint config as "host:port:scheme").
 * <p>
 * Downloader sends the last received id and acknowledged ids with each request.
 * <p>
 * Messages are dispatched to listeners ({@link MessageDispatcher}).
 * <p>
 * Notice: beacon ping frequency is 30 seconds by default.
 * <p>
 * Notice: if a delay is configured for the notification type, then download will be scheduled
 * with a random delay up to that value.
 */
public final class ComBusController implements ComBus.ComBusCallbacks, MessageSource.DownloaderListener {
    private Session session;
    BusConfig config;
    private Config downloaderConfig;

    ComBus beaconClient;
    MessageSource downloader;

    public ComBusController() {
        // must be called on the task runner thread
        Dispatcher.getInstance().checkThread();

        log.info("create");
    }

    Logger log =  Logger.root().child(this);

    // helper function to make primitive checksum pick from given list
    private static Object pickByChecksum(String key, Object[] entries) {
        Adler32 checksum = new Adler32();
        // Adler32 yields a non-negative value below 2^32, so the modulo always gives
        // 0..entries.length-1, and the same key always picks the same entry. An empty array throws
        // ArithmeticException, which updateConfig prevents by rejecting empty endpoint lists.
        checksum.update(key.getBytes());
        // index from 0..entries.length-1
        return entries[(int)(checksum.getValue() % entries.length)];
    }

    // routes messages to the handlers registered for their type
    public static class MessageDispatcher {
        public Map handlers = new HashMap();

        /**
         * Handlers for one type are called in the order they were added. Adding the same handler
         * twice makes it get each message twice.
         */
        public void addHandler(String type, MessageListener handler) {
            ArrayList list = (ArrayList)handlers.get(type);
            if(list!=null) {
                list.add(handler);
                return;
            }
            list = new ArrayList();
            list.add(handler);
            handlers.put(type, list);
        }

        /**
         * A message without header.type is logged and dropped. A missing body reaches handlers as
         * null. Types with no handlers are ignored.
         */
        public void dispatch(JSONObject msgJson) {
            try {
                String type = msgJson.getJSONObject("header").getString("type");
                JSONObject body = null;
                if(msgJson.has("body"))
                    body = msgJson.getJSONObject("body");

                ArrayList list = (ArrayList)handlers.get(type);

                if(list!=null) {
                    for(MessageListener h : (ArrayList<MessageListener>)list)
                        h.gotMessage(type, body);
                }
            } catch (JSONException e) {
                Logger.root().child(this).logException(e);
            }
        }
    }

    public static final class ServerAddress {
        private String scheme;
        private String host;
        private int port;

        /** Parse url string of format "host:port" or "host:port:scheme". "http" is assumed by default.
         */
        ServerAddress(String addr) {
            // The address must contain at least one ':', otherwise substring throws. A non-numeric
            // port throws NumberFormatException. For example, "beacon:8080" gives scheme "http",
            // and "beacon:8443:https" gives port 8443 with scheme "https".
            int delim1 = addr.indexOf(':');
            int delim2 = addr.lastIndexOf(':');
            host = addr.substring(0, delim1);
            if(delim1 == delim2) {
                scheme = "http";
                port = Integer.parseInt(addr.substring(delim1+1));
            } else {
                port = Integer.parseInt(addr.substring(delim1+1, delim2));
                scheme = addr.substring(delim2+1);
            }
        }

        public final String getScheme() {
            return scheme;
        }

        public final String getHost() {
            return host;
        }

        public final int getPort() {
            return port;
        }
    }

    private static Dispatcher getTaskRunner() {
        // task runner
        return Dispatcher.getInstance();
    }

    void scheduleDownload(ArrayList ackIds, double initialDelaySecs, Long signalMessageId) {
        log.info("schedule msgstore");
        log.logValue("ackIds", ackIds);
        log.logValue("initialDelaySecs", initialDelaySecs);
        log.logValue("signalMessageId", signalMessageId);
        // Stored on the controller rather than in the task, so DownloadTask reads whatever value
        // is current when it runs. A later call overwrites it.
        this.signalMessageId = signalMessageId;
        getTaskRunner().post(new DownloadTask(this, ackIds, initialDelaySecs));
    }

    void dispatchMessage(JSONObject msgJson) {
        getTaskRunner().post(new DispatchTask(this, msgJson));
    }

    @Override
    public final void scheduleBeacon() {
        scheduleBeacon(false);
    }

    void scheduleBeacon(boolean waitFirst) {
        log.info("schedule beacon");
        log.logValue("skipFirstPing", waitFirst);
        getTaskRunner().post(new BeaconTask(this, waitFirst));
    }

    List listeners = new ArrayList();

    Long signalMessageId;

    public final void addListener(MessageDispatcher handler) {
        Dispatcher.getInstance().checkThread();
        // straight dependency, no indirection
        listeners.add(handler);
    }

    /**
     * Null or empty input returns silently and leaves the running clients untouched.
     * downloaderConfig must be non-null, since equals is called on it.
     */
    public final void updateConfig(Session session, BusConfig busConfig, Config downloaderConfig) {
        Dispatcher.getInstance().checkThread();
        log.logValue("initComBusConfig", busConfig==null ? null : busConfig.toJson());
        if(session==null)
            // FIXME exception?
            return;

        if(busConfig==null)
            // FIXME exception?
            return;

        if(busConfig.getBeaconConfig().getEndpoints().length==0) {
            // FIXME exception?
            // FIXME what server do we use then?
            return;
        }

        if(busConfig.getDelayConfig().getEndpoints().length==0) {
            // FIXME exception?
            // FIXME what server do we use then?
            return;
        }

        boolean update = false;
        // Copies are kept so that later changes to the caller's objects are not mistaken for
        // "unchanged", and so that they do not leak into running clients.
        if(!session.equals(this.session)) {
            this.session = session.copy();
            update = true;
        }
        if(!busConfig.equals(config)) {
            // Round-tripping through JSON gives a copy that shares no nested objects with
            // busConfig.
            config = new BusConfig(busConfig.json.toJson(null)); // force deep copy
            update = true;
        }
        // taken by value
        if(!downloaderConfig.equals(this.downloaderConfig)) {
            this.downloaderConfig = downloaderConfig.copy();
            update = true;
        }

        if(!update) {
            log.info("nothing to do");
            return; // nothing to do
        }

        // Clients are restarted only when something actually changed. The old clients are stopped
        // before the new beacon is queued.
        stop();
        scheduleBeacon(false);
    }

    @Override
    public final void onBeaconResponse(Long lastId, Long messageId, String status) {
        // Called from client threads. All controller state is touched only through tasks posted to
        // the task runner.
        getTaskRunner().post(new BeaconResponseTask(this, lastId, messageId, status));
    }


    @Override
    public final void onMessages(JSONObject[] objects, long lastId) {
        getTaskRunner().post(new MessageTask(this, objects, lastId));
    }

    protected final ComBus createBeaconClient() {
        // The key is app id plus session id, so a session keeps hitting the same endpoint for as
        // long as the endpoint list is unchanged.
        ServerAddress endpoint = new ServerAddress((String) pickByChecksum(session.getAppId() + ":" + session.getSessionId(), config.getBeaconConfig().getEndpoints()));
        return new LongPollBus(session, endpoint.getHost(), endpoint.getPort());
    }

    protected final MessageSource createDownloader() {
        ServerAddress endpoint = new ServerAddress((String) pickByChecksum(session.getAppId() + ":" + session.getSessionId(), config.getDelayConfig().getEndpoints()));
        Config conf = config.getDelayConfig().getDownloaderConfig();
        // A downloader config from the delay config wins. The one passed to updateConfig is used
        // only when that config is empty.
        if(conf.isEmpty()) {
            conf = downloaderConfig;
            log.info("use alternative downloader config");
        }
        return new MessageDownloader(endpoint.getScheme(), endpoint.getHost(), endpoint.getPort(), session, conf);
    }

    /**
     * Stops both clients, so at most one of beacon or download is active after the next task
     * starts.
     */
    public final void stop() {
        Dispatcher.getInstance().checkThread();
        if(beaconClient!=null)
            beaconClient.stop();
        if(downloader!=null)
            downloader.cancel();
    }

    @Override
    protected final void finalize() throws Throwable {
        stop();
        super.finalize();
    }
}
