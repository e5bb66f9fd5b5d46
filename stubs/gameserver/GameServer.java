/*
 * Stand-in for the game's socket.io server (the real one can't be had here), on this machine:
 * TLS on localhost:8333 with a certificate made at start, which this JVM is set to trust.
 * A "message" "id_session:<id>" registers the client under <id>; another "message" whose payload
 * is a JSON array is relayed to the client registered under its first object's "to".
 * It can send an event to a registered session, and records what it received and each disconnect.
 */
package gameserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameServer {

    private static final String PASSWORD = "gameserver";
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final Map<String, SocketIOClient> sessions = new ConcurrentHashMap<>();
    private final SocketIOServer server;

    public GameServer(int port) throws Exception {
        File keyStore = certificate();
        Configuration config = new Configuration();
        config.setHostname("localhost");
        config.setPort(port);
        config.setKeyStoreFormat("PKCS12");
        config.setKeyStorePassword(PASSWORD);
        config.setKeyStore(new FileInputStream(keyStore));
        config.getSocketConfig().setReuseAddress(true);
        server = new SocketIOServer(config);
        server.addEventListener("message", Object.class, (client, data, ack) -> {
            if (data instanceof String && ((String) data).startsWith("id_session:")) {
                sessions.put(((String) data).substring("id_session:".length()), client);
            } else if (data instanceof List && !((List<?>) data).isEmpty() && ((List<?>) data).get(0) instanceof Map) {
                SocketIOClient to = sessions.get(String.valueOf(((Map<?, ?>) ((List<?>) data).get(0)).get("to")));
                if (to != null) {
                    to.sendEvent("message", data);
                }
            }
            received.add(data.toString());
        });
        server.addEventListener("alive", String.class, (client, data, ack) -> received.add("alive:" + data));
        server.addDisconnectListener(client -> received.add("disconnect"));
    }

    // one certificate a JVM: the JVM's TLS keeps the trust store it read first
    private static synchronized File certificate() throws Exception {
        File keyStore = new File("target/gameserver.p12").getAbsoluteFile();
        if (!keyStore.getPath().equals(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.delete();
            int exit = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "30",
                    "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", keyStore.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                    .inheritIO().start().waitFor();
            if (exit != 0) {
                throw new IllegalStateException("keytool exited with " + exit);
            }
            System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        }
        return keyStore;
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop();
    }

    public void send(String session, String event, Object data) {
        sessions.get(session).sendEvent(event, data);
    }
}
