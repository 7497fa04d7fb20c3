/*
 * Stand-in for the app's backend server (part of StandInServer): the member service.
 * Keeps the members in memory: sign-up by phone, log-in by phone or e-mail, password check,
 * e-mail and phone binding, nickname change, member photo, member pages and the study-record sync,
 * which keeps each member's study records and answers from them and from the word list (GEPT, CEEC,
 * TOEIC levels) of the dictionary the app ships.
 *
 * Replies (XML, root <response>): <code> is the result code, with <reason>, <uid>, <nickname>,
 * <phone>, <email> as each call needs; the sync adds <syncTime>, <myMebooks>, <myFinishedBooks>,
 * <myWords>, <myFinishedWords>, <gept>, <ceec>, <toeic>, <words>.
 */
package tw.com.renberio.server;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/** Members of the stand-in server and the calls about them. */
public final class MemberService {

    /** Login codes the app knows: no such account, wrong password. */
    public static final int LOGIN_NO_SUCH_ACCOUNT = 30;
    public static final int LOGIN_PASSWORD_MISMATCH = 31;
    /** The familiarity level of a mastered word, as the app counts it. */
    static final int MAX_LEVEL = 7;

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
        /** Study records: word to {level, time of its last change}; book id to test progress (%). */
        final Map<String, long[]> words = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        final Map<String, Integer> books = new TreeMap<>();

        Member(String uid, String phone, String password, String nickname) {
            this.uid = uid;
            this.phone = phone;
            this.password = password;
            this.nickname = nickname;
        }
    }

    private final Map<String, Member> members = new LinkedHashMap<>();
    private int nextNumber = 1;
    private final File wordList;

    /** wordList: the dictionary (SQLite, table Wordlist) whose words' exam levels the shares count. */
    MemberService(File wordList) {
        this.wordList = wordList;
    }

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
                String email = Exchange.parseQuery(ex.body()).getOrDefault("email", "").trim();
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
                String nickname = Exchange.parseQuery(ex.body()).getOrDefault("nickname", "").trim();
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

    /** The value's lines, each split on tabs. */
    private static String[][] lines(String value) {
        String[] lines = value == null || value.trim().isEmpty() ? new String[0] : value.trim().split("\n");
        String[][] result = new String[lines.length][];
        for (int i = 0; i < lines.length; i++)
            result[i] = lines[i].split("\t");
        return result;
    }

    /**
     * The member's shares of mastered words in the word list's GEPT 1-3, CEEC 1-6 and TOEIC lists,
     * counted as the app's GeptCeecToeicTask counts them: whole percent rounded down, "g1,g2,g3",
     * six CEEC entries, one TOEIC entry; a list without words counts 0.
     */
    private String[] shares(Member m) throws IOException {
        int[] total = new int[10];
        int[] done = new int[10];
        int[][] lists = {{0, 3}, {3, 6}, {9, 1}}; // first entry and levels of GEPT, CEEC, TOEIC
        try {
            Class.forName("org.sqlite.JDBC");
            try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + wordList);
                 ResultSet r = c.createStatement().executeQuery("SELECT Entry, GEPT, CEEC, TOEIC FROM Wordlist")) {
                while (r.next()) {
                    long[] word = m.words.get(r.getString(1));
                    for (int i = 0; i < lists.length; i++) {
                        int level = r.getInt(i + 2);
                        if (level >= 1 && level <= lists[i][1]) {
                            total[lists[i][0] + level - 1]++;
                            if (word != null && word[0] == MAX_LEVEL)
                                done[lists[i][0] + level - 1]++;
                        }
                    }
                }
            }
        } catch (ClassNotFoundException | SQLException e) {
            throw new IOException("cannot read the word list " + wordList + ": " + e.getMessage(), e);
        }
        String[] result = new String[lists.length];
        for (int i = 0; i < lists.length; i++) {
            StringBuilder b = new StringBuilder();
            for (int j = lists[i][0]; j < lists[i][0] + lists[i][1]; j++)
                b.append(j > lists[i][0] ? "," : "").append(total[j] > 0 ? done[j] * 100 / total[j] : 0);
            result[i] = b.toString();
        }
        return result;
    }

    /**
     * POST uid=&pwd=&synctime=&uploaded=&download=&books=&words= (form-encoded; books: lines
     * bookId TAB test progress, words: lines word TAB level TAB time of change). Checks the member,
     * records the client's sync time and merges the records sent into the member's: a word's later
     * change wins, a book keeps its highest progress, nothing sent erases nothing. Stamps a new sync
     * time (server time, yyyyMMddHHmmss) and answers with the counts (books, books at 100%, words,
     * words at the top level) and shares computed from the merged records, and the merged words.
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
            for (String[] f : lines(form.get("words"))) {
                long[] held = m.words.get(f[0]);
                if (held == null || held[1] <= Long.parseLong(f[2]))
                    m.words.put(f[0], new long[] {Integer.parseInt(f[1]), Long.parseLong(f[2])});
            }
            for (String[] f : lines(form.get("books")))
                m.books.merge(f[0], Integer.parseInt(f[1]), Math::max);
            m.myMebooks = m.books.size();
            m.myFinishedBooks = (int) m.books.values().stream().filter(p -> p >= 100).count();
            m.myWords = m.words.size();
            m.myFinishedWords = (int) m.words.values().stream().filter(w -> w[0] == MAX_LEVEL).count();
            String[] shares = shares(m);
            StringBuilder words = new StringBuilder();
            for (Map.Entry<String, long[]> w : m.words.entrySet())
                words.append(w.getKey()).append('\t').append(w.getValue()[0]).append('\t').append(w.getValue()[1]).append('\n');
            m.syncTime = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(new Date());
            m.syncCount++;
            reply = response(0, "syncTime", m.syncTime,
                    "myMebooks", String.valueOf(m.myMebooks), "myFinishedBooks", String.valueOf(m.myFinishedBooks),
                    "myWords", String.valueOf(m.myWords), "myFinishedWords", String.valueOf(m.myFinishedWords),
                    "gept", shares[0], "ceec", shares[1], "toeic", shares[2], "words", words.toString());
        }
        ex.xml(reply);
    }
}
