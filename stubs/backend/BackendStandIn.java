/*
 * All calls share in-memory JSON arrays that are seeded at construction and changed in place.
 * answer runs under a lock on this object, so requests touch that state one at a time. New account
 * and ticket ids are the array size plus one. A non-POST or unknown call gets an empty 404, and
 * every refusal is a bare success false object.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the app's JSON server (UtilHelper.getUrl_server()), which can't be had here.
 * It answers the calls the app makes, from state kept in memory and seeded from seed.json beside
 * this file. Each request body is the Base64 of a JSON object, as UtilHelper.encodeData writes it;
 * replies are plain JSON. It speaks HTTPS only, with the self-signed certificate for
 * app.backend.example in backend.p12 beside this file, which clients trust through trustManagers().
 * The app reaches it through Ion's proxy setting: the port answers CONNECT and tunnels to the HTTPS
 * server; any path outside /api/ answers 404.
 * By hand: java -cp CLASSPATH backend.BackendStandIn PORT
 */
public class BackendStandIn implements HttpHandler {
    private static final char[] STORE_PASSWORD = "standin".toCharArray();
    private final HttpsServer server;
    private final ServerSocket proxy;
    private final JsonArray accounts;
    private final JsonArray announcements;
    private final JsonArray chats;
    private final JsonArray tickets = new JsonArray();
    private final JsonObject setting;
    private final Map<String, byte[]> photos = new HashMap<>();

    private BackendStandIn(int port) throws IOException {
        JsonObject seed = JsonParser.parseReader(new InputStreamReader(
                BackendStandIn.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        accounts = seed.getAsJsonArray("accounts");
        announcements = seed.getAsJsonArray("announcements");
        chats = seed.getAsJsonArray("chats");
        setting = seed.getAsJsonObject("setting");
        try {
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore(), STORE_PASSWORD);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), null, null);
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        server.createContext("/", this);
        server.start();
        proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(this::acceptTunnels).start();
    }

    private static KeyStore keyStore() throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(BackendStandIn.class.getResourceAsStream("backend.p12"), STORE_PASSWORD);
        return store;
    }

    /** Trust managers that accept this stand-in's certificate, for its clients. */
    public static TrustManager[] trustManagers() throws IOException, GeneralSecurityException {
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore());
        return trust.getTrustManagers();
    }

    /** Answers each CONNECT on the proxy port by joining the connection to the HTTPS server. */
    private void acceptTunnels() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                new Thread(() -> tunnel(client)).start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void tunnel(Socket client) {
        try (Socket target = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) {
                int next = in.read();
                if (next < 0) {
                    return;
                }
                head.append((char) next);
            }
            if (!head.toString().startsWith("CONNECT ")) {
                client.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread back = new Thread(() -> copy(target, client));
            back.start();
            copy(client, target);
            back.join();
        } catch (IOException | InterruptedException e) {
            // the client or the server went away
        } finally {
            try {
                client.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    private static void copy(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // the other side closed
        }
    }

    public static BackendStandIn start(int port) throws IOException {
        return new BackendStandIn(port);
    }

    /** The proxy port, which tunnels CONNECT requests to the HTTPS server. */
    public int getPort() {
        return proxy.getLocalPort();
    }

    public void stop() throws IOException {
        proxy.close();
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Backend stand-in, an HTTPS proxy on 127.0.0.1:" + start(Integer.parseInt(args[0])).getPort());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JsonObject reply = null;
        if ("POST".equals(exchange.getRequestMethod()) && path.startsWith("/api/")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            JsonObject request = body.isEmpty() ? new JsonObject()
                    : JsonParser.parseString(new String(Base64.getDecoder().decode(body), StandardCharsets.UTF_8)).getAsJsonObject();
            synchronized (this) {
                reply = answer(path.substring("/api/".length()), request);
            }
        }
        byte[] out = reply == null ? new byte[0] : reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, out.length == 0 ? -1 : out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private JsonObject answer(String call, JsonObject request) {
        switch (call) {
            case "personnel/auth": return auth(request);
            case "user/register": return register(request);
            case "personnel/ticket_list": return ticketList(request);
            case "personnel/ticket_new": return ticketNew(request);
            case "personnel/ticket_detail": return ticketDetail(request);
            case "personnel/ticket_store": return ticketStore(request);
            case "user/chat_list": return chatList(request);
            case "user/chat_detail": return chatDetail(request);
            case "user/chat_store": return chatStore(request);
            case "personnel/announcement": return list("data", announcements);
            case "personnel/change_password": return changePassword(request);
            case "personnel/profile": return profile(request);
            default: return null;
        }
    }

    private JsonObject auth(JsonObject request) {
        JsonObject account = findBy("email", text(request, "email"));
        if (account == null || !text(account, "password").equals(text(request, "password"))) {
            return result(false);
        }
        return signedIn("personnel", account);
    }

    private JsonObject register(JsonObject request) {
        String[] fields = {"username", "name", "email", "password", "phone"};
        for (String field : fields) {
            if (text(request, field).isEmpty()) {
                return result(false);
            }
        }
        if (findBy("email", text(request, "email")) != null) {
            return result(false);
        }
        JsonObject account = new JsonObject();
        account.addProperty("id", accounts.size() + 1);
        for (String field : fields) {
            account.addProperty(field, text(request, field));
        }
        account.addProperty("created_at", now());
        account.add("updated_at", JsonNull.INSTANCE);
        accounts.add(account);
        return signedIn("user", account);
    }

    /** A success that carries the account, less its password, under the key given, and the setting. */
    private JsonObject signedIn(String key, JsonObject account) {
        JsonObject copy = account.deepCopy();
        copy.remove("password");
        JsonObject reply = result(true);
        reply.add(key, copy);
        reply.add("setting", setting);
        return reply;
    }

    /** A ticket's own detail is its first message; last_chat is its newest reply, or null. */
    private JsonObject ticketList(JsonObject request) {
        JsonArray data = new JsonArray();
        for (JsonElement element : tickets) {
            JsonObject ticket = element.getAsJsonObject();
            if (text(ticket, "personnel_id").equals(text(request, "personnel_id"))) {
                JsonArray messages = ticket.getAsJsonArray("detail");
                JsonObject row = new JsonObject();
                for (String field : new String[]{"id", "subject", "photo"}) {
                    row.add(field, ticket.get(field));
                }
                row.add("detail", messages.get(0).getAsJsonObject().get("detail"));
                row.add("last_chat", messages.size() > 1 ? messages.get(messages.size() - 1) : JsonNull.INSTANCE);
                data.add(row);
            }
        }
        return list("data", data);
    }

    private JsonObject ticketNew(JsonObject request) {
        JsonObject personnel = findBy("id", text(request, "personnel_id"));
        if (personnel == null || text(request, "subject").isEmpty() || text(request, "detail").isEmpty()) {
            return result(false);
        }
        JsonObject ticket = new JsonObject();
        ticket.addProperty("id", tickets.size() + 1);
        ticket.add("personnel_id", personnel.get("id"));
        ticket.addProperty("subject", text(request, "subject"));
        ticket.add("photo", personnel.get("photo"));
        ticket.add("detail", new JsonArray());
        ticket.getAsJsonArray("detail").add(message(personnel, "detail", text(request, "detail")));
        tickets.add(ticket);
        return result(true);
    }

    private JsonObject ticketDetail(JsonObject request) {
        JsonObject ticket = ticket(text(request, "id"));
        return list("detail", ticket == null ? new JsonArray() : ticket.getAsJsonArray("detail"));
    }

    private JsonObject ticketStore(JsonObject request) {
        JsonObject personnel = findBy("id", text(request, "personnel_id"));
        JsonObject ticket = ticket(text(request, "id"));
        if (personnel == null || ticket == null || text(request, "detail").isEmpty()) {
            return result(false);
        }
        ticket.getAsJsonArray("detail").add(message(personnel, "detail", text(request, "detail")));
        return result(true);
    }

    /** Every account that has exchanged a message with "id", with the newest of those messages. */
    private JsonObject chatList(JsonObject request) {
        String id = text(request, "id");
        JsonArray data = new JsonArray();
        for (JsonElement element : accounts) {
            JsonObject partner = element.getAsJsonObject();
            JsonObject last = null;
            for (JsonElement chat : between(id, text(partner, "id"))) {
                last = chat.getAsJsonObject();
            }
            if (last != null) {
                JsonObject row = new JsonObject();
                row.add("id", partner.get("id"));
                row.add("name", partner.get("name"));
                row.add("photo", partner.get("photo"));
                JsonObject lastChat = new JsonObject();
                lastChat.add("messages", last.get("detail"));
                lastChat.add("created_at", last.get("created_at"));
                row.add("last_chat", new JsonArray());
                row.getAsJsonArray("last_chat").add(lastChat);
                data.add(row);
            }
        }
        return list("data", data);
    }

    private JsonObject chatDetail(JsonObject request) {
        return list("data", between(text(request, "from_id"), text(request, "to_id")));
    }

    private JsonObject chatStore(JsonObject request) {
        JsonObject from = findBy("id", text(request, "from_id"));
        JsonObject to = findBy("id", text(request, "to_id"));
        if (from == null || to == null || text(request, "messages").isEmpty()) {
            return result(false);
        }
        JsonObject chat = message(from, "detail", text(request, "messages"));
        chat.add("to_id", to.get("id"));
        chats.add(chat);
        return result(true);
    }

    private JsonObject changePassword(JsonObject request) {
        JsonObject account = findBy("id", text(request, "personnel_id"));
        String newPassword = text(request, "new_password");
        if (account == null || !text(account, "password").equals(text(request, "old_password"))
                || newPassword.isEmpty() || !newPassword.equals(text(request, "confirm_password"))) {
            return result(false);
        }
        account.addProperty("password", newPassword);
        return result(true);
    }

    /** "name" is the guardian's; fields the request leaves out keep their stored values. */
    private JsonObject profile(JsonObject request) {
        JsonObject account = findBy("id", text(request, "personnel_id"));
        if (account == null || text(request, "email").isEmpty()) {
            return result(false);
        }
        if (request.has("name")) {
            account.addProperty("parent_name", text(request, "name"));
        }
        for (String field : new String[]{"email", "address", "phone", "asal"}) {
            if (request.has(field)) {
                account.addProperty(field, text(request, field));
            }
        }
        if (!text(request, "photo").isEmpty()) {
            String name = "personnel_" + text(account, "id") + "_" + (photos.size() + 1) + ".png";
            photos.put(name, Base64.getDecoder().decode(text(request, "photo")));
            account.addProperty("photo", name);
        }
        account.addProperty("updated_at", now());
        JsonObject data = new JsonObject();
        for (String field : new String[]{"parent_name", "email", "address", "phone", "asal", "photo"}) {
            data.add(field, account.get(field));
        }
        JsonObject reply = result(true);
        reply.add("data", data);
        return reply;
    }

    private JsonArray between(String one, String other) {
        JsonArray found = new JsonArray();
        for (JsonElement element : chats) {
            JsonObject chat = element.getAsJsonObject();
            String from = text(chat, "from_id");
            String to = text(chat, "to_id");
            if ((from.equals(one) && to.equals(other)) || (from.equals(other) && to.equals(one))) {
                JsonObject row = chat.deepCopy();
                row.add("name", findBy("id", from).get("name"));
                found.add(row);
            }
        }
        return found;
    }

    private JsonObject ticket(String id) {
        for (JsonElement element : tickets) {
            if (text(element.getAsJsonObject(), "id").equals(id)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject findBy(String field, String value) {
        for (JsonElement element : accounts) {
            if (text(element.getAsJsonObject(), field).equals(value)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject message(JsonObject sender, String field, String text) {
        JsonObject message = new JsonObject();
        message.add("from_id", sender.get("id"));
        message.addProperty(field, text);
        message.addProperty("created_at", now());
        message.add("name", sender.get("name"));
        return message;
    }

    private static String text(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static JsonObject list(String field, JsonArray rows) {
        JsonObject reply = new JsonObject();
        reply.add(field, rows);
        return reply;
    }

    private static JsonObject result(boolean success) {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", success);
        return reply;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
