/*
 * Stand-in for the app's backend server (part of StandInServer): the member service.
 * Keeps the members in memory: sign-up by phone, log-in by phone or e-mail, password check,
 * e-mail and phone binding, nickname change, member photo, member pages and the study-record sync.
 *
 * Replies (XML, root <response>): <code> is the result code, with <reason>, <uid>, <nickname>,
 * <phone>, <email> as each call needs; the sync adds <syncTime>, <myMebooks>, <myFinishedBooks>,
 * <myWords>, <myFinishedWords>, <gept>, <ceec>, <toeic>.
 */
package tw.com.renberio.server;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Members of the stand-in server and the calls about them. */
public final class MemberService {

    /** Login codes the app knows: no such account, wrong password. */
    public static final int LOGIN_NO_SUCH_ACCOUNT = 30;
    public static final int LOGIN_PASSWORD_MISMATCH = 31;

    /** One member as the server stores it. */
    static final class Member {
        final String uid;
        String phone;
        String password;
        String nickname;
        String email = "";
        String syncTime = "";
        String clientSyncTime = "";
        int syncCount;
        int myMebooks;
        int myFinishedBooks;
        int myWords;
        int myFinishedWords;
        String gept = "0,0,0";
        String ceec = "0,0,0,0,0,0";
        String toeic = "0";

        Member(String uid, String phone, String password, String nickname) {
            this.uid = uid;
            this.phone = phone;
            this.password = password;
            this.nickname = nickname;
        }
    }

    private final Map<String, Member> members = new LinkedHashMap<>();
    private int nextNumber = 1;

    /** The member with this uid, or null. */
    synchronized Member find(String uid) {
        return uid == null ? null : members.get(uid);
    }

    private Member findByPhone(String phone) {
        for (Member m : members.values())
            if (m.phone.equals(phone))
                return m;
        return null;
    }

    private Member findByEmail(String email) {
        for (Member m : members.values())
            if (!m.email.isEmpty() && m.email.equalsIgnoreCase(email))
                return m;
        return null;
    }

    /** Creates a member; returns the new uid, or null when the phone number is already in use. */
    public synchronized String create(String phone, String password, String nickname) {
        if (findByPhone(phone) != null)
            return null;
        String uid = String.format(Locale.ROOT, "M%06d", nextNumber++);
        members.put(uid, new Member(uid, phone, password, nickname == null ? "" : nickname));
        return uid;
    }

    /** Handles /member/...; false when the path is not the member service's. */
    boolean handle(Exchange ex) throws IOException {
        String[] s = ex.segments();
        if (s.length < 2 || !s[0].equals("member"))
            return false;
        if (s.length == 2 && s[1].equals("create")) {
            createMember(ex);
        } else if (s.length == 2 && s[1].equals("sync")) {
            sync(ex);
        } else if (s.length == 3 && s[1].equals("login")) {
            login(ex, s[2]);
        } else if (s.length == 3 && s[1].equals("verify")) {
            verify(ex, s[2]);
        } else if (s.length == 3) {
            memberCall(ex, s[1], s[2]);
        } else {
            return false;
        }
        return true;
    }

    private static String response(int code, String... more) {
        StringBuilder b = new StringBuilder("<response>").append(Exchange.element("code", code));
        for (int i = 0; i + 1 < more.length; i += 2)
            b.append(Exchange.element(more[i], more[i + 1]));
        return b.append("</response>\n").toString();
    }

    /** POST phone=..,password=..,nickname=.. (comma-separated, raw). 0 created, 1 phone in use, 2 data missing. */
    private void createMember(Exchange ex) throws IOException {
        if (!"POST".equals(ex.method())) {
            ex.badMethod();
            return;
        }
        Map<String, String> form = ex.bodyPairs(',');
        String phone = form.getOrDefault("phone", "").trim();
        String password = form.getOrDefault("password", "");
        String nickname = form.getOrDefault("nickname", "");
        if (phone.isEmpty() || password.isEmpty()) {
            ex.xml(response(2, "reason", "phone number and password are required"));
            return;
        }
        String uid = create(phone, password, nickname);
        if (uid == null)
            ex.xml(response(1, "reason", "this phone number is already registered"));
        else
            ex.xml(response(0, "uid", uid));
    }

    /** GET login/phone?phone=&pwd= or login/email?email=&pwd=. */
    private void login(Exchange ex, String by) throws IOException {
        Member m;
        synchronized (this) {
            if (by.equals("phone"))
                m = findByPhone(ex.query("phone"));
            else if (by.equals("email"))
                m = findByEmail(ex.query("email"));
            else {
                ex.notFound();
                return;
            }
        }
        if (m == null)
            ex.xml(response(LOGIN_NO_SUCH_ACCOUNT));
        else if (!m.password.equals(ex.query("pwd")))
            ex.xml(response(LOGIN_PASSWORD_MISMATCH));
        else
            ex.xml(response(0, "uid", m.uid, "nickname", m.nickname, "phone", m.phone, "email", m.email));
    }

    /**
     * verify/phone?phone=: 0 free, 1 registered. verify/email?email=&uid=: 0 free, 1 used by
     * another member, 2 already this member's, 3 no such member.
     */
    private void verify(Exchange ex, String what) throws IOException {
        int code;
        synchronized (this) {
            if (what.equals("phone")) {
                code = findByPhone(ex.query("phone")) == null ? 0 : 1;
            } else if (what.equals("email")) {
                Member self = members.get(ex.query("uid"));
                Member owner = findByEmail(ex.query("email"));
                if (self == null)
                    code = 3;
                else if (owner == null)
                    code = 0;
                else
                    code = owner == self ? 2 : 1;
            } else {
                ex.notFound();
                return;
            }
        }
        ex.xml(response(code));
    }

    /** /member/{uid}/{call}: email, phone, nickname, password (POST); photo, center, words, friends (GET). */
    private void memberCall(Exchange ex, String uid, String call) throws IOException {
        Member m = find(uid);
        if (m == null) {
            ex.notFound();
            return;
        }
        switch (call) {
            case "email": {
                if (!"POST".equals(ex.method())) {
                    ex.badMethod();
                    return;
                }
                String email = ex.bodyPairs('&').getOrDefault("email", "").trim();
                synchronized (this) {
                    Member owner = findByEmail(email);
                    if (email.isEmpty() || email.indexOf('@') < 1) {
                        ex.html(200, "E-mail", "<p>Not an e-mail address: " + Exchange.escape(email) + "</p>");
                    } else if (owner != null && owner != m) {
                        ex.html(200, "E-mail", "<p>" + Exchange.escape(email) + " belongs to another member.</p>");
                    } else {
                        m.email = email;
                        ex.html(200, "E-mail", "<p>Your e-mail address is now " + Exchange.escape(email) + ".</p>");
                    }
                }
                break;
            }
            case "phone": {
                // POST phone=<number>: 0 bound (or already this member's), 1 another member's, 2 empty
                if (!"POST".equals(ex.method())) {
                    ex.badMethod();
                    return;
                }
                String phone = ex.bodyPairs('&').getOrDefault("phone", "").trim();
                int code;
                synchronized (this) {
                    Member owner = findByPhone(phone);
                    if (phone.isEmpty()) {
                        code = 2;
                    } else if (owner != null && owner != m) {
                        code = 1;
                    } else {
                        m.phone = phone;
                        code = 0;
                    }
                }
                ex.xml(code == 0 ? response(0, "phone", phone) : response(code));
                break;
            }
            case "nickname": {
                if (!"POST".equals(ex.method())) {
                    ex.badMethod();
                    return;
                }
                String nickname = ex.bodyPairs('&').getOrDefault("nickname", "").trim();
                if (nickname.isEmpty()) {
                    ex.xml(response(2, "reason", "empty nickname"));
                } else {
                    synchronized (this) {
                        m.nickname = nickname;
                    }
                    ex.xml(response(0, "nickname", nickname));
                }
                break;
            }
            case "password": {
                if (!"POST".equals(ex.method())) {
                    ex.badMethod();
                    return;
                }
                String pwd = ex.bodyPairs('&').getOrDefault("pwd", "");
                if (m.password.equals(pwd))
                    ex.xml(response(1, "nickname", m.nickname, "phone", m.phone, "email", m.email));
                else
                    ex.xml(response(0));
                break;
            }
            case "photo":
                ex.send(200, "image/png", Png.solid(96, 96, m.uid.hashCode()));
                break;
            case "center":
                ex.html(200, "Member center",
                        "<p>Nickname: " + Exchange.escape(m.nickname) + "</p>"
                        + "<p>Last sync: " + Exchange.escape(m.syncTime.isEmpty() ? "never" : m.syncTime) + "</p>"
                        + "<p>Books: " + m.myMebooks + ", finished: " + m.myFinishedBooks + "</p>");
                break;
            case "words":
                ex.html(200, "My words",
                        "<p>Words: " + m.myWords + ", finished: " + m.myFinishedWords + "</p>");
                break;
            case "friends":
                ex.html(200, "My friends", "<p>" + Exchange.escape(m.nickname) + " has no friends listed yet.</p>");
                break;
            default:
                ex.notFound();
        }
    }

    private static int count(String value, int unchanged) {
        try {
            return value == null ? unchanged : Math.max(0, Integer.parseInt(value.trim()));
        } catch (NumberFormatException e) {
            return unchanged;
        }
    }

    /**
     * POST uid=&pwd=&synctime=&uploaded=&download=[&books=][&words=] (form-encoded). Checks the
     * member, records the client's sync time and the counts it sent (books on its shelf, words in
     * its study records), stamps a new sync time (server time, yyyyMMddHHmmss) and answers with the
     * member's study statistics as stored here.
     */
    private void sync(Exchange ex) throws IOException {
        if (!"POST".equals(ex.method())) {
            ex.badMethod();
            return;
        }
        Map<String, String> form = Exchange.parseQuery(ex.body());
        Member m = find(form.get("uid"));
        if (m == null) {
            ex.xml(response(LOGIN_NO_SUCH_ACCOUNT));
            return;
        }
        if (!m.password.equals(form.getOrDefault("pwd", ""))) {
            ex.xml(response(LOGIN_PASSWORD_MISMATCH));
            return;
        }
        String reply;
        synchronized (this) {
            m.clientSyncTime = form.getOrDefault("uploaded", "");
            m.myMebooks = count(form.get("books"), m.myMebooks);
            m.myWords = count(form.get("words"), m.myWords);
            m.syncTime = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(new Date());
            m.syncCount++;
            reply = response(0, "syncTime", m.syncTime,
                    "myMebooks", String.valueOf(m.myMebooks), "myFinishedBooks", String.valueOf(m.myFinishedBooks),
                    "myWords", String.valueOf(m.myWords), "myFinishedWords", String.valueOf(m.myFinishedWords),
                    "gept", m.gept, "ceec", m.ceec, "toeic", m.toeic);
        }
        ex.xml(reply);
    }
}
