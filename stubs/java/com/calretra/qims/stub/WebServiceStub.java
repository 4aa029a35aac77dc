/*
 * Stand-in for the company's JSON web service (ws/server.php), which can't be had here: a small
 * working replacement written from what the app sends and reads. It checks logins against
 * users.json in its data folder, keeps a session per computeridcookie, stores what the app
 * uploads under received/<client>/ (timesheets/<guid>.json, forms/<guid>.json with the form's
 * images beside it), serves the client's published forms from forms.json, and hands out the
 * messages an operator leaves in messages.json, each once. Start it as the README says.
 */
package com.calretra.qims.stub;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceStub {

    /** Response codes as the app's Utility names them. */
    static final int SUCCESS = 0;
    static final int ERROR_WITH_MESSAGE = 2;
    static final int LOGGED_OUT = 3;
    static final int SERVER_ERROR = 4;

    private final Path dataFolder;
    private final HttpServer server;
    /** The user record of each session, by the app's computeridcookie. */
    private final Map<String, JSONObject> sessions = new HashMap<>();

    /** Listens on 127.0.0.1 at the given port, 0 for a free one. */
    public WebServiceStub(int port, Path dataFolder) throws IOException {
        this.dataFolder = dataFolder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ws/server.php", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            answer = call(new JSONObject(body).getJSONObject("HyominOS")).toString();
        } catch (Exception e) {
            answer = "{\"HyominOS\":{\"responsecode\":\"" + SERVER_ERROR + "\",\"message\":" + JSONObject.quote("Server error: " + e)
                    + ",\"response\":[]}}";
        }
        byte[] bytes = answer.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JSONObject call(JSONObject request) throws JSONException, IOException {
        String function = request.getString("function");
        String cookie = request.optString("computeridcookie");
        JSONObject parameters = new JSONObject();
        JSONArray list = request.optJSONArray("parameters");
        for (int i = 0; list != null && i < list.length(); i++) {
            parameters.put(list.getJSONObject(i).getString("name"), list.getJSONObject(i).get("value"));
        }
        if (function.equals("core_login")) {
            return login(cookie, parameters);
        }
        JSONObject user = sessions.get(cookie);
        if (user == null) {
            return answer(LOGGED_OUT, "Your session has ended. Please log in again.", new JSONArray());
        }
        String client = user.getString("client");
        switch (function) {
            case "core_authenticationcheck":
                return answer(SUCCESS, "", new JSONArray());
            case "core_userinfo":
                return answer(SUCCESS, "", new JSONArray().put(new JSONObject()
                        .put("username", user.getString("username")).put("clientname", user.getString("clientname"))));
            case "core_logout":
                sessions.remove(cookie);
                return answer(SUCCESS, "", new JSONArray());
            case "sync_uploadtimesheet":
                return keep(client, "timesheets", parameters.getJSONArray("timesheetlist"));
            case "sync_uploadworkingform":
                return keep(client, "forms", parameters.getJSONArray("workingformlist"));
            case "sync_downloadpublishedforms":
                return publishedForms(client);
            case "sync_downloadformmessages":
                return handOutMessages(client);
            default:
                return answer(ERROR_WITH_MESSAGE, "Unknown function " + function + ".", new JSONArray());
        }
    }

    private JSONObject login(String cookie, JSONObject parameters) throws JSONException, IOException {
        JSONArray users = read("users.json");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("client").equalsIgnoreCase(parameters.optString("clientcode"))
                    && user.getString("login").equals(parameters.optString("login"))
                    && user.getString("password").equals(parameters.optString("password"))) {
                sessions.put(cookie, user);
                return answer(SUCCESS, "", new JSONArray());
            }
        }
        return answer(ERROR_WITH_MESSAGE, "The client, username or password is not correct.", new JSONArray());
    }

    /** Stores each uploaded record as <guid>.json, its images decoded into files beside it. */
    private JSONObject keep(String client, String kind, JSONArray records) throws JSONException, IOException {
        Path folder = dataFolder.resolve("received").resolve(client).resolve(kind);
        Files.createDirectories(folder);
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            String guid = record.getString("guid");
            JSONArray images = record.optJSONArray("images");
            for (int j = 0; images != null && j < images.length(); j++) {
                JSONObject image = images.getJSONObject(j);
                Object encoded = image.remove("imageencoded");
                if (encoded != null) {
                    String file = guid + "-image-" + (j + 1) + ".jpg";
                    Files.write(folder.resolve(file), Base64.getMimeDecoder().decode(encoded.toString()));
                    image.put("file", file);
                }
            }
            Files.write(folder.resolve(guid + ".json"), record.toString(2).getBytes(UTF_8));
        }
        return answer(SUCCESS, "", new JSONArray());
    }

    private JSONObject publishedForms(String client) throws JSONException, IOException {
        JSONArray forms = read("forms.json");
        JSONArray published = new JSONArray();
        for (int i = 0; i < forms.length(); i++) {
            if (forms.getJSONObject(i).getString("client").equalsIgnoreCase(client)) {
                published.put(new JSONObject().put("jsondata", forms.getJSONObject(i).getJSONArray("jsondata")));
            }
        }
        return answer(SUCCESS, "", published);
    }

    /** The client's messages go out once: they leave messages.json as they are handed out. */
    private JSONObject handOutMessages(String client) throws JSONException, IOException {
        JSONArray messages = read("messages.json");
        JSONArray handedOut = new JSONArray();
        JSONArray kept = new JSONArray();
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            if (message.getString("client").equalsIgnoreCase(client)) {
                handedOut.put(new JSONObject().put("msg_guid", message.getString("msg_guid")).put("message", message.getString("message")));
            } else {
                kept.put(message);
            }
        }
        Files.write(dataFolder.resolve("messages.json"), kept.toString(2).getBytes(UTF_8));
        return answer(SUCCESS, "", handedOut);
    }

    private JSONArray read(String name) throws JSONException, IOException {
        return new JSONArray(new String(Files.readAllBytes(dataFolder.resolve(name)), UTF_8));
    }

    private static JSONObject answer(int code, String message, JSONArray response) throws JSONException {
        return new JSONObject().put("HyominOS", new JSONObject()
                .put("responsecode", String.valueOf(code)).put("message", message).put("response", response));
    }

    /** Arguments: the port (8080 unless given) and the data folder (stubs/data unless given). */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/data");
        WebServiceStub stub = new WebServiceStub(port, data);
        System.out.println("Web-service replacement at http://127.0.0.1:" + stub.getPort() + "/ws/server.php, data in " + data.toAbsolutePath());
    }
}
