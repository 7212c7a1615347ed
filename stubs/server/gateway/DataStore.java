package gateway;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stands in for the data kept by the app's backend server (gateway.example), which can't be had:
 * users, codes, posts, answers, votes, comments and the relations between users, all in memory.
 * Every record takes its id from one sequence, so an id names exactly one thing.
 */
public class DataStore {

    static final long CODE_LIFE = 10 * 60 * 1000L;      // a verification code is good for 10 minutes
    static final long RESEND_DELAY = 60 * 1000L;        // a new code may be asked for after 60 s
    static final long INVITE_LIFE = 7 * 24 * 3600 * 1000L;

    static class User {
        String id, phone, name, avatar = "", password, deviceToken;
        String weChatKey, weChatName, qqKey, qqName;
        int isMute;
        String muteDesc = "";
        String pendingPhone;                                        // new phone waiting for its code
        boolean mayRetrieve;
        final LinkedHashMap<String, Long> following = new LinkedHashMap<>();   // uid -> follow id
        final LinkedHashMap<String, Long> followers = new LinkedHashMap<>();
        final LinkedHashMap<String, Long> blocked = new LinkedHashMap<>();     // uid -> block id
        final LinkedHashMap<String, Long> history = new LinkedHashMap<>();     // post id -> view time
        final List<Notice> notices = new ArrayList<>();
        final Set<String> favorites = new HashSet<>();
        final Set<String> reported = new HashSet<>();                          // post or user ids
    }

    static class Post {
        String id, uid, question, desc;
        long date, end;
        int timeLimit, views;
        final List<String> images = new ArrayList<>(), originals = new ArrayList<>();
        final List<String> answers = new ArrayList<>(), topics = new ArrayList<>();
        final LinkedHashMap<String, String> viewers = new LinkedHashMap<>();   // uid -> avatar
        Object userInfo;                                                       // the RPerson list sent
        String reportedReason;                                                 // set once operators uphold a report
    }

    static class Answer {
        String id, postId, uid, info, img = "";
        int encode;
        long date;
        boolean added;                                          // added by a voter, not a post option
        final LinkedHashMap<String, Vote> votes = new LinkedHashMap<>();       // uid -> vote
    }

    static class Vote {
        long date;
        boolean notified;
    }

    static class Comment {
        String id, parentId, uid, text, toUid = "-1";
        long date;
        final Set<String> likes = new HashSet<>();
    }

    static class Notice {
        String id, fromUid, postId = "", question = "", answerInfo = "", comment = "", subComment = "";
        int type, encode;
        long date;
        boolean read;
    }

    static class Invite {
        String code, ownerUid, usedBy;
        long expires;
    }

    static class Code {
        String code;
        long made;
        boolean used;
    }

    static class Topic {
        String id, name;
        int count;
    }

    static class StoredFile {
        String type;
        byte[] bytes;
    }

    static class Report {
        String reporter, target, reason, desc;
        final List<String> pictures = new ArrayList<>();
    }

    private long seq;
    private final SecureRandom random = new SecureRandom();

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, User> byPhone = new HashMap<>();
    final Map<String, User> byToken = new HashMap<>();
    final Map<String, User> byThirdParty = new HashMap<>();    // "wx:"/"qq:" + account -> user
    final Map<String, String> registrations = new HashMap<>(); // register id -> "wx:"/"qq:" + account
    final Map<String, Post> posts = new LinkedHashMap<>();
    final Map<String, Answer> answers = new HashMap<>();
    final Map<String, Comment> comments = new LinkedHashMap<>();
    final Map<String, Code> codes = new HashMap<>();            // phone -> code last sent
    final Map<String, Invite> invites = new LinkedHashMap<>();
    final Map<String, Topic> topics = new LinkedHashMap<>();
    final Map<String, StoredFile> files = new HashMap<>();
    final List<Report> reports = new ArrayList<>();
    final List<Report> opinions = new ArrayList<>();

    /** Help items: {id, question, answer}; the app opens account cancellation from the last. */
    final List<String[]> helpItems = new ArrayList<>();
    String homepageWord = "Votes are open to members. Ask a member for an invitation code to join.";
    int latestVersionCode;
    String updateDescription = "";
    int mustUpdate;

    /** Names of the stored default avatars (a 1x1 PNG each) that getdefaultavatar offers. */
    final List<String> defaultAvatars = new ArrayList<>();

    /** The first invitation code, which nobody owns, so the first user can register. */
    final String seedInvite;

    DataStore() {
        helpItems.add(new String[]{nextId(), "How do I vote?",
                "Open a post and tap an answer. You can take the vote back within 6 seconds."});
        helpItems.add(new String[]{nextId(), "How do I invite a friend?",
                "Ask for an invitation code under My invitation codes and share it."});
        helpItems.add(new String[]{nextId(), "How do I cancel my account?",
                "Tap below and confirm with the code sent to your phone.\\nYour posts are removed."});
        for (int i = 1; i <= 4; i++) {
            StoredFile f = new StoredFile();
            f.type = "image/png";
            f.bytes = Base64.getDecoder().decode(
                    "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
            files.put("avatar" + i + ".png", f);
            defaultAvatars.add("avatar" + i + ".png");
        }
        seedInvite = newInvite(null).code;
        System.out.println("Invitation code: " + seedInvite);
    }

    String nextId() {
        return String.valueOf(++seq);
    }

    long nextSeq() {
        return ++seq;
    }

    static String date(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    /** Makes up a 6-digit code for the phone and "sends" it by printing it. */
    String sendCode(String phone) {
        Code c = new Code();
        c.code = String.format("%06d", random.nextInt(1000000));
        c.made = System.currentTimeMillis();
        codes.put(phone, c);
        System.out.println("SMS to " + phone + ": " + c.code);
        return date(c.made + RESEND_DELAY);
    }

    /** True once for the code last sent to the phone, while it is fresh. */
    boolean useCode(String phone, String code) {
        Code c = phone == null ? null : codes.get(phone);
        if (c == null || c.used || !c.code.equals(code) || System.currentTimeMillis() - c.made > CODE_LIFE) {
            return false;
        }
        c.used = true;
        return true;
    }

    String token(User u) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        byToken.put(sb.toString(), u);
        return sb.toString();
    }

    Invite newInvite(String ownerUid) {
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) sb.append(letters.charAt(random.nextInt(letters.length())));
        Invite inv = new Invite();
        inv.code = sb.toString();
        inv.ownerUid = ownerUid;
        inv.expires = System.currentTimeMillis() + INVITE_LIFE;
        invites.put(inv.code, inv);
        return inv;
    }

    Invite usableInvite(String code) {
        Invite inv = code == null ? null : invites.get(code.toUpperCase());
        return inv != null && inv.usedBy == null && inv.expires > System.currentTimeMillis() ? inv : null;
    }

    User newUser(String phone) {
        User u = new User();
        u.id = nextId();
        u.phone = phone;
        u.name = "user" + u.id;
        users.put(u.id, u);
        byPhone.put(phone, u);
        return u;
    }

    /** Ends the account: its sign-ins, links, relations and posts go; its other records stay. */
    void cancel(User u) {
        byPhone.remove(u.phone);
        byToken.values().removeIf(x -> x == u);
        byThirdParty.values().removeIf(x -> x == u);
        for (User other : users.values()) {
            other.following.remove(u.id);
            other.followers.remove(u.id);
            other.blocked.remove(u.id);
        }
        for (Post p : new ArrayList<>(posts.values())) {
            if (p.uid.equals(u.id)) {
                posts.remove(p.id);
                for (String a : p.answers) answers.remove(a);
            }
        }
        u.phone = null;
        u.following.clear();
        u.followers.clear();
        u.blocked.clear();
    }

    /** 0 none, 1 viewer follows the user, 2 both follow each other. */
    static int followStatus(User viewer, User other) {
        if (viewer == null || !viewer.following.containsKey(other.id)) return 0;
        return other.following.containsKey(viewer.id) ? 2 : 1;
    }

    /** 0 none, 1 viewer blocked the user, 2 the user blocked viewer, 3 both. */
    static int blackStatus(User viewer, User other) {
        if (viewer == null || other == null) return 0;
        return (viewer.blocked.containsKey(other.id) ? 1 : 0) + (other.blocked.containsKey(viewer.id) ? 2 : 0);
    }

    /** The answer of the post the user voted for, or null. */
    Answer votedAnswer(Post p, String uid) {
        for (String id : p.answers) {
            Answer a = answers.get(id);
            if (a != null && a.votes.containsKey(uid)) return a;
        }
        return null;
    }

    int votes(Post p) {
        int n = 0;
        for (String id : p.answers) n += answers.get(id).votes.size();
        return n;
    }

    int childCount(String parentId) {
        int n = 0;
        for (Comment c : comments.values()) if (c.parentId.equals(parentId)) n++;
        return n;
    }

    /** Adds a notice for the user about another user's action, unless one blocked the other. */
    Notice notify(User to, User from, int type, Post p) {
        if (to == null || from == null || to == from || blackStatus(to, from) != 0) return null;
        Notice n = new Notice();
        n.id = nextId();
        n.fromUid = from.id;
        n.type = type;
        n.date = System.currentTimeMillis();
        if (p != null) {
            n.postId = p.id;
            n.question = p.question;
        }
        to.notices.add(n);
        return n;
    }
}
