package com.obrorio.android.messagebus;

import com.obrorio.android.logging.Logger;
import com.obrorio.android.session.Session;
import com.obrorio.android.util.WorkerThread;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

// Long polling message bus: pings the server over UDP with the id of the
// last received message and passes the reply to the listeners.

final class LongPollBus implements ComBus {
    Logger log = Logger.root().createChild("ComBus" + this.getClass().getSimpleName());

    private Session session;
    private ArrayList listeners = new ArrayList();

    private String host;
    private int port;

    public LongPollBus(Session session, String eventMessageBusHost, int eventMessageBusPort) {
        this.session = session.copy();
        this.host = eventMessageBusHost;
        this.port = eventMessageBusPort;
    }

    protected boolean stopped;

    // synchronized: wait() needs the monitor that stop() notifies
    synchronized void waitSeconds(double seconds) {
        // normalize time
        long milis = (long)(seconds*1000);
        if (milis < 0) {
            milis = 0;
        }

        log.debug("doWait");
        log.logValue("waitMsecs", milis);
        try {
            wait(milis);
        } catch (InterruptedException e) {
            log.logException(e);
        }
    }

    synchronized void notifyListeners(Long lastMessageId, Long messageId, String messageStatus) {
        Iterator i = this.listeners.iterator();
        while (i.hasNext()) {
            ComBusCallbacks l = (ComBusCallbacks)i.next();
            l.onBeaconResponse(lastMessageId, messageId, messageStatus);
        }
    }

    @Override
    public final synchronized ComBus addListener(ComBusCallbacks listenerObj) {
        listeners.add(listenerObj);
        return this;
    }

    /**
     * Returns null on socket, host or IO failure or when no reply arrives. Returns an empty object
     * when the reply is not valid JSON, which PollLoop then treats as an unknown response.
     */
    protected final JSONObject pingServer(long lastMessageId, double replyTimeoutSecs) {
        JSONObject res = null;
        // use local socket, server is specified by host and port
        DatagramSocket socket = null;

        try {
            try {
                socket = new DatagramSocket();
                // The receive buffer is 1024 bytes, so any longer reply datagram is cut short and
                // will likely fail JSON parsing.
                socket.setReceiveBufferSize(256);
                socket.setSendBufferSize(1024);

                // prepare json request
                String data = null;
                InetAddress ipAddress = InetAddress.getByName(this.host);

                // build data to be sent
                JSONObject dataJson = new JSONObject();
                dataJson.put("app_id", this.session.getAppId());
                dataJson.put("sid", this.session.getSessionId());
                dataJson.put("last_id", lastMessageId);

                data = dataJson.toString();

                // request datagram to be sent
                DatagramPacket requestPacket = new DatagramPacket(data.getBytes(), data.getBytes().length, ipAddress, this.port);

                // send data
                socket.send(requestPacket);
                log.debug("do ping");
                log.logValue("sendPacket", data + " (" + this.host + ":" + this.port + ")");

                // reply must be in limited size
                byte buffer[] = new byte[1024];
                // reply datagram that can be read
                DatagramPacket replyPacket = new DatagramPacket(buffer, buffer.length);

                String reply = null;

                // create time out for socket read
                socket.setSoTimeout(1000);

                // read with 1 sec socket timeout until data arrives,
                // the reply timeout passes or the bus is stopped
                Date startedAt = new Date();

                log.debug("wait");
                log.logValue("replyTimeoutSecs", replyTimeoutSecs);
                do {
                    try {
                        // wait for read with 1 sec timeout
                        socket.receive(replyPacket);
                        log.debug("data received");
                        reply = new String(replyPacket.getData(), 0, replyPacket.getLength(), "UTF-8");
                        log.logValue("data", reply);
                        break;
                    } catch (SocketTimeoutException ex) {
                        // check we are not wait too long here
                        // and wait again
                        if ((new Date().getTime() - startedAt.getTime()) >= (replyTimeoutSecs * 1000)) {
                            log.debug("timeout " + ex);
                            break;
                        }
                    }
                    synchronized (this) {
                        if (stopped) {
                            break;
                        }
                    }
                } while (true);

                if (reply != null) {
                    res = new JSONObject(reply);
                }
            } catch (UnknownHostException ex) {
                log.logException(ex);
            } catch (SocketException ex) {
                // no way to create or bind socket
                // will retry in some time
                log.logException(ex);
            } catch (JSONException ex) {
                // should better retry after some time
                res = new JSONObject();
                log.logException(ex);
            } catch (IOException ex) {
                log.logException(ex);
            }
        } finally {
            if (socket != null) {
                socket.close();
            }
        }

        return res;
    }

    // need for synchronized in case of thread safe execution, so methods
    // waiting and notifyListeners will be on same lock
    @Override
    public final synchronized void stop() {
        stopped = true;
        this.listeners.clear();

        // fire waiting thread
        this.notify();
    }

    @Override
    public final synchronized void start(long lastReceivedMessageId, double replyTimeoutSecs, boolean skipFirstPing) {
        if (stopped) {
            throw new RuntimeException("unable to start, was shutted down, use a new object");
        }

        log.logValue("ping lastDownloadedMessageId", lastReceivedMessageId);
        log.logValue("timeoutSecs", replyTimeoutSecs);

        // Every call starts a new worker thread. Two calls on one bus give two loops polling at
        // the same time.
        new WorkerThread(new PollLoop(this, skipFirstPing, replyTimeoutSecs, lastReceivedMessageId)).start();
    }
}
