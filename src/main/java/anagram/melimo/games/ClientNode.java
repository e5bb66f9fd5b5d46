/*
 * Wraps a Socket.IO client that forwards server events to a single ClientCallback. ClientNodeInit
 * stores the session id and URL, and setClientCallback stores the listener. Both must run before
 * connect, because connect reads those fields. connect builds the socket on a background thread,
 * registers the event handlers and sends the session id. send, pong and checkstate then act on the
 * socket that connect created. send and pong emit only while connected, and they report exceptions
 * through onDisconnect.
 */
package anagram.melimo.games;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;

public class ClientNode{

    /**
     * Sent once, as the text "id_session:<id>", right after the connection is requested.
     */
    private String id_session;
    private String monUrl;
    /**
     * Assigned on connect's worker thread and null until then, so send, pong and checkstate depend
     * on connect having run.
     */
    private Socket monsocket;
    /**
     * The handlers registered in connect call this without a null check, so it has to be set
     * before connect.
     */
    private ClientCallback listener = null;

    /**
     * onMessage gets the first argument of a "message" event as a string, and onPing fires on
     * "alive". onDisconnect gets either a fixed text or an exception message, and onConnectError
     * gets the URI parse error.
     */
    public interface ClientCallback {
        void onConnectError(String message);
        void onDisconnect(String message);
        void onConnect();
        void onMessage(String message);
        void onPing();
    }

    /**
     * An ordinary method rather than a constructor, so it has to be called explicitly before
     * connect.
     */
    public void ClientNodeInit(String id_session, String monUrl){
        this.id_session = id_session;
        this.monUrl = monUrl;
    }


    public void connect(){
        // Setup runs off the calling thread, so connect returns at once and monsocket may still be
        // null just after it returns.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String[] transports = {"websocket", "flashsocket", "htmlfile", "xhr-multipart", "xhr-polling", "jsonp-polling", "polling"};
                    IO.Options opts = new IO.Options();
                    // forceNew asks for a fresh manager instead of reusing one cached for the same
                    // URL. Reconnection retries after 1000 ms, and the timeout is 60000 ms.
                    opts.forceNew = true;
                    opts.reconnection = true;
                    opts.reconnectionDelay = 1000;
                    opts.timeout = 60000;
                    opts.transports = transports;
                    opts.upgrade = true;

                    // A malformed URL throws URISyntaxException here, which is reported through
                    // onConnectError below.
                    monsocket = IO.socket(monUrl, opts);

                    monsocket.on("message", new Emitter.Listener() {

                        @Override
                        public void call(Object... args) {
                            // Only the first event argument is forwarded, converted with toString.
                            listener.onMessage(args[0].toString());
                        }
                    });

                    monsocket.on("connect", new Emitter.Listener() {

                        @Override
                        public void call(Object... args) {
                            listener.onConnect();
                        }
                    });

                    // The server's "alive" event is a heartbeat, and the app is expected to answer
                    // it through pong.
                    monsocket.on("alive", new Emitter.Listener() {

                        @Override
                        public void call(Object... args) {
                            listener.onPing();
                        }
                    });

                    monsocket.on("disconnect", new Emitter.Listener() {

                        @Override
                        public void call(Object... args) {
                            listener.onDisconnect("Client deconnecté");
                        }
                    });

                    monsocket.connect();
                    // Socket.send emits the text as a "message" event while the connection opens
                    // asynchronously.
                    monsocket.send("id_session:" + id_session);

                } catch (URISyntaxException e) {
                    listener.onConnectError(e.getMessage());
                }
            }
        }).start();
    }

    public void send(String message){
        try {
            // When the socket is not connected, the message is dropped and the socket is
            // disconnected instead.
            if (monsocket.connected()) {
                monsocket.emit("message", message);
            } else {
                monsocket.disconnect();
            }
        } catch (Exception e) {
            // Catches, for example, a NullPointerException when connect has not yet assigned
            // monsocket.
            if (listener != null)
                listener.onDisconnect(e.getMessage());
        }
    }


    /**
     * Answers the server heartbeat with an "alive" event, using the same connected-or-disconnect
     * rule as send.
     */
    public void pong(){
        try {
            if (monsocket.connected()) {
	            monsocket.emit("alive", "alive");
            } else {
            	monsocket.disconnect();
            }
        } catch (Exception e) {
            if (listener != null)
                listener.onDisconnect(e.getMessage());
        }
    }

    public void disconnect(){
        if (monsocket != null)
            monsocket.disconnect();
    }

    /**
     * Returns Socket.IO's connected flag and requires that connect has already created the socket.
     */
    public boolean checkstate(){
        return monsocket.connected();
    }

    public void setClientCallback(final ClientCallback listener) {
        this.listener = listener;
    }
}
