package gateway;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToLongFunction;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import gateway.DataStore.Answer;
import gateway.DataStore.Comment;
import gateway.DataStore.Invite;
import gateway.DataStore.Notice;
import gateway.DataStore.Post;
import gateway.DataStore.Report;
import gateway.DataStore.User;
import gateway.DataStore.Vote;

/**
 * Stands in for the app's backend gateway (POST https://gateway.example/api/gateway), which can't
 * be had. It speaks the app's protocol: one form field "data" holding the AES-256-CBC encrypted,
 * HMAC-SHA256 signed query string that com.wt.vote.security.SecurityUtil builds (multipart with
 * "myPictureN" file parts when files go along), and JSON replies with "iStatus". Each operation
 * does its work on the in-memory DataStore. Uploaded pictures are served back at /files/NAME.
 * Listens on 127.0.0.1 only; any HTTP Basic credentials are accepted.
 */
public class GatewayServer {

    // The same placeholder key material as SecurityUtil's signing branch; they stay placeholders.
    private static final byte[] signIvKeyBytes = new byte[32];
    private static final byte[] signHexKeyBytes = new byte[64];
    private static final String signHashMacKey = "YOUR_SIGN_HMAC_KEY";
    // SecurityUtil keys its key derivation with its own simple class name.
    private static final String keyClassName = "SecurityUtil";

    // Error statuses, all ones ErrorHandler knows.
    static final int BAD_PAYLOAD = -1;        // undecryptable or badly signed request
    static final int BAD_PHONE = -7;          // unknown, taken or mismatching phone number
    static final int BAD_REQUEST = -8;        // missing parameter, unknown id or action not allowed
    static final int TOKEN_INVALID = -203;    // unknown or missing token
    static final int WRONG_CODE = -1002;      // wrong, used or expired verification code
    static final int BAD_INVITE = -1003;      // unknown, used or expired invitation code
    static final int WRONG_PASSWORD = -1004;  // wrong phone or password
    static final int HOT_VOTES = 10;          // a post with this many votes is marked hot

    static class ApiError extends RuntimeException {
        final int status;

        ApiError(int status) {
            super("iStatus " + status);
            this.status = status;
        }
    }

    static class Part {
        String type;
        byte[] bytes;
    }

    /** One decoded request: its parameters, file parts, caller and the address files are served at. */
    private class Req {
        final Map<String, String> params;
        final Map<String, Part> files;
        final String base;
        User user;

        Req(Map<String, String> params, Map<String, Part> files, String base) {
            this.params = params;
            this.files = files;
            this.base = base;
        }

        /** A value sent as null arrives as "null". */
        String opt(String key) {
            String v = params.get(key);
            return v == null || v.equals("null") ? null : v;
        }

        String p(String key) {
            String v = opt(key);
            if (v == null || v.isEmpty()) throw new ApiError(BAD_REQUEST);
            return v;
        }

        int i(String key, int def) {
            try {
                return Integer.parseInt(opt(key).trim());
            } catch (RuntimeException e) {
                return def;
            }
        }

        User user() {
            if (user == null) throw new ApiError(TOKEN_INVALID);
            return user;
        }
    }

    private final HttpServer http;
    final DataStore store = new DataStore();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    private String video, videoTitle;
    private final Map<User, Map<String, Object>> suspended = new HashMap<>();   // the reply a suspended user's requests get

    private GatewayServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::handle);
    }

    /** Starts the stand-in on 127.0.0.1; port 0 takes any free port. */
    public static GatewayServer start(int port) throws IOException {
        GatewayServer server = new GatewayServer(port);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The verification code last "sent by SMS" to the number, or null. */
    public String lastCode(String mobile) {
        synchronized (store) {
            DataStore.Code c = store.codes.get(mobile);
            return c == null ? null : c.code;
        }
    }

    /** An unused invitation code, as the operators would hand one out: the one made at start until it is used, then a new one. */
    public String seedInviteCode() {
        synchronized (store) {
            return store.usableInvite(store.seedInvite) != null ? store.seedInvite : store.newInvite(null).code;
        }
    }

    /** Publishes a release with this version code, which the app must install when mustUpdate. */
    public void setLatestVersion(int versionCode, boolean mustUpdate) {
        synchronized (store) {
            store.latestVersionCode = versionCode;
            store.mustUpdate = mustUpdate ? 1 : 0;
            store.updateDescription = "Version " + versionCode;
        }
    }

    /** The latest feedback (or else report) received, as "reason|desc|target|picture count", or null. */
    public String lastReport(boolean feedback) {
        synchronized (store) {
            List<Report> list = feedback ? store.opinions : store.reports;
            if (list.isEmpty()) return null;
            Report r = list.get(list.size() - 1);
            return r.reason + "|" + r.desc + "|" + r.target + "|" + r.pictures.size();
        }
    }

    /** Mutes the user with this phone, as the operators would; the app reads it from getnotifireddot. */
    public void mute(String mobile, String description) {
        synchronized (store) {
            store.byPhone.get(mobile).isMute = 1;
            store.byPhone.get(mobile).muteDesc = description;
        }
    }

    /** Suspends the user with this phone, as the operators would: each request with their token gets status and the message. */
    public void suspend(String mobile, int status, String message) {
        synchronized (store) {
            Map<String, Object> reply = status(status);
            reply.put("iMsg_zh", message);
            suspended.put(store.byPhone.get(mobile), reply);
        }
    }

    /** Puts a video (its address and title; null for none) at the head of the hot list, as the operators would. */
    public void setVideo(String url, String title) {
        synchronized (store) {
            video = url;
            videoTitle = title;
        }
    }

    /** Marks the post reported for the reason, as the operators would once they uphold a report. */
    public void reportPost(String postId, String reason) {
        synchronized (store) {
            store.posts.get(postId).reportedReason = reason;
        }
    }

    public static void main(String[] args) throws Exception {
        GatewayServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Gateway stand-in at http://127.0.0.1:" + server.port() + "/api/gateway");
        Thread.currentThread().join();
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (ex.getRequestMethod().equals("GET") && path.startsWith("/files/")) {
                DataStore.StoredFile f;
                synchronized (store) {
                    f = store.files.get(path.substring("/files/".length()));
                }
                if (f == null) {
                    ex.sendResponseHeaders(404, -1);
                } else {
                    ex.getResponseHeaders().set("Content-Type", f.type);
                    send(ex, f.bytes);
                }
            } else if (ex.getRequestMethod().equals("POST") && path.equals("/api/gateway")) {
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                send(ex, gateway(ex).getBytes(StandardCharsets.UTF_8));
            } else {
                ex.sendResponseHeaders(404, -1);
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String gateway(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, Part> files = new HashMap<>();
        String data = null;
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            files = multipart(body, contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", ""));
            Part dataPart = files.remove("data");
            if (dataPart != null) data = new String(dataPart.bytes, StandardCharsets.UTF_8);
        } else {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                if (pair.startsWith("data=")) data = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
            }
        }
        Map<String, Object> result;
        synchronized (store) {
            try {
                Req r = new Req(open(data), files, "http://" + ex.getRequestHeaders().getFirst("Host"));
                String token = r.opt("usertoken");
                if (token != null && !token.equals("0")) {
                    r.user = store.byToken.get(token);
                    if (r.user == null) throw new ApiError(TOKEN_INVALID);
                }
                result = suspended.containsKey(r.user) ? suspended.get(r.user) : call(r.params.get("op"), r);
            } catch (ApiError e) {
                result = status(e.status);
            } catch (RuntimeException e) {
                e.printStackTrace();
                result = status(BAD_REQUEST);
            }
        }
        return gson.toJson(result);
    }

    private static Map<String, Part> multipart(byte[] body, String boundary) {
        Map<String, Part> parts = new HashMap<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);   // one char per byte
        String delimiter = "--" + boundary;
        int at = text.indexOf(delimiter);
        while (at >= 0) {
            int start = at + delimiter.length();
            if (text.startsWith("--", start)) break;
            int next = text.indexOf("\r\n" + delimiter, start);
            if (next < 0) break;
            int headEnd = text.indexOf("\r\n\r\n", start);
            String head = text.substring(start, headEnd);
            Part part = new Part();
            part.type = "application/octet-stream";
            String name = null;
            for (String line : head.split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-type:")) part.type = line.substring(13).trim();
                int n = lower.startsWith("content-disposition:") ? line.indexOf("name=\"") : -1;
                if (n >= 0) name = line.substring(n + 6, line.indexOf('"', n + 6));
            }
            part.bytes = text.substring(headEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
            if (name != null) parts.put(name, part);
            at = next + 2;
        }
        return parts;
    }

    // ---- payload (the reverse of SecurityUtil.createSignedPayload and AES256Encrypt) ----

    private static Map<String, String> open(String data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes(signHexKeyBytes, 64), "AES"),
                    new IvParameterSpec(keyBytes(signIvKeyBytes, 32)));
            byte[] plain = cipher.doFinal(Base64.getUrlDecoder().decode(data.trim()));
            // The app pads with bytes of value 1..15 itself and cuts the cipher's own padding off.
            int length = plain.length;
            while (length > 0 && plain[length - 1] >= 0 && plain[length - 1] < 0x10) length--;
            String signed = new String(plain, 0, length, StandardCharsets.US_ASCII);
            int dot = signed.indexOf('.');
            String formatted = signed.substring(dot + 1);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signHashMacKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            if (!hex(mac.doFinal(formatted.getBytes(StandardCharsets.US_ASCII))).equals(signed.substring(0, dot))) {
                throw new ApiError(BAD_PAYLOAD);
            }
            // "0d0a" follows every 128 hex characters that have more after them.
            StringBuilder hexString = new StringBuilder();
            int at = 0;
            while (formatted.length() - at > 128) {
                hexString.append(formatted, at, at + 128);
                at += 132;
            }
            hexString.append(formatted.substring(at));
            String joined = new String(Base64.getUrlDecoder().decode(hexStringToByteArray(hexString.toString())),
                    StandardCharsets.UTF_8);
            Map<String, String> params = new HashMap<>();
            for (String pair : joined.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) params.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
            return params;
        } catch (ApiError e) {
            throw e;
        } catch (Exception e) {
            throw new ApiError(BAD_PAYLOAD);
        }
    }

    /** SecurityUtil.getKeyBytes followed by its hex decoding of the result read as ASCII. */
    private static byte[] keyBytes(byte[] inputKeys, int length) throws Exception {
        Mac hmacSHA512 = Mac.getInstance("HmacSHA512");
        hmacSHA512.init(new SecretKeySpec(keyClassName.getBytes("ASCII"), "HmacSHA512"));
        byte[] signed = hmacSHA512.doFinal(keyClassName.getBytes("ASCII"));
        byte[] outputBytes = new byte[length];
        for (int index = 0; index < length; index++) {
            outputBytes[index] = (byte) (signed[index] ^ inputKeys[index]);
        }
        return hexStringToByteArray(new String(outputBytes, "ASCII"));
    }

    private static byte[] hexStringToByteArray(String s) {
        byte[] data = new byte[s.length() / 2];
        for (int i = 0; i + 1 < s.length(); i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    // ---- operations ----

    private static Map<String, Object> status(int status) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("iStatus", status);
        return m;
    }

    private Map<String, Object> call(String op, Req r) {
        Map<String, Object> res = status(0);
        long now = System.currentTimeMillis();
        switch (op == null ? "" : op) {
            // -- account --
            case "getphoneverificationcode": {
                User u = store.byPhone.get(r.p("mobile"));
                if (u == null && "1".equals(r.opt("isRetrieve"))) throw new ApiError(BAD_PHONE);
                if (u != null) store.sendCode(u.phone);
                res.put("iIsRegister", u != null ? 1 : 0);
                return res;
            }
            case "resendsms":
                res.put("iExpiryTime", store.sendCode(r.p("mobile")));
                return res;
            case "verifywechatphone":
            case "verifyqqphone":
                res.put("iIsRegister", store.byPhone.containsKey(r.p("mobile")) ? 1 : 0);
                res.put("iExpiryTime", store.sendCode(r.p("mobile")));
                return res;
            case "checkinvitationcode":
                if (store.usableInvite(r.opt("invitationCode")) == null) throw new ApiError(BAD_INVITE);
                res.put("iExpiryTime", store.sendCode(r.p("phone")));
                return res;
            case "checkverificationcode": {
                String mobile = r.p("mobile");
                User u = store.byPhone.get(mobile);
                Invite invite = u == null ? store.usableInvite(r.opt("invitationCode")) : null;
                if (u == null && invite == null) throw new ApiError(BAD_INVITE);
                if (!store.useCode(mobile, r.p("verificationCode"))) throw new ApiError(WRONG_CODE);
                if (u == null) {
                    u = store.newUser(mobile);
                    invite.usedBy = u.id;
                }
                String account = store.registrations.remove(r.opt("registerId"));
                if (account != null) link(u, account);
                return login(u, r);
            }
            case "passwordlogin": {
                User u = store.byPhone.get(r.p("mobile"));
                if (u == null || u.password == null || !u.password.equals(r.p("password"))) {
                    throw new ApiError(WRONG_PASSWORD);
                }
                return login(u, r);
            }
            case "verifywechatcode":
            case "verifyqqtoken": {
                String account = op.equals("verifywechatcode") ? "wx:" + r.p("weChatCode") : "qq:" + r.p("accessToken");
                User u = store.byThirdParty.get(account);
                if (u != null) {
                    res = login(u, r);
                } else {
                    String id = store.nextId();
                    store.registrations.put(id, account);
                    res.put("iRegisterId", Integer.parseInt(id));
                }
                res.put("iIsRegister", u != null ? 1 : 0);
                return res;
            }
            case "checkpasswordverificationcode": {
                User u = store.byPhone.get(r.p("mobile"));
                if (u == null) throw new ApiError(BAD_PHONE);
                if (!store.useCode(u.phone, r.p("verificationCode"))) throw new ApiError(WRONG_CODE);
                u.mayRetrieve = true;
                return res;
            }
            case "retrievepassword": {
                User u = store.byPhone.get(r.p("mobile"));
                if (u == null || !u.mayRetrieve) throw new ApiError(WRONG_CODE);
                u.password = r.p("password");
                u.mayRetrieve = false;
                return res;
            }
            case "mobilelogout":
                r.user();
                store.byToken.remove(r.opt("usertoken"));
                return res;
            case "postdevicetoken":
                r.user().deviceToken = r.p("deviceToken");
                return res;
            case "getnotifireddot": {
                User me = r.user();
                int dot = 0;
                for (Notice n : me.notices) if (!n.read) dot = 1;
                res.put("iIsRedDot", dot);
                res.put("iIsMute", me.isMute);
                res.put("iMuteDesc", me.muteDesc);
                return res;
            }
            case "setpassword":
                r.user().password = r.p("password");
                return res;
            case "changepassword": {
                User me = r.user();
                if (me.password == null || !me.password.equals(r.p("oldPassword"))) throw new ApiError(WRONG_PASSWORD);
                me.password = r.p("newPassword");
                return res;
            }
            case "changephonenumber": {
                User u = store.byPhone.get(r.p("oldPhoneNumber"));
                String newPhone = r.p("newPhoneNumber");
                if (u == null || (r.user != null && r.user != u) || store.byPhone.containsKey(newPhone)) {
                    throw new ApiError(BAD_PHONE);
                }
                u.pendingPhone = newPhone;
                res.put("iExpiryTime", store.sendCode(newPhone));
                return res;
            }
            case "checknewphonesms": {
                User me = r.user();
                if (!store.useCode(me.pendingPhone, r.p("verificationCode"))) throw new ApiError(WRONG_CODE);
                if (store.byPhone.containsKey(me.pendingPhone)) throw new ApiError(BAD_PHONE);
                store.byPhone.remove(me.phone);
                me.phone = me.pendingPhone;
                me.pendingPhone = null;
                store.byPhone.put(me.phone, me);
                return res;
            }
            case "bindwechat":
            case "bindqq": {
                User me = r.user();
                boolean weChat = op.equals("bindwechat");
                String account = weChat ? "wx:" + r.p("weChatCode") : "qq:" + r.p("accessToken");
                User owner = store.byThirdParty.get(account);
                if (owner != null && owner != me) throw new ApiError(BAD_REQUEST);
                store.byThirdParty.remove(weChat ? me.weChatKey : me.qqKey);
                link(me, account);
                res.put(weChat ? "iWeChatName" : "iQQName", weChat ? me.weChatName : me.qqName);
                return res;
            }
            case "unbindwechat":
            case "unbindqq": {
                User me = r.user();
                if (op.equals("unbindwechat")) {
                    store.byThirdParty.remove(me.weChatKey);
                    me.weChatKey = me.weChatName = null;
                } else {
                    store.byThirdParty.remove(me.qqKey);
                    me.qqKey = me.qqName = null;
                }
                return res;
            }
            case "accountcancellation": {
                User me = r.user();
                if (!r.p("mobile").equals(me.phone)) throw new ApiError(BAD_PHONE);
                res.put("iExpiryTime", store.sendCode(me.phone));
                return res;
            }
            case "checkinvalidverification": {
                User me = r.user();
                if (!store.useCode(me.phone, r.p("verificationCode"))) throw new ApiError(WRONG_CODE);
                store.cancel(me);
                return res;
            }
            case "getinvitationcode": {
                User me = r.user();
                List<Map<String, Object>> codes = inviteItems(me);
                int apply = 1;
                for (Invite inv : store.invites.values()) {
                    if (me.id.equals(inv.ownerUid) && store.usableInvite(inv.code) != null) apply = 0;
                }
                res.put("iApplyStatus", apply);
                res.put("iInvitationCodeList", codes);
                return res;
            }
            case "requestinvitationcode":
                store.newInvite(r.user().id);
                return res;
            case "homepageword":
                res.put("iWord", store.homepageWord);
                return res;
            case "gethelplist": {
                List<Map<String, Object>> items = new ArrayList<>();
                for (String[] h : store.helpItems) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("iId", h[0]);
                    m.put("iQuestion", h[1]);
                    m.put("iAnswer", h[2]);
                    items.add(m);
                }
                res.put("iHelpList", items);
                return res;
            }
            case "checkappversion": {
                int isNew = r.i("version", 0) < store.latestVersionCode ? 1 : 0;
                res.put("iIsNew", isNew);
                res.put("iIsAndroidMastUpdate", isNew == 1 ? store.mustUpdate : 0);
                res.put("iAndroidUpdateDescri", store.updateDescription);
                return res;
            }
            case "getdefaultavatar": {
                r.user();
                List<Map<String, Object>> avatars = new ArrayList<>();
                for (String name : store.defaultAvatars) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("iAvatarId", name);
                    m.put("iAvatar", url(name, r));
                    avatars.add(m);
                }
                Map<String, Object> category = new LinkedHashMap<>();
                category.put("iId", "1");
                category.put("iCategoryName", "Default");
                category.put("iAvatarList", avatars);
                res.put("iCategoryList", Collections.singletonList(category));
                return res;
            }
            case "changeimgorname": {
                // newName, and defaultAvaId: "0" keeps the avatar, "-1" takes myPicture1, else a default avatar's id
                User me = r.user();
                String name = r.opt("newName");
                if (name != null && !name.trim().isEmpty()) me.name = name.trim();
                String ava = r.opt("defaultAvaId");
                if ("-1".equals(ava) && r.files.containsKey("myPicture1")) me.avatar = keep(r.files.get("myPicture1"));
                else if (store.defaultAvatars.contains(ava)) me.avatar = ava;
                else if (ava != null && !ava.equals("0")) throw new ApiError(BAD_REQUEST);
                res.put("iNewName", me.name);
                res.put("iNewAvaUrl", url(me.avatar, r));
                return res;
            }
            case "postopinion":
            case "postreportinfo":
            case "postreportuser": {
                User me = r.user();
                Report report = new Report();
                report.reporter = me.id;
                report.reason = r.opt("reason");
                report.desc = r.opt("desc");
                for (int k = 1; k <= r.i("picCount", 0); k++) {
                    String name = keep(r.files.get("myPicture" + k));
                    if (!name.isEmpty()) report.pictures.add(name);
                }
                if (op.equals("postopinion")) {
                    store.opinions.add(report);
                    return res;
                }
                report.target = op.equals("postreportinfo") ? post(r.p("topicId")).id : user(r.p("uid")).id;
                me.reported.add(report.target);
                store.reports.add(report);
                return res;
            }

            // -- feeds --
            case "getvotelist":
            case "gethometimelist":
            case "getnewhometimelist":
            case "getpopularlist":
            case "jumptohottopics": {
                List<Post> list = new ArrayList<>();
                String topic = op.equals("jumptohottopics") ? topicName(r.p("topic")) : null;
                long after = op.equals("getnewhometimelist") ? parseLong(r.opt("topicId")) : 0;
                for (Post p : newestFirst()) {
                    boolean timeline = op.equals("gethometimelist") || op.equals("getnewhometimelist");
                    if (timeline && (p.timeLimit != 1 || Long.parseLong(p.id) <= after)) continue;
                    if (topic != null && !p.topics.contains(topic)) continue;
                    list.add(p);
                }
                if (op.equals("getpopularlist")) list.sort((a, b) -> store.votes(b) - store.votes(a));
                List<Map<String, Object>> items = new ArrayList<>();
                List<Post> shown = op.equals("getnewhometimelist") ? list
                        : page(list, p -> Long.parseLong(p.id), r.opt("newId"), r, res, "iNewId");
                for (Post p : shown) items.add(postItem(p, r));
                res.put(op.equals("getpopularlist") ? "iPopularList" : "iTopicList", items);
                if (op.equals("getpopularlist")) {
                    res.put("iHaveVideo", video == null ? 0 : 1);
                    res.put("iVideoId", video == null ? -1 : 1);
                    res.put("iVideo", video);
                    res.put("iVideoTitle", videoTitle);
                } else if (op.equals("jumptohottopics")) {
                    res.put("iIsChildHot", 0);
                }
                return res;
            }

            // -- post detail and voting --
            case "gettopicpostinfo": {
                Post p = post(r.p("topicPostId"));
                User me = r.user;
                p.views++;
                if (me != null) {
                    me.history.remove(p.id);
                    me.history.put(p.id, now);
                    p.viewers.remove(me.id);
                    p.viewers.put(me.id, me.avatar);
                    read(me, r.opt("notifiId"));
                }
                return detail(p, me, r);
            }
            case "getnewanswernoti": {
                Post p = post(r.p("topicPostId"));
                Answer last = null;
                for (String id : p.answers) if (store.answers.get(id).added) last = store.answers.get(id);
                User author = last == null ? null : store.users.get(last.uid);
                res.put("iIsReported", p.reportedReason != null ? 1 : 0);
                res.put("iNewAnswer", last == null ? "" : last.info);
                res.put("iIsEncode", last == null ? 0 : last.encode);
                res.put("iIsAnonymous", 0);
                res.put("iUid", last == null ? "" : last.uid);
                res.put("iPostUid", p.uid);
                res.put("iAvatar", author == null ? "" : url(author.avatar, r));
                res.put("iUName", author == null ? "" : author.name);
                return res;
            }
            case "postvote": {
                User me = r.user();
                Answer a = answer(r.p("answerId"));
                Post p = post(a.postId);
                if (ended(p) || store.votedAnswer(p, me.id) != null) throw new ApiError(BAD_REQUEST);
                Vote v = new Vote();
                v.date = now;
                a.votes.put(me.id, v);
                return res;
            }
            case "cancelvote":
                if (answer(r.p("answerId")).votes.remove(r.user().id) == null) throw new ApiError(BAD_REQUEST);
                return res;
            case "sendvotenotify": {
                User me = r.user();
                Answer a = answer(r.p("answerId"));
                Post p = post(a.postId);
                Vote v = a.votes.get(me.id);
                if (v != null && !v.notified) {
                    v.notified = true;
                    store.notify(store.users.get(p.uid), me, 2, p);
                    if (!a.uid.equals(p.uid)) {
                        Notice n = store.notify(store.users.get(a.uid), me, 1, p);
                        if (n != null) {
                            n.answerInfo = a.info;
                            n.encode = a.encode;
                        }
                    }
                }
                return res;
            }
            case "addnewanswer": {
                User me = r.user();
                Post p = post(r.p("topicPostId"));
                if (ended(p)) throw new ApiError(BAD_REQUEST);
                Answer a = new Answer();
                a.id = store.nextId();
                a.postId = p.id;
                a.uid = me.id;
                a.info = r.p("answerInfo");
                a.encode = r.i("isEncode", 0);
                a.date = now;
                a.added = true;
                if (r.i("answerPic", 0) == 1) a.img = keep(r.files.get("myPicture1"));
                // Adding one's own answer is one's vote on the post.
                if (store.votedAnswer(p, me.id) == null) {
                    Vote v = new Vote();
                    v.date = now;
                    v.notified = true;
                    a.votes.put(me.id, v);
                }
                store.answers.put(a.id, a);
                p.answers.add(a.id);
                Notice n = store.notify(store.users.get(p.uid), me, 2, p);
                if (n != null) {
                    n.answerInfo = a.info;
                    n.encode = a.encode;
                }
                return res;
            }
            case "searchsameanswer": {
                Post p = post(r.p("topicId"));
                String word = r.p("searchWord").toLowerCase();
                List<Map<String, Object>> items = new ArrayList<>();
                for (String id : p.answers) {
                    Answer a = store.answers.get(id);
                    if (text(a.info, a.encode).toLowerCase().contains(word)) {
                        Map<String, Object> m = new LinkedHashMap<>();
                        m.put("iAnswerId", a.id);
                        m.put("iAnswerInfo", a.info);
                        m.put("iIsEncode", a.encode);
                        items.add(m);
                    }
                }
                r.user();
                res.put("iAnswerList", items);
                return res;
            }
            case "addfavorites":
                r.user().favorites.add(post(r.p("topPostId")).id);
                return res;
            case "cancelfavorites":
                r.user().favorites.remove(r.p("topPostId"));
                return res;
            case "getfavoriteslist": {
                List<Post> list = new ArrayList<>();
                for (Post p : newestFirst()) if (r.user().favorites.contains(p.id)) list.add(p);
                res.put("iFavoritesList", postItems(cut(list, r, res), r));
                return res;
            }

            // -- comments --
            case "getcommentformlist": {
                String parent = r.p("commentId");
                postOf(parent);
                List<Comment> list = new ArrayList<>();
                for (Comment c : store.comments.values()) if (c.parentId.equals(parent)) list.add(0, c);
                List<Map<String, Object>> items = new ArrayList<>();
                for (Comment c : cut(list, r, res)) items.add(commentItem(c, r));
                res.put("iCommentList", items);
                return res;
            }
            case "postcommentform": {
                User me = r.user();
                String parentId = r.p("commentId");
                Post p = postOf(parentId);
                Comment target = r.opt("commentFormId") == null ? null : store.comments.get(r.opt("commentFormId"));
                Comment c = new Comment();
                c.id = store.nextId();
                c.parentId = parentId;
                c.uid = me.id;
                c.text = r.p("comment");
                c.date = now;
                if (target != null) c.toUid = target.uid;
                store.comments.put(c.id, c);
                Comment parent = store.comments.get(parentId);
                if (parent == null) {
                    Notice n = store.notify(store.users.get(store.answers.get(parentId).uid), me, 3, p);
                    if (n != null) n.comment = c.text;
                } else {
                    Notice n = store.notify(store.users.get(target != null ? target.uid : parent.uid), me, 8, p);
                    if (n != null) {
                        n.comment = parent.text;
                        n.subComment = c.text;
                    }
                }
                res.put("iCommentList", Collections.singletonList(commentItem(c, r)));
                return res;
            }
            case "postcommentformlike":
            case "cancelcommentformlike": {
                User me = r.user();
                Comment c = store.comments.get(r.p("commentFormId"));
                if (c == null) throw new ApiError(BAD_REQUEST);
                if (op.equals("cancelcommentformlike")) {
                    c.likes.remove(me.id);
                } else if (c.likes.add(me.id)) {
                    boolean top = !store.comments.containsKey(c.parentId);
                    Notice n = store.notify(store.users.get(c.uid), me, top ? 5 : 10, postOf(c.parentId));
                    if (n != null) {
                        if (top) n.comment = c.text;
                        else n.subComment = c.text;
                    }
                }
                return res;
            }

            // -- post creation --
            case "postnewpoticpost": {
                User me = r.user();
                JsonArray options = JsonParser.parseString(r.p("opinionInfo")).getAsJsonArray();
                if (options.size() == 0) throw new ApiError(BAD_REQUEST);
                Post p = new Post();
                p.id = store.nextId();
                p.uid = me.id;
                p.question = r.p("postQuestion").trim();
                p.desc = r.opt("postDesc") == null ? "" : r.opt("postDesc");
                p.date = now;
                if (r.i("day", 0) > 0) {
                    p.timeLimit = 1;
                    p.end = now + r.i("day", 0) * 86400000L;
                }
                // The pictures come first, then as many originals; option pictures follow.
                int count = r.i("countPostImg", 0);
                for (int k = 1; k <= count; k++) {
                    String name = keep(r.files.get("myPicture" + k));
                    if (k <= (count + 1) / 2) p.images.add(name);
                    else p.originals.add(name);
                }
                int next = count + 1;
                for (JsonElement e : options) {
                    JsonObject o = e.getAsJsonObject();
                    Answer a = new Answer();
                    a.id = store.nextId();
                    a.postId = p.id;
                    a.uid = me.id;
                    a.info = o.get("info").getAsString();
                    a.encode = o.has("isEncode") ? o.get("isEncode").getAsInt() : 0;
                    a.date = now;
                    if (o.has("countImg") && o.get("countImg").getAsInt() == 1) a.img = keep(r.files.get("myPicture" + next++));
                    store.answers.put(a.id, a);
                    p.answers.add(a.id);
                }
                if (r.opt("popularInfo") != null) {
                    for (JsonElement e : JsonParser.parseString(r.opt("popularInfo")).getAsJsonArray()) {
                        String name = topicName(e.getAsJsonObject().get("iObjectText").getAsString());
                        if (name.isEmpty() || p.topics.contains(name)) continue;
                        DataStore.Topic t = store.topics.get(name);
                        if (t == null) {
                            t = new DataStore.Topic();
                            t.id = store.nextId();
                            t.name = name;
                            store.topics.put(name, t);
                        }
                        t.count++;
                        p.topics.add(name);
                    }
                }
                if (r.opt("userInfo") != null) p.userInfo = JsonParser.parseString(r.opt("userInfo"));
                store.posts.put(p.id, p);
                res.put("iPoticPostId", p.id);
                return res;
            }
            case "getfollowinguser": {
                List<Map<String, Object>> items = new ArrayList<>();
                for (String uid : r.user().following.keySet()) {
                    User u = store.users.get(uid);
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("iUid", u.id);
                    m.put("iUName", u.name);
                    m.put("iAvatarURL", url(u.avatar, r));
                    items.add(m);
                }
                res.put("iUserList", items);
                return res;
            }
            case "getpopularinfo":
            case "searchtopicwhiletyping": {
                r.user();
                String word = op.equals("searchtopicwhiletyping") ? topicName(r.p("typeWord")).toLowerCase() : "";
                List<DataStore.Topic> list = new ArrayList<>(store.topics.values());
                list.sort((a, b) -> b.count - a.count);
                List<Map<String, Object>> items = new ArrayList<>();
                for (DataStore.Topic t : list) {
                    if (!t.name.toLowerCase().contains(word)) continue;
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("iObjectId", t.id);
                    m.put("iObjectText", "#" + t.name + "#");
                    items.add(m);
                }
                res.put("iPopularInfo", items);
                return res;
            }

            // -- profiles and relations --
            case "getmyaccount": {
                User me = r.user();
                int answered = 0, posted = 0;
                for (Post p : store.posts.values()) {
                    if (store.votedAnswer(p, me.id) != null) answered++;
                    if (p.uid.equals(me.id)) posted++;
                }
                res.put("iCountAnswer", String.valueOf(answered));
                res.put("iCountTopicPost", String.valueOf(posted));
                res.put("iCountFollowed", String.valueOf(me.followers.size()));
                res.put("iCountFollowing", String.valueOf(me.following.size()));
                res.put("iName", me.name);
                res.put("iAvatarURL", url(me.avatar, r));
                res.put("iIsMute", me.isMute);
                res.put("iMuteDesc", me.muteDesc);
                return res;
            }
            case "getuserinfo": {
                User u = user(r.p("uid"));
                User me = r.user;
                read(me, r.opt("notifiId"));
                res.put("iName", u.name);
                res.put("iAvatarURL", url(u.avatar, r));
                res.put("iTopicPostNum", String.valueOf(postsOf(u).size()));
                res.put("iFollowedNum", String.valueOf(u.followers.size()));
                res.put("iFollowingNum", String.valueOf(u.following.size()));
                res.put("iFollowerStatus", DataStore.followStatus(me, u));
                res.put("iIsBlack", DataStore.blackStatus(me, u));
                res.put("iIsReporting", me != null && me.reported.contains(u.id) ? 1 : 0);
                res.put("iIsMute", u.isMute);
                res.put("iMuteDesc", u.muteDesc);
                Map<String, Object> first = new HashMap<>();
                res.put("iTopicPostList", postItems(page(postsOf(u), p -> Long.parseLong(p.id), "-1", null, first, "i"), r));
                res.put("iNewTopicId", first.get("i"));
                res.put("iFollowedList", followItems(page(links(u.followers), Map.Entry::getValue, "-1", null, first, "i"), me, r));
                res.put("iNewFollowedId", first.get("i"));
                res.put("iFollowingList", followItems(page(links(u.following), Map.Entry::getValue, "-1", null, first, "i"), me, r));
                res.put("iNewFollowingId", first.get("i"));
                return res;
            }
            case "getmoretopicpost": {
                User u = user(r.p("uid"));
                res.put("iTopicPostList", postItems(page(postsOf(u), p -> Long.parseLong(p.id), r.opt("newTopicId"), r, res, "iNewTopicId"), r));
                return res;
            }
            case "getmorefollowing":
            case "getmorefollowed": {
                User u = user(r.p("uid"));
                boolean following = op.equals("getmorefollowing");
                List<Map.Entry<String, Long>> list = links(following ? u.following : u.followers);
                String newId = following ? "iNewFollowingId" : "iNewFollowedId";
                List<Map.Entry<String, Long>> shown = page(list, Map.Entry::getValue,
                        r.opt(following ? "newFollowingId" : "newFollowedId"), r, res, newId);
                res.put(following ? "iFollowingList" : "iFollowedList", followItems(shown, r.user, r));
                return res;
            }
            case "getuserfollowing":
            case "getuserfollowed": {
                User me = r.user();
                boolean following = op.equals("getuserfollowing");
                List<Map.Entry<String, Long>> shown = cut(links(following ? me.following : me.followers), r, res);
                res.put(following ? "iFollowingList" : "iFollowedList", followItems(shown, me, r));
                return res;
            }
            case "followuser": {
                User me = r.user();
                User u = user(r.p("uid"));
                if (u == me || DataStore.blackStatus(me, u) != 0) throw new ApiError(BAD_REQUEST);
                if (!me.following.containsKey(u.id)) {
                    long id = store.nextSeq();
                    me.following.put(u.id, id);
                    u.followers.put(me.id, id);
                    store.notify(u, me, 7, null);
                }
                res.put("iFollowStatus", DataStore.followStatus(me, u));
                return res;
            }
            case "cancelfollowuser": {
                User me = r.user();
                User u = user(r.p("uid"));
                me.following.remove(u.id);
                u.followers.remove(me.id);
                res.put("iFollowStatus", DataStore.followStatus(me, u));
                return res;
            }
            case "addblacklist":
            case "removeblacklist": {
                User me = r.user();
                User u = user(r.p("uid"));
                if (u == me) throw new ApiError(BAD_REQUEST);
                if (op.equals("addblacklist")) {
                    me.blocked.put(u.id, store.nextSeq());
                    me.following.remove(u.id);
                    me.followers.remove(u.id);
                    u.following.remove(me.id);
                    u.followers.remove(me.id);
                } else {
                    me.blocked.remove(u.id);
                }
                res.put("iIsBlack", DataStore.blackStatus(me, u));
                res.put("iFollowedNum", String.valueOf(u.followers.size()));
                res.put("iFollowingNum", String.valueOf(u.following.size()));
                return res;
            }
            case "getblacklist": {
                User me = r.user();
                List<Map<String, Object>> items = new ArrayList<>();
                for (Map.Entry<String, Long> e : cut(links(me.blocked), r, res)) {
                    User u = store.users.get(e.getKey());
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("iIsBlack", DataStore.blackStatus(me, u));
                    m.put("iUAvatarURL", url(u.avatar, r));
                    m.put("iUName", u.name);
                    m.put("iUid", u.id);
                    items.add(m);
                }
                res.put("iBlackList", items);
                return res;
            }
            case "getmyrelease":
                res.put("iTopicPostList", postItems(cut(postsOf(r.user()), r, res), r));
                return res;
            case "getmyopinion": {
                User me = r.user();
                List<Answer> voted = new ArrayList<>();
                for (Post p : store.posts.values()) {
                    Answer a = store.votedAnswer(p, me.id);
                    if (a != null) voted.add(a);
                }
                voted.sort((a, b) -> Long.compare(b.votes.get(me.id).date, a.votes.get(me.id).date));
                List<Map<String, Object>> items = new ArrayList<>();
                for (Answer a : cut(voted, r, res)) items.add(opinionItem(a, me, r));
                res.put("iOpinionList", items);
                return res;
            }
            case "gethistorylist": {
                List<Post> list = new ArrayList<>();
                for (String id : r.user().history.keySet()) {
                    Post p = store.posts.get(id);
                    if (p != null) list.add(0, p);
                }
                res.put("iHistoryList", postItems(cut(list, r, res), r));
                return res;
            }
            case "clearhistory":
                r.user().history.clear();
                return res;
            case "getnotificationlist": {
                User me = r.user();
                List<Map<String, Object>> items = new ArrayList<>();
                for (Notice n : me.notices) {
                    items.add(0, noticeItem(n, r));
                    n.read = true;
                }
                res.put("iNotifiList", items);
                return res;
            }
            case "clearnotification":
                r.user().notices.clear();
                return res;
            default:
                throw new ApiError(BAD_REQUEST);
        }
    }

    // ---- helpers ----

    private Map<String, Object> login(User u, Req r) {
        Map<String, Object> res = status(0);
        res.put("iToken", store.token(u));
        res.put("iUserID", u.id);
        res.put("iName", u.name);
        res.put("iAvatarURL", url(u.avatar, r));
        res.put("iUserMobile", u.phone);
        res.put("iHadLoginPwd", u.password != null ? 1 : 0);
        res.put("iIsWeChat", u.weChatKey != null ? 1 : 0);
        res.put("iIsQQ", u.qqKey != null ? 1 : 0);
        res.put("iWeChatName", u.weChatName == null ? "" : u.weChatName);
        res.put("iQQName", u.qqName == null ? "" : u.qqName);
        res.put("iInvitationCodeList", inviteItems(u));
        return res;
    }

    /** Links a "wx:"/"qq:" account to the user; the stand-in knows it by the code or token it came with. */
    private void link(User u, String account) {
        store.byThirdParty.put(account, u);
        if (account.startsWith("wx:")) {
            u.weChatKey = account;
            u.weChatName = account.substring(3);
        } else {
            u.qqKey = account;
            u.qqName = account.substring(3);
        }
    }

    private List<Map<String, Object>> inviteItems(User u) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (Invite inv : store.invites.values()) {
            if (!u.id.equals(inv.ownerUid)) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("iInvitationCode", inv.code);
            m.put("iExpiredTime", DataStore.date(inv.expires));
            m.put("iIsUsed", inv.usedBy != null ? 1 : 0);
            items.add(m);
        }
        return items;
    }

    private Post post(String id) {
        Post p = id == null ? null : store.posts.get(id);
        if (p == null) throw new ApiError(BAD_REQUEST);
        return p;
    }

    private Answer answer(String id) {
        Answer a = store.answers.get(id);
        if (a == null) throw new ApiError(BAD_REQUEST);
        return a;
    }

    private User user(String id) {
        User u = store.users.get(id);
        if (u == null || u.phone == null) throw new ApiError(BAD_REQUEST);
        return u;
    }

    /** The post an answer or comment id belongs to. */
    private Post postOf(String id) {
        Comment c = store.comments.get(id);
        while (c != null) {
            id = c.parentId;
            c = store.comments.get(id);
        }
        return post(answer(id).postId);
    }

    private List<Post> newestFirst() {
        List<Post> list = new ArrayList<>(store.posts.values());
        Collections.reverse(list);
        return list;
    }

    private List<Post> postsOf(User u) {
        List<Post> list = new ArrayList<>();
        for (Post p : newestFirst()) if (p.uid.equals(u.id)) list.add(p);
        return list;
    }

    /** Follow or block links, newest first. */
    private static List<Map.Entry<String, Long>> links(Map<String, Long> map) {
        List<Map.Entry<String, Long>> list = new ArrayList<>(map.entrySet());
        Collections.reverse(list);
        return list;
    }

    private static boolean ended(Post p) {
        return p.timeLimit == 1 && p.end < System.currentTimeMillis();
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** "#news#", "＃news＃" or "news" all name the topic "news". */
    private static String topicName(String text) {
        return text.replace("#", "").replace("\uff03", "").trim();
    }

    private static String text(String info, int encode) {
        if (encode != 1) return info;
        try {
            return new String(Base64.getUrlDecoder().decode(info), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return info;
        }
    }

    /** Keeps an uploaded picture and returns the name it is served under, or "" for none. */
    private String keep(Part part) {
        if (part == null) return "";
        DataStore.StoredFile f = new DataStore.StoredFile();
        f.type = part.type;
        f.bytes = part.bytes;
        String name = store.nextId() + (part.type.contains("png") ? ".png" : ".jpg");
        store.files.put(name, f);
        return name;
    }

    private static String url(String name, Req r) {
        return name == null || name.isEmpty() ? "" : r.base + "/files/" + name;
    }

    private void read(User me, String noticeId) {
        if (me == null || noticeId == null) return;
        for (Notice n : me.notices) if (n.id.equals(noticeId)) n.read = true;
    }

    /**
     * Items newest first, kept up to the snapshot id newId ("-1" or nothing takes a new one), and
     * the asked page of them; newIdField and iPage go into res.
     */
    private <T> List<T> page(List<T> items, ToLongFunction<T> id, String newId, Req r, Map<String, Object> res,
                             String newIdField) {
        long snapshot = newId == null ? -1 : parseLong(newId);
        if (snapshot <= 0) {
            snapshot = 0;
            for (T t : items) snapshot = Math.max(snapshot, id.applyAsLong(t));
        }
        List<T> kept = new ArrayList<>();
        for (T t : items) if (id.applyAsLong(t) <= snapshot) kept.add(t);
        res.put(newIdField, String.valueOf(snapshot));
        return cut(kept, r, res);
    }

    /** The asked page ("page" from 1, "pageSize" default 10) of the items; iPage goes into res. */
    private <T> List<T> cut(List<T> items, Req r, Map<String, Object> res) {
        int page = r == null ? 1 : Math.max(1, r.i("page", 1));
        int size = r == null ? 10 : Math.max(1, r.i("pageSize", 10));
        res.put("iPage", page);
        int from = (int) Math.min(items.size(), (long) (page - 1) * size);
        return new ArrayList<>(items.subList(from, Math.min(items.size(), from + size)));
    }

    /** One post as HomeVoteItem, MyPostItem, MyHistoryItem and MyStarItem read it. */
    private Map<String, Object> postItem(Post p, Req r) {
        User author = store.users.get(p.uid);
        String cover = p.images.isEmpty() ? "" : url(p.images.get(0), r);
        int votes = store.votes(p);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("iPostID", p.id);
        m.put("iId", p.id);
        m.put("iTopicId", p.id);
        m.put("iUid", p.uid);
        m.put("iUName", author.name);
        m.put("iAvatarURL", url(author.avatar, r));
        m.put("iDate", DataStore.date(p.date));
        m.put("iEndTime", p.timeLimit == 1 ? DataStore.date(p.end) : "");
        m.put("iIsAnonymous", 0);
        m.put("iIsHot", votes >= HOT_VOTES ? 1 : 0);
        m.put("iIsPrivate", 0);
        m.put("iIsReported", p.reportedReason != null ? 1 : 0);
        m.put("iIsTimeLimit", p.timeLimit);
        m.put("iNumberOfViews", String.valueOf(p.views));
        m.put("iNumberOfVotes", String.valueOf(votes));
        m.put("iNumberofvotes", String.valueOf(votes));
        m.put("iPicCount", String.valueOf(p.images.size()));
        m.put("iPostImg", cover);
        m.put("iTopicPostImg", cover);
        m.put("iPostQuestion", p.question);
        m.put("iTopicQuestion", p.question);
        return m;
    }

    private List<Map<String, Object>> postItems(List<Post> posts, Req r) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (Post p : posts) items.add(postItem(p, r));
        return items;
    }

    private List<Map<String, Object>> followItems(List<Map.Entry<String, Long>> links, User viewer, Req r) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (Map.Entry<String, Long> e : links) {
            User u = store.users.get(e.getKey());
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("iFollowingUid", u.id);
            m.put("iFollowedUid", u.id);
            m.put("iUserName", u.name);
            m.put("iAvatarURL", url(u.avatar, r));
            m.put("iFollowerStatus", DataStore.followStatus(viewer, u));
            m.put("iIsBlack", DataStore.blackStatus(viewer, u));
            items.add(m);
        }
        return items;
    }

    private Map<String, Object> detail(Post p, User me, Req r) {
        User author = store.users.get(p.uid);
        int total = store.votes(p);
        Answer mine = me == null ? null : store.votedAnswer(p, me.id);
        Map<String, Object> res = status(0);
        res.put("iUid", p.uid);
        res.put("iName", author.name);
        res.put("iAvatarURL", url(author.avatar, r));
        res.put("iPostQuestion", p.question);
        List<String> images = new ArrayList<>(), originals = new ArrayList<>();
        for (String name : p.images) images.add(url(name, r));
        for (String name : p.originals) originals.add(url(name, r));
        res.put("iPostImg", images);
        res.put("iOriginalImage", originals);
        res.put("iPostDesc", p.desc);
        res.put("iNumberOfViews", String.valueOf(p.views));
        res.put("iNumberOfVotes", String.valueOf(total));
        res.put("iDate", DataStore.date(p.date));
        res.put("iEndTime", p.timeLimit == 1 ? DataStore.date(p.end) : "");
        res.put("iIsTimeLimit", p.timeLimit);
        res.put("iIsAnonymous", 0);
        res.put("iIsPrivate", 0);
        List<Integer> counts = new ArrayList<>();
        List<Map<String, Object>> answers = new ArrayList<>();
        for (String id : p.answers) {
            Answer a = store.answers.get(id);
            User by = store.users.get(a.uid);
            int n = a.votes.size();
            if (n > 0 && !counts.contains(n)) counts.add(n);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("iAnswerId", a.id);
            m.put("iAnswerInfo", a.info);
            m.put("iIsEncode", a.encode);
            m.put("iAnswerImg", url(a.img, r));
            m.put("iAnswerDate", DataStore.date(a.date));
            m.put("iEndTime", p.timeLimit == 1 ? DataStore.date(p.end) : "");
            m.put("iUid", a.uid);
            m.put("iName", by.name);
            m.put("iAvatarURL", url(by.avatar, r));
            m.put("iIsMyVoted", a == mine ? 1 : 0);
            m.put("iCommentNum", store.childCount(a.id));
            m.put("iVotesNum", n);
            m.put("iMaxProgress", total);
            m.put("iIsBlackComment", DataStore.blackStatus(me, by) != 0 ? 1 : 0);
            answers.add(m);
        }
        counts.sort(Collections.reverseOrder());
        res.put("iTopVoteNums", counts.subList(0, Math.min(3, counts.size())));
        res.put("iAnswerList", answers);
        List<Map<String, Object>> scan = new ArrayList<>();
        for (Map.Entry<String, String> v : p.viewers.entrySet()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("iUid", v.getKey());
            m.put("iUserImg", url(v.getValue(), r));
            scan.add(0, m);
        }
        res.put("iScanUser", scan);
        res.put("iUserInfo", p.userInfo == null ? new ArrayList<>() : p.userInfo);
        res.put("iHaveVoted", mine != null ? 1 : 0);
        res.put("iVotePosition", mine == null ? -1 : p.answers.indexOf(mine.id));
        res.put("iFollowerStatus", DataStore.followStatus(me, author));
        res.put("isMyPost", me != null && me.id.equals(p.uid) ? 1 : 0);
        res.put("iIsBlack", DataStore.blackStatus(me, author));
        res.put("iIsMute", me == null ? 0 : me.isMute);
        res.put("iMuteDesc", me == null ? "" : me.muteDesc);
        res.put("iIsReported", p.reportedReason != null ? 1 : 0);
        res.put("iReportedReason", p.reportedReason == null ? "" : p.reportedReason);
        res.put("iIsReporting", me != null && me.reported.contains(p.id) ? 1 : 0);
        res.put("iIsFavorite", me != null && me.favorites.contains(p.id) ? 1 : 0);
        return res;
    }

    private Map<String, Object> commentItem(Comment c, Req r) {
        User by = store.users.get(c.uid);
        User to = store.users.get(c.toUid);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("iCommentId", c.id);
        m.put("iCommentFormId", c.id);
        m.put("iComment", c.text);
        m.put("iDate", DataStore.date(c.date));
        m.put("iUid", c.uid);
        m.put("iUName", by.name);
        m.put("iUAvatarURL", url(by.avatar, r));
        m.put("iToUid", c.toUid);
        m.put("iToUName", to == null ? "" : to.name);
        m.put("iLikesNum", c.likes.size());
        m.put("iIsLiked", r.user != null && c.likes.contains(r.user.id) ? 1 : 0);
        m.put("iCommentNum", store.childCount(c.id));
        m.put("iIsBlackComment", DataStore.blackStatus(r.user, by) != 0 ? 1 : 0);
        return m;
    }

    private Map<String, Object> opinionItem(Answer a, User me, Req r) {
        Post p = store.posts.get(a.postId);
        User author = store.users.get(p.uid);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("iId", p.id);
        m.put("iUid", p.uid);
        m.put("iAnswerUserName", author.name);
        m.put("iAvatarURL", url(author.avatar, r));
        m.put("iDate", DataStore.date(p.date));
        m.put("iEndTime", p.timeLimit == 1 ? DataStore.date(p.end) : "");
        m.put("iPostQuestion", p.question);
        m.put("iTopicImg", p.images.isEmpty() ? "" : url(p.images.get(0), r));
        m.put("iNumberOfViews", String.valueOf(p.views));
        m.put("iNumberOfVotes", String.valueOf(store.votes(p)));
        m.put("iAnswerId", a.id);
        m.put("iAnswerInfo", a.info);
        m.put("iAnswerImg", url(a.img, r));
        m.put("iAnswerDate", DataStore.date(a.votes.get(me.id).date));
        m.put("iIsEncode", a.encode);
        m.put("iIsMyAnswer", a.uid.equals(me.id) ? 1 : 0);
        m.put("iIsVote", 1);
        m.put("iIsAnonymous", 0);
        m.put("iIsPrivate", 0);
        m.put("iIsTimeLimit", p.timeLimit);
        return m;
    }

    private Map<String, Object> noticeItem(Notice n, Req r) {
        User from = store.users.get(n.fromUid);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("iId", n.id);
        m.put("iType", n.type);
        m.put("iUid", n.fromUid);
        m.put("iName", from.name);
        m.put("iAvatarURL", url(from.avatar, r));
        m.put("iDate", DataStore.date(n.date));
        m.put("iPostID", n.postId);
        m.put("iPostQuestion", n.question);
        m.put("iAnswerInfo", n.answerInfo);
        m.put("iIsEncode", n.encode);
        m.put("iComment", n.comment);
        m.put("iSubComment", n.subComment);
        m.put("iReportDesc", "");
        return m;
    }
}
