// Stand-in for the ThinCloud cloud service (it can't be had here): an in-process service that keeps
// accounts, verification and reset codes, access tokens, devices, user files and device commands in
// memory, and answers the SDK's HTTP requests from them as an OkHttp interceptor, so no request
// leaves the process. Codes are "sent" by writing them to the log (tag "ThincloudCloud"). Errors
// carry the body {error, message, statusCode}. A voice assistant's side: sendCommand queues a
// command for a device's owner, command reads it back with the app's answer.
package co.yonomi.thincloud.tcsdk.cloud;

import android.os.SystemClock;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import co.yonomi.thincloud.tcsdk.thincloud.models.Command;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.ResponseBody;
import okio.Buffer;

public final class Cloud implements Interceptor {
    /**
     * The .invalid top-level domain is reserved and never resolves, unlike the real ThinCloud
     * endpoint, so even a request that reached the network from this base URL could not reach any
     * server.
     */
    public static final String BASE_URL = "https://thincloud.invalid/v1/";
    private static final String TAG = "ThincloudCloud";
    private static final long TOKEN_LIFETIME_MS = 60 * 60 * 1000;
    private static final Cloud CLOUD = new Cloud();

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, JsonObject> commands = new HashMap<>();
    private Runnable commandListener;

    private static final class Account {
        final JsonObject user = new JsonObject();
        final Map<String, JsonObject> devices = new LinkedHashMap<>();
        final Map<String, String> files = new HashMap<>();
        final List<String> queue = new ArrayList<>();
        String password;
        boolean verified;
        String code;
        String resetCode;
    }

    private static final class Session {
        final Account account;
        final long expiresAt;

        Session(Account account, long expiresAt) {
            this.account = account;
            this.expiresAt = expiresAt;
        }
    }

    private static final class Answer {
        final int code;
        final String body;

        Answer(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    private Cloud() {
    }

    public static Cloud get() {
        return CLOUD;
    }

    @Override
    public okhttp3.Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String body = "";
        if (request.body() != null) {
            Buffer buffer = new Buffer();
            request.body().writeTo(buffer);
            body = buffer.readUtf8();
        }
        List<String> path = request.url().pathSegments();
        Answer answer = answer(request.method(), path.subList(1, path.size()), body,
                request.header("Authorization"));
        return new okhttp3.Response.Builder()
                .request(request)
                .protocol(Protocol.HTTP_1_1)
                .code(answer.code)
                .message(reason(answer.code))
                .body(ResponseBody.create(answer.body, MediaType.get("application/json")))
                .build();
    }

    private synchronized Answer answer(String method, List<String> path, String body, String auth) {
        JsonObject in;
        try {
            in = JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException notAnObject) {
            in = new JsonObject();
        }
        switch (method + " " + String.join("/", path)) {
            case "POST oauth/tokens":
                return signIn(in);
            case "POST users":
                return createUser(in);
            case "POST users/verify":
                return verify(in);
            case "POST users/resend":
                return sendCode(account(in), false);
            case "POST users/reset":
                return sendCode(account(in), true);
            case "POST users/reset/verify":
                return resetPassword(in);
            default:
                break;
        }
        Account me = signedIn(auth);
        if (me == null) {
            return error(401, "NotAuthorizedException: Access token is missing, invalid or expired.");
        }
        String last = path.get(path.size() - 1);
        if (path.get(0).equals("devices")) {
            return devices(me, method, path.size() > 1 ? last : null, in);
        }
        if (path.size() == 4 && path.get(2).equals("files")) {
            if (method.equals("PUT")) {
                me.files.put(last, body);
                return new Answer(200, "{}");
            }
            String file = me.files.get(last);
            return file == null ? error(404, "File " + last + " not found.") : new Answer(200, file);
        }
        if (path.size() != 2 || !last.equals("@me") && !last.equals(me.user.get("userId").getAsString())) {
            return error(404, "User " + last + " not found.");
        }
        switch (method) {
            case "GET":
                return ok(200, me.user);
            case "PUT":
                return updateUser(me, in);
            case "DELETE":
                accounts.values().remove(me);
                sessions.values().removeIf(session -> session.account == me);
                return new Answer(204, "");
            default:
                return error(404, method + " " + String.join("/", path) + " not found.");
        }
    }

    private Answer createUser(JsonObject in) {
        String email = text(in, "email");
        if (email == null || text(in, "password") == null) {
            return error(400, "InvalidParameterException: email and password are required.");
        }
        if (accounts.containsKey(email)) {
            return error(400, "UsernameExistsException: An account with the given email already exists.");
        }
        Account account = new Account();
        account.user.addProperty("userId", UUID.randomUUID().toString());
        account.user.addProperty("email", email);
        if (in.has("name")) {
            account.user.add("name", in.get("name"));
        }
        // A new account has no custom fields until an update sets them.
        if (in.has("custom")) {
            account.user.add("custom", in.get("custom"));
        }
        account.password = text(in, "password");
        accounts.put(email, account);
        sendCode(account, false);
        return ok(201, account.user);
    }

    private Answer verify(JsonObject in) {
        Account account = account(in);
        if (account == null) {
            return error(404, "UserNotFoundException: User does not exist.");
        }
        if (account.code == null || !account.code.equals(text(in, "confirmationCode"))) {
            return error(400, "CodeMismatchException: Invalid verification code provided, please try again.");
        }
        account.verified = true;
        account.code = null;
        return new Answer(204, "");
    }

    private Answer sendCode(Account account, boolean reset) {
        if (account == null) {
            return error(404, "UserNotFoundException: User does not exist.");
        }
        String code = String.format(Locale.US, "%06d", random.nextInt(1_000_000));
        String email = account.user.get("email").getAsString();
        if (reset) {
            account.resetCode = code;
            Log.i(TAG, "Password reset code for " + email + ": " + code);
        } else {
            account.code = code;
            Log.i(TAG, "Verification code for " + email + ": " + code);
        }
        return new Answer(204, "");
    }

    private Answer resetPassword(JsonObject in) {
        Account account = account(in);
        if (account == null) {
            return error(404, "UserNotFoundException: User does not exist.");
        }
        if (account.resetCode == null || !account.resetCode.equals(text(in, "confirmationCode"))) {
            return error(400, "CodeMismatchException: Invalid verification code provided, please try again.");
        }
        if (text(in, "password") == null) {
            return error(400, "InvalidParameterException: password is required.");
        }
        account.password = text(in, "password");
        account.resetCode = null;
        return new Answer(204, "");
    }

    private Answer signIn(JsonObject in) {
        Account account = account(in);
        if (account == null || !account.password.equals(text(in, "password"))) {
            return error(400, "NotAuthorizedException: Incorrect username or password.");
        }
        if (!account.verified) {
            return error(400, "UserNotConfirmedException: User is not confirmed.");
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, new Session(account, SystemClock.elapsedRealtime() + TOKEN_LIFETIME_MS));
        JsonObject answer = new JsonObject();
        answer.addProperty("access", token);
        return ok(200, answer);
    }

    private Answer updateUser(Account me, JsonObject in) {
        String email = text(in, "email");
        String current = me.user.get("email").getAsString();
        if (email != null && !email.equals(current)) {
            if (accounts.containsKey(email)) {
                return error(400, "UsernameExistsException: An account with the given email already exists.");
            }
            accounts.put(email, accounts.remove(current));
            me.user.addProperty("email", email);
        }
        if (in.has("name")) {
            me.user.add("name", in.get("name"));
        }
        if (in.has("custom") && !me.user.has("custom")) {
            me.user.add("custom", new JsonObject());
        }
        merge(me.user.getAsJsonObject("custom"), in);
        return ok(200, me.user);
    }

    private Answer devices(Account me, String method, String id, JsonObject in) {
        if (id == null && method.equals("GET")) {
            JsonArray list = new JsonArray();
            me.devices.values().forEach(list::add);
            return new Answer(200, list.toString());
        }
        if (id == null) {
            JsonObject device = new JsonObject();
            device.addProperty("deviceId", UUID.randomUUID().toString());
            device.add("devicetypeId", in.get("devicetypeId"));
            device.add("physicalId", in.get("physicalId"));
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            device.addProperty("createdAt", format.format(new Date()));
            device.add("custom", new JsonObject());
            merge(device.getAsJsonObject("custom"), in);
            me.devices.put(device.get("deviceId").getAsString(), device);
            return ok(201, device);
        }
        JsonObject device = method.equals("DELETE") ? me.devices.remove(id) : me.devices.get(id);
        if (device == null) {
            return error(404, "Device " + id + " not found.");
        }
        if (method.equals("PUT")) {
            for (String key : new String[] {"devicetypeId", "physicalId"}) {
                if (in.has(key)) {
                    device.add(key, in.get(key));
                }
            }
            merge(device.getAsJsonObject("custom"), in);
        }
        return method.equals("DELETE") ? new Answer(204, "") : ok(200, device);
    }

    /** Queues a command for the owner of deviceId, as a voice assistant does; returns its id. */
    public synchronized String sendCommand(String deviceId, String name, JsonObject request) {
        Account owner = null;
        for (Account account : accounts.values()) {
            if (account.devices.containsKey(deviceId)) {
                owner = account;
            }
        }
        if (owner == null) {
            throw new IllegalArgumentException("No device " + deviceId);
        }
        JsonObject command = new JsonObject();
        String id = UUID.randomUUID().toString();
        command.addProperty("commandId", id);
        command.addProperty("deviceId", deviceId);
        command.addProperty("name", name);
        command.add("request", request);
        command.addProperty("state", "PENDING");
        commands.put(id, command);
        owner.queue.add(id);
        if (commandListener != null) {
            commandListener.run();
        }
        return id;
    }

    /** A command as the cloud keeps it: its state, and the app's result once answered. */
    public synchronized JsonObject command(String commandId) {
        return commands.get(commandId).deepCopy();
    }

    /** Takes the commands queued for the session's user. */
    public synchronized List<Command> takeCommands(String token) {
        List<Command> taken = new ArrayList<>();
        Account me = signedIn("Bearer " + token);
        if (me != null) {
            for (String id : me.queue) {
                taken.add(gson.fromJson(commands.get(id), Command.class));
            }
            me.queue.clear();
        }
        return taken;
    }

    /** Records the app's answer to a command. */
    public synchronized void answer(Command answer) {
        JsonObject given = gson.toJsonTree(answer).getAsJsonObject();
        JsonObject command = given.has("commandId") ? commands.get(given.get("commandId").getAsString()) : null;
        if (command != null) {
            command.add("state", given.get("state"));
            command.add("response", given.get("response"));
        }
    }

    public synchronized void setCommandListener(Runnable listener) {
        commandListener = listener;
    }

    private Account account(JsonObject in) {
        String username = text(in, "username");
        return username == null ? null : accounts.get(username);
    }

    private Account signedIn(String auth) {
        Session session = auth == null || !auth.startsWith("Bearer ") ? null : sessions.get(auth.substring(7));
        return session == null || SystemClock.elapsedRealtime() >= session.expiresAt ? null : session.account;
    }

    /** Sets the "custom" entries of in on custom, leaving the others as they are. */
    private static void merge(JsonObject custom, JsonObject in) {
        if (in.has("custom") && in.get("custom").isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : in.getAsJsonObject("custom").entrySet()) {
                custom.add(entry.getKey(), entry.getValue());
            }
        }
    }

    private static String text(JsonObject in, String key) {
        return in.has(key) && !in.get(key).isJsonNull() ? in.get(key).getAsString() : null;
    }

    private static Answer ok(int code, JsonObject body) {
        return new Answer(code, body.toString());
    }

    private static Answer error(int code, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("error", reason(code));
        body.addProperty("message", message);
        body.addProperty("statusCode", code);
        return new Answer(code, body.toString());
    }

    private static String reason(int code) {
        switch (code) {
            case 200: return "OK";
            case 201: return "Created";
            case 204: return "No Content";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            default: return "Not Found";
        }
    }
}
