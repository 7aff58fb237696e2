// Stand-in for the app's backend server, which can't be had: a small HTTP server on this machine
// that answers /register, /tinyfriends and /msgsender in the JSON shapes of GsonClasses. The push
// service is not rebuilt: what the server would hand to it is kept in pushes, for a test to read.
package stubs;

import com.fennotix.messenger.GsonClasses;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BackendServer {

    /** What the server hands to the push service for one device. */
    public static class Push {
        public final String regId;
        public final Map<String, String> data = new LinkedHashMap<>();

        Push(String regId, String msg, String callerId, String callerName) {
            this.regId = regId;
            data.put("msg", msg);
            data.put("callerId", callerId);
            if (callerName != null) {
                data.put("callerName", callerName);
            }
        }
    }

    /** Registered users by their last 10 digits: registration id and email. */
    public final Map<String, String[]> users = new ConcurrentHashMap<>();
    public final List<Push> pushes = new CopyOnWriteArrayList<>();
    private final Gson gson = new Gson();
    private final HttpServer server;

    public BackendServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/register", exchange -> answer(exchange, register(
                read(exchange, GsonClasses.RegWithUsReq.class))));
        server.createContext("/tinyfriends", exchange -> answer(exchange, friends(
                read(exchange, GsonClasses.Contacts.class))));
        server.createContext("/msgsender", exchange -> {
            GsonClasses.InitiateCallRes res = new GsonClasses.InitiateCallRes();
            try {
                res.status = send(read(exchange, GsonClasses.Msgdataset.class));
            } catch (JsonParseException | NullPointerException e) {
                res.status = 2;
            }
            answer(exchange, res);
        });
        server.start();
    }

    /** The address to give the app's "messenger.backend" setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    static String last10(String number) {
        String digits = number.replaceAll("\\D", "");
        return digits.length() > 10 ? digits.substring(digits.length() - 10) : digits;
    }

    private GsonClasses.RegWithUsRes register(GsonClasses.RegWithUsReq req) {
        GsonClasses.RegWithUsRes res = new GsonClasses.RegWithUsRes();
        res.isNewUser = users.put(last10(req.mynumber), new String[] {req.regId, req.email}) == null;
        return res;
    }

    private GsonClasses.ContactsResultNumber friends(GsonClasses.Contacts req) {
        GsonClasses.ContactsResultNumber res = new GsonClasses.ContactsResultNumber();
        res.numbersString = new ArrayList<>();
        for (String number : req.numbers) {
            String[] user = users.get(last10(number));
            if (user != null) {
                res.numbersString.add(number);
                if (req.isNewUser) {
                    pushes.add(new Push(user[0], "have installed this app.", last10(req.userNumber), null));
                }
            }
        }
        return res;
    }

    private int send(GsonClasses.Msgdataset req) {
        String[] user = users.get(last10(req.friendsno));
        if (user == null) {
            return 1;
        }
        pushes.add(new Push(user[0], req.msg, last10(req.mynumber), req.sendername));
        return 0;
    }

    private <T> T read(HttpExchange exchange, Class<T> type) {
        return gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), type);
    }

    private void answer(HttpExchange exchange, Object body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
