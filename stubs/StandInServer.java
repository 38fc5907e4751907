/*
 * Stand-in for the app's backend (not the real server): one HTTPS server on 127.0.0.1:443 that answers
 * every host of stubs/hosts by path. It keeps its state in memory and does the real work from the
 * requests: users, OTPs, PINs, wallets and their transactions, bids checked against the wallet and the
 * market's time, results and wins, histories, charts, bank details, deposits, withdrawals and chats.
 * Markets, Starline slots, Gali markets, rates and the app version are seed data, their times laid once from
 * the time the server starts (and again when the date changes), so that closed, running and not yet open
 * markets exist at any hour, and names and times stay put while markets open and close as the clock passes.
 * It also stands in for the SMS gateway (a random OTP, written to the log and kept for /admin/otp) and the
 * payment gateway (an order stays PENDING until a test's own call to /admin/deposit decides it).
 * /admin/* calls are for tests only; the app never makes them.
 *
 * Run: java -cp target/stubs/json.jar stubs/StandInServer.java [keystore.p12] [password]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class StandInServer {

    /** A rejection: answered with HTTP 400 and {success:false, message}. */
    static class Refused extends RuntimeException {
        Refused(String message) { super(message); }
    }

    static class User {
        int id;
        String mobile, name, pin, token;
        int wallet;
        Map<String, String> bank = new HashMap<>();
    }

    static class Market {
        final String kind; // main, starline or gali
        final int id;
        final String name;
        final int openOffset, closeOffset; // minutes from the time the schedule is laid
        Market(String kind, int id, String name, int openOffset, int closeOffset) {
            this.kind = kind; this.id = id; this.name = name; this.openOffset = openOffset; this.closeOffset = closeOffset;
        }
    }

    static class Bid {
        int id;
        String mobile, kind, gameName, betType, number, session, date, createdAt;
        int marketId, amount;
        boolean settled;
    }

    static final Object LOCK = new Object();
    static final SecureRandom RANDOM = new SecureRandom();

    static final Map<String, User> users = new LinkedHashMap<>();
    static final Map<String, String> otps = new HashMap<>();
    static final Set<String> verifiedMobiles = new HashSet<>(); // OTP verified, not yet signed up
    static final List<Bid> bids = new ArrayList<>();
    static final List<JSONObject> transactions = new ArrayList<>();
    static final List<JSONObject> deposits = new ArrayList<>();
    static final List<JSONObject> withdrawals = new ArrayList<>();
    static final List<JSONObject> chats = new ArrayList<>();
    static final Map<String, String> results = new HashMap<>(); // kind:id:date -> result
    static final Map<String, String> seeded = new HashMap<>(); // kind:id -> today's result, whatever day today is
    static final List<Market> markets = new ArrayList<>();
    static final String NEW_MARKET = "main:4"; // NIGHT ROYAL opened today: no results before today, an empty chart
    static int nextId = 1000;
    static int versionCode = 1;
    static final List<String> failNext = new ArrayList<>(); // endpoints whose next call answers HTTP 500

    static {
        markets.add(new Market("main", 1, "SUNRISE", -300, -120));
        markets.add(new Market("main", 2, "NOON STAR", -60, 120));
        markets.add(new Market("main", 3, "EVENING GOLD", 60, 180));
        markets.add(new Market("main", 4, "NIGHT ROYAL", 120, 300));
        markets.add(new Market("main", 5, "MORNING PEARL", 180, 360));
        markets.add(new Market("starline", 101, "", -180, -180));
        markets.add(new Market("starline", 102, "", -60, -60));
        markets.add(new Market("starline", 103, "", -10, -10));
        markets.add(new Market("starline", 104, "", 30, 30));
        markets.add(new Market("starline", 105, "", 90, 90));
        markets.add(new Market("starline", 106, "", 150, 150));
        markets.add(new Market("gali", 201, "GALI MORNING", -360, -60));
        markets.add(new Market("gali", 202, "DISAWAR DAY", -300, -30));
        markets.add(new Market("gali", 203, "GALI NIGHT", -120, 120));
        markets.add(new Market("gali", 204, "DISAWAR LATE", -60, 240));
        seeded.put("main:1", "128-17-250");
        seeded.put("main:2", "470-1");
        seeded.put("starline:101", "237-2");
        seeded.put("starline:102", "550-0");
        seeded.put("gali:201", "47");
    }

    public static void main(String[] args) throws Exception {
        String keystore = args.length > 0 ? args[0] : "target/stubs/server.p12";
        char[] password = (args.length > 1 ? args[1] : "standin").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) { ks.load(in, password); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StandInServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        minuteOfDay(0); // lays today's schedule from now
        server.start();
        System.out.println("Stand-in server listening on 127.0.0.1:443");
    }

    // ---------------------------------------------------------------- HTTP plumbing

    static void handle(HttpExchange ex) {
        int code = 200;
        byte[] body;
        String type = "application/json; charset=utf-8";
        String path = ex.getRequestURI().getPath();
        try {
            Map<String, String> p = params(ex);
            Object reply;
            synchronized (LOCK) {
                reply = route(path, p, ex.getRequestMethod());
            }
            if (reply instanceof byte[]) {
                body = (byte[]) reply;
                type = "image/png";
            } else if (reply instanceof String) {
                body = ((String) reply).getBytes(StandardCharsets.UTF_8);
                type = "text/html; charset=utf-8";
            } else {
                body = reply.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Refused r) {
            code = r.getMessage().equals("Not found") ? 404 : 400;
            body = fail(r.getMessage()).toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            body = fail("Server error: " + e).toString().getBytes(StandardCharsets.UTF_8);
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + path + " -> " + code);
        try {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.getResponseHeaders().set("Cache-Control", "no-cache");
            ex.sendResponseHeaders(code, body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Query, form and JSON body parameters, all as strings. */
    static Map<String, String> params(HttpExchange ex) throws Exception {
        Map<String, String> p = new HashMap<>();
        decodeForm(ex.getRequestURI().getRawQuery(), p);
        byte[] raw = ex.getRequestBody().readAllBytes();
        String body = new String(raw, StandardCharsets.UTF_8).trim();
        if (body.startsWith("{")) {
            JSONObject json = new JSONObject(body);
            for (String k : json.keySet()) p.put(k, String.valueOf(json.get(k)));
        } else {
            decodeForm(body, p);
        }
        return p;
    }

    static void decodeForm(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    static JSONObject ok(String message) {
        return new JSONObject().put("success", true).put("status", true).put("message", message);
    }

    static JSONObject fail(String message) {
        return new JSONObject().put("success", false).put("status", false).put("message", message);
    }

    static String need(Map<String, String> p, String key) {
        String v = p.get(key);
        if (v == null || v.trim().isEmpty()) throw new Refused("Missing " + key);
        return v.trim();
    }

    static int amount(Map<String, String> p, String... keys) {
        for (String k : keys) {
            String v = p.get(k);
            if (v != null && !v.trim().isEmpty()) {
                try {
                    int a = (int) Double.parseDouble(v.trim());
                    if (a > 0) return a;
                } catch (NumberFormatException ignored) { }
                throw new Refused("Invalid amount");
            }
        }
        throw new Refused("Missing amount");
    }

    static User user(Map<String, String> p) {
        User u = users.get(need(p, "mobile"));
        if (u == null) throw new Refused("User not found");
        return u;
    }

    // ---------------------------------------------------------------- routing

    static Object route(String path, Map<String, String> p, String method) {
        String name = path.substring(path.lastIndexOf('/') + 1).replace(".php", "");
        if (path.startsWith("/admin/")) return admin(name, p);
        if (failNext.remove(name)) throw new IllegalStateException("failure asked for by a test");
        if (path.startsWith("/img/") || name.equals("qr_image")) return png(path + p);
        if (path.startsWith("/play/") || path.startsWith("/download")) {
            return "<html><body><h1>" + path + "</h1></body></html>";
        }
        switch (name) {
            case "get_app_version": return ok("Version").put("version_code", versionCode)
                    .put("download_url", "https://app.example/download");
            case "send_otp_api": return sendOtp(p);
            case "resend_otp_api": return resendOtp(p);
            case "verify_otp_api": return verifyOtp(p);
            case "signup_user": return signUp(p);
            case "verify_pin_api": return verifyPin(p);
            case "get_user_details": return userDetails(p);
            case "save_bank_details": return saveBank(p);
            case "get_main_games": return marketList("main");
            case "get_starline": return marketList("starline");
            case "get_gali_disawar": return marketList("gali");
            case "get_game_rates": return rates();
            case "get_guess_fees": return ok("Fees").put("fees", new JSONObject().put("Single Digit", 25)
                    .put("Jodi Digit", 60).put("Single Panna", 110).put("Double Panna", 160).put("Triple Panna", 210));
            case "get_charts": return charts(p);
            case "place_bid": return placeBid("main", p);
            case "place_starline_bid": return placeBid("starline", p);
            case "place_gali_disawar_bid": return placeBid("gali", p);
            case "get_bid_history": return bidHistory("main", p);
            case "get_starline_history": return bidHistory("starline", p);
            case "get_gali_disawar_history": return bidHistory("gali", p);
            case "add_transaction": return addTransaction(p);
            case "update_guess_result": return updateGuessResult(p);
            case "get_transactions": return ok("Transactions").put("data", newestFirst(transactions, user(p).mobile));
            case "get_payment_info": return "POST".equals(method) ? createOrder(p) : paymentInfo();
            case "submit_deposit": return submitDeposit(p);
            case "check-deposit-status": return depositStatus(p);
            case "add_fund": return addFund(p);
            case "get_deposit_history": return ok("Deposits").put("data", newestFirst(deposits, user(p).mobile));
            case "get_withdraw_info": return ok("Limits").put("data", new JSONObject().put("min_withdraw", 500).put("max_withdraw", 50000));
            case "withdraw_request": return withdraw(p);
            case "get_withdraw_history": return ok("Withdrawals").put("data", newestFirst(withdrawals, user(p).mobile));
            case "get_chat_messages": return chatMessages(p);
            case "send_chat_message": return sendChat(p);
            case "get_casino_games": return casinoGames();
            default: throw new Refused("Not found");
        }
    }

    // ---------------------------------------------------------------- users, OTP, PIN

    static String newOtp(String mobile) {
        String otp = String.format("%06d", RANDOM.nextInt(1_000_000));
        otps.put(mobile, otp);
        System.out.println("SMS gateway stand-in: OTP for " + mobile + " is " + otp);
        return otp;
    }

    static JSONObject sendOtp(Map<String, String> p) {
        String mobile = need(p, "mobile");
        boolean registered = users.containsKey(mobile);
        if ("signup".equals(p.get("type")) && registered) throw new Refused("Mobile number is already registered");
        if (!"signup".equals(p.get("type")) && !registered) throw new Refused("Mobile number is not registered");
        newOtp(mobile);
        return ok("OTP sent to " + mobile);
    }

    static JSONObject resendOtp(Map<String, String> p) {
        newOtp(need(p, "mobile"));
        return ok("OTP sent again");
    }

    static JSONObject verifyOtp(Map<String, String> p) {
        String mobile = need(p, "mobile");
        String otp = otps.get(mobile);
        if (otp == null || !otp.equals(p.get("otp"))) return fail("Invalid OTP");
        otps.remove(mobile);
        User u = users.get(mobile);
        if (u == null) {
            verifiedMobiles.add(mobile);
            return ok("OTP verified");
        }
        u.token = UUID.randomUUID().toString();
        return loginFields(u, "Login successful");
    }

    static JSONObject loginFields(User u, String message) {
        return ok(message).put("username", u.name).put("mobile", u.mobile).put("api_token", u.token)
                .put("user_id", u.id).put("name", u.name).put("wallet_balance", u.wallet);
    }

    static User createUser(String mobile, String name, String pin, int wallet) {
        User u = new User();
        u.id = ++nextId;
        u.mobile = mobile;
        u.name = name;
        u.pin = pin;
        u.wallet = wallet;
        u.token = UUID.randomUUID().toString();
        users.put(mobile, u);
        return u;
    }

    static JSONObject signUp(Map<String, String> p) {
        String mobile = need(p, "mobile");
        if (users.containsKey(mobile)) throw new Refused("Mobile number is already registered");
        if (!verifiedMobiles.remove(mobile)) throw new Refused("Verify the OTP first");
        return loginFields(createUser(mobile, need(p, "username"), need(p, "pin"), 0), "Account created");
    }

    static JSONObject verifyPin(Map<String, String> p) {
        User u = user(p);
        if (!u.pin.equals(p.get("pin"))) throw new Refused("Incorrect PIN");
        return ok("PIN verified").put("name", u.name).put("wallet_balance", u.wallet);
    }

    static JSONObject userDetails(Map<String, String> p) {
        User u = user(p);
        JSONObject data = new JSONObject().put("name", u.name).put("mobile", u.mobile).put("wallet_balance", u.wallet);
        for (String k : new String[]{"account_holder_name", "bank_name", "account_number", "ifsc_code", "upi_id", "upi_number"}) {
            data.put(k, u.bank.getOrDefault(k, ""));
        }
        return ok("User details").put("data", data);
    }

    static JSONObject saveBank(Map<String, String> p) {
        User u = user(p);
        for (String k : new String[]{"account_holder_name", "bank_name", "account_number", "ifsc_code", "upi_id", "upi_number"}) {
            u.bank.put(k, p.getOrDefault(k, "").trim());
        }
        return ok("Bank details saved");
    }

    // ---------------------------------------------------------------- wallet

    static JSONObject record(User u, int amount, String type, String description) {
        if (!type.equals("credit")) {
            if (amount > u.wallet) throw new Refused("Insufficient balance");
            u.wallet -= amount;
        } else {
            u.wallet += amount;
        }
        JSONObject t = new JSONObject().put("id", ++nextId).put("mobile", u.mobile).put("type", type.equals("credit") ? "credit" : "debit")
                .put("amount", amount).put("balance", u.wallet).put("description", description).put("created_at", now());
        transactions.add(t);
        return t;
    }

    static JSONObject addTransaction(Map<String, String> p) {
        User u = user(p);
        String type = p.getOrDefault("type", "debit");
        String description = p.getOrDefault("description", type);
        JSONObject t = record(u, amount(p, "amount"), type, description.isEmpty() ? type : description);
        return ok("Transaction recorded").put("data", new JSONObject().put("wallet_balance", u.wallet).put("txn_id", t.getInt("id")));
    }

    static JSONObject updateGuessResult(Map<String, String> p) {
        for (JSONObject t : transactions) {
            if (String.valueOf(t.getInt("id")).equals(p.get("txn_id"))) {
                t.put("result", p.getOrDefault("result", ""));
                return ok("Result saved");
            }
        }
        throw new Refused("Transaction not found");
    }

    static JSONArray newestFirst(List<JSONObject> rows, String mobile) {
        JSONArray out = new JSONArray();
        for (int i = rows.size() - 1; i >= 0; i--) {
            if (rows.get(i).getString("mobile").equals(mobile)) out.put(rows.get(i));
        }
        return out;
    }

    // ---------------------------------------------------------------- markets, results, rates

    static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
    }

    static String scheduleDate = "";
    static int scheduleStart; // the minute of the day the seed schedule was laid from

    /** Minutes since midnight of the schedule's start + offset, kept within today; a new date lays it again from now. */
    static int minuteOfDay(int offset) {
        if (!scheduleDate.equals(today())) {
            scheduleDate = today();
            scheduleStart = nowMinute();
        }
        return Math.max(0, Math.min(23 * 60 + 59, scheduleStart + offset));
    }

    static int nowMinute() {
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    static String clock(int minuteOfDay) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, minuteOfDay / 60);
        c.set(Calendar.MINUTE, minuteOfDay % 60);
        return new SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(c.getTime());
    }

    static String marketName(Market m) {
        return m.kind.equals("starline") ? "STARLINE " + clock(minuteOfDay(m.openOffset)) : m.name;
    }

    static Market market(String kind, Map<String, String> p) {
        String id = p.getOrDefault("game_id", "");
        for (Market m : markets) {
            if (m.kind.equals(kind) && String.valueOf(m.id).equals(id)) return m;
        }
        for (Market m : markets) {
            if (m.kind.equals(kind) && marketName(m).equalsIgnoreCase(p.getOrDefault("game_name", ""))) return m;
        }
        throw new Refused("Market not found");
    }

    /** A valid panna: three digits in the order 1..9 then 0. */
    static String panna(Random r) {
        int[] d = {r.nextInt(10), r.nextInt(10), r.nextInt(10)};
        java.util.Arrays.sort(d);
        StringBuilder sb = new StringBuilder();
        for (int x : d) if (x != 0) sb.append(x);
        while (sb.length() < 3) sb.append('0');
        return sb.toString();
    }

    static int digitOf(String panna) {
        int s = 0;
        for (char c : panna.toCharArray()) s += c - '0';
        return s % 10;
    }

    /** The result of a market on a date: declared or seeded today, made up (fixed by name and date) before today. */
    static String result(Market m, String date) {
        String declared = results.get(m.kind + ":" + m.id + ":" + date);
        if (declared == null && date.equals(today())) declared = seeded.get(m.kind + ":" + m.id);
        if (declared != null || date.equals(today()) || NEW_MARKET.equals(m.kind + ":" + m.id)) return declared;
        Random r = new Random((marketName(m) + date).hashCode());
        if (m.kind.equals("gali")) return String.format("%02d", r.nextInt(100));
        String open = panna(r);
        if (m.kind.equals("starline")) return open + "-" + digitOf(open);
        String close = panna(r);
        return open + "-" + digitOf(open) + digitOf(close) + "-" + close;
    }

    static JSONObject marketList(String kind) {
        JSONArray data = new JSONArray();
        int now = nowMinute();
        for (Market m : markets) {
            if (!m.kind.equals(kind)) continue;
            int open = minuteOfDay(m.openOffset), close = minuteOfDay(m.closeOffset);
            String res = result(m, today());
            boolean active = kind.equals("starline") ? now < open : now < close;
            JSONObject row = new JSONObject().put("id", m.id).put("name", marketName(m)).put("open_time", clock(open))
                    .put("close_time", clock(close)).put("is_bid_active", active).put("close_bid_active", active)
                    .put("status", active ? "RUNNING" : "CLOSED");
            if (kind.equals("main")) {
                row.put("result", res == null ? "***-**-***" : res);
            } else if (kind.equals("starline")) {
                row.put("result_panna", res == null ? "" : res.split("-")[0]).put("result_digit", res == null ? "" : res.split("-")[1]);
            } else {
                row.put("result_digit", res == null ? "--" : res);
            }
            data.put(row);
        }
        return ok("Markets").put("data", data);
    }

    static final String[][] RATES = {
            {"main", "Single Digit", "95"}, {"main", "Jodi Digit", "950"}, {"main", "Single Panna", "1500"},
            {"main", "Double Panna", "3000"}, {"main", "Triple Panna", "10000"}, {"main", "Half Sangam", "15000"},
            {"main", "Full Sangam", "150000"}, {"starline", "Single Digit", "95"}, {"starline", "Single Panna", "1500"},
            {"starline", "Double Panna", "3000"}, {"starline", "Triple Panna", "10000"}, {"gali", "Single Digit", "95"},
            {"gali", "Jodi Digit", "950"}};

    static JSONObject rates() {
        JSONObject r = new JSONObject().put("main", new JSONArray()).put("starline", new JSONArray()).put("gali", new JSONArray());
        for (String[] rate : RATES) {
            String display = "10 KA " + rate[2];
            r.getJSONArray(rate[0]).put(new JSONObject().put("name", rate[1]).put("display", display).put("display_text", display));
        }
        return ok("Rates").put("rates", r);
    }

    /** What 10 points win for a number of this shape. */
    static int winFor10(String kind, String number) {
        String name;
        if (number.contains("-")) {
            name = number.length() == 7 ? "Full Sangam" : "Half Sangam";
        } else if (number.length() == 1) {
            name = "Single Digit";
        } else if (number.length() == 2) {
            name = "Jodi Digit";
        } else {
            boolean triple = number.charAt(0) == number.charAt(1) && number.charAt(1) == number.charAt(2);
            boolean dbl = number.charAt(0) == number.charAt(1) || number.charAt(1) == number.charAt(2) || number.charAt(0) == number.charAt(2);
            name = triple ? "Triple Panna" : dbl ? "Double Panna" : "Single Panna";
        }
        for (String[] rate : RATES) {
            if (rate[0].equals(kind) && rate[1].equals(name)) return Integer.parseInt(rate[2]);
        }
        return 0;
    }

    /** WIN, LOSS or PENDING of a bid against its market's result of that day. */
    static String status(Bid b) {
        Market m = null;
        for (Market x : markets) if (x.kind.equals(b.kind) && x.id == b.marketId) m = x;
        String res = m == null ? null : result(m, b.date);
        if (res == null) return "PENDING";
        String[] parts = res.split("-");
        String openPanna = parts[0], openDigit = "", jodi = "", closePanna = "", closeDigit = "";
        if (b.kind.equals("gali")) {
            String n = b.number;
            boolean right = b.betType.toUpperCase(Locale.ENGLISH).contains("RIGHT");
            String target = n.length() == 2 ? res : String.valueOf(res.charAt(right ? 1 : 0));
            return n.equals(target) ? "WIN" : "LOSS";
        }
        if (parts.length > 1) openDigit = parts[1].substring(0, 1);
        if (parts.length > 2) {
            jodi = parts[1];
            closeDigit = parts[1].substring(1);
            closePanna = parts[2];
        }
        boolean close = b.session.equalsIgnoreCase("close");
        String n = b.number, target;
        if (n.contains("-")) {
            String[] s = n.split("-");
            target = (s[0].length() == 1 ? openDigit : openPanna) + "-" + (s[1].length() == 1 ? closeDigit : closePanna);
            if (closePanna.isEmpty()) return "PENDING";
        } else if (n.length() == 2) {
            target = jodi;
        } else if (n.length() == 1) {
            target = close ? closeDigit : openDigit;
        } else {
            target = close ? closePanna : openPanna;
        }
        if (target.isEmpty()) return "PENDING";
        return n.equals(target) ? "WIN" : "LOSS";
    }

    static JSONObject charts(Map<String, String> p) {
        String type = p.getOrDefault("type", "main");
        String kind = type.equals("gali") ? "gali" : type.equals("starline") ? "starline" : "main";
        Market m = market(kind, Map.of("game_name", p.getOrDefault("game_name", "")));
        int days = Math.min(90, Integer.parseInt(p.getOrDefault("days", "90")));
        JSONArray data = new JSONArray();
        Calendar c = Calendar.getInstance();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        for (int i = 0; i < days; i++) {
            String date = f.format(c.getTime());
            c.add(Calendar.DAY_OF_MONTH, -1);
            String res = result(m, date);
            if (res == null) continue;
            String[] parts = res.split("-");
            JSONObject row = new JSONObject().put("date", date);
            if (kind.equals("gali")) {
                row.put("digit", res);
            } else if (kind.equals("starline")) {
                row.put("panna", parts[0]).put("digit", parts[1]);
            } else {
                row.put("open_panna", parts[0]).put("jodi", parts.length > 2 ? parts[1] : parts[1] + "*")
                        .put("close_panna", parts.length > 2 ? parts[2] : "***");
            }
            data.put(row);
        }
        return ok("Chart").put("data", data);
    }

    // ---------------------------------------------------------------- bids

    static JSONObject placeBid(String kind, Map<String, String> p) {
        User u = user(p);
        Market m = market(kind, p);
        String number = p.getOrDefault("bet_number", "");
        if (number.isEmpty()) number = p.getOrDefault("digit", "");
        if (number.isEmpty()) number = p.getOrDefault("panna", "");
        if (number.isEmpty()) throw new Refused("Missing bet number");
        int points = amount(p, "bet_amount", "points");
        String session = p.getOrDefault("session", "open").trim().toLowerCase(Locale.ENGLISH);
        int now = nowMinute(), open = minuteOfDay(m.openOffset), close = minuteOfDay(m.closeOffset);
        if (kind.equals("starline") ? now >= open : now >= close) throw new Refused("Market is closed for today");
        if (kind.equals("main") && !session.equals("close") && now >= open) throw new Refused("Open session is closed, choose CLOSE");
        if (points > u.wallet) throw new Refused("Insufficient balance");
        u.wallet -= points;
        Bid b = new Bid();
        b.id = ++nextId;
        b.mobile = u.mobile;
        b.kind = kind;
        b.marketId = m.id;
        b.gameName = p.getOrDefault("game_name", marketName(m));
        b.betType = p.getOrDefault("bet_type", p.getOrDefault("bid_type", p.getOrDefault("type", "")));
        b.number = number;
        b.session = session;
        b.amount = points;
        b.date = today();
        b.createdAt = now();
        bids.add(b);
        JSONObject data = new JSONObject().put("remaining_balance", u.wallet).put("wallet_balance", u.wallet);
        return ok("Bid placed successfully").put("remaining_balance", u.wallet).put("data", data);
    }

    static JSONObject bidRow(Bid b) {
        String status = status(b);
        int win = status.equals("WIN") ? b.amount * winFor10(b.kind, b.number) / 10 : 0;
        JSONObject row = new JSONObject().put("id", b.id).put("game_name", b.gameName).put("bet_type", b.betType)
                .put("bid_type", b.betType).put("bet_number", b.number).put("bet_amount", b.amount).put("points", b.amount)
                .put("session", b.kind.equals("main") ? b.session.toUpperCase(Locale.ENGLISH) : b.session)
                .put("display_status", status).put("status", status).put("win_amount", win)
                .put("date", b.date).put("full_date", b.createdAt);
        if (b.kind.equals("starline")) row.put(b.number.length() == 1 ? "digit" : "panna", b.number);
        return row;
    }

    /** Credits the wins of a result that was just declared. */
    static void settle(String kind, int marketId) {
        for (Bid b : bids) {
            if (b.settled || !b.kind.equals(kind) || b.marketId != marketId) continue;
            String status = status(b);
            if (status.equals("PENDING")) continue;
            b.settled = true;
            if (status.equals("WIN")) {
                record(users.get(b.mobile), b.amount * winFor10(b.kind, b.number) / 10, "credit", "WIN " + b.gameName + " " + b.number);
            }
        }
    }

    static JSONObject bidHistory(String kind, Map<String, String> p) {
        User u = user(p);
        // The date as the app writes it in its locale: its digits, of whatever script, made ASCII
        StringBuilder date = new StringBuilder();
        for (char c : p.getOrDefault("date", "").toCharArray()) {
            date.append(Character.isDigit(c) ? Character.forDigit(Character.digit(c, 10), 10) : c);
        }
        List<Bid> mine = new ArrayList<>();
        for (int i = bids.size() - 1; i >= 0; i--) {
            Bid b = bids.get(i);
            if (b.kind.equals(kind) && b.mobile.equals(u.mobile) && (date.length() == 0 || b.date.equals(date.toString()))) mine.add(b);
        }
        int limit = Math.max(1, Integer.parseInt(p.getOrDefault("limit", "50")));
        int page = Math.max(1, Integer.parseInt(p.getOrDefault("page", "1")));
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * limit; i < Math.min(mine.size(), page * limit); i++) data.put(bidRow(mine.get(i)));
        int pages = Math.max(1, (mine.size() + limit - 1) / limit);
        return ok(mine.isEmpty() ? "No history found" : "History").put("data", data).put("total_pages", pages);
    }

    // ---------------------------------------------------------------- payments, withdrawals

    static JSONObject paymentData() {
        return new JSONObject().put("min_deposit", 300).put("max_deposit", 100000).put("upi_id", "norvofen@upi")
                .put("upi_details", "norvofen@upi").put("deposit_note", "Pay with any UPI app, then enter the UTR number.")
                .put("qr_image", "https://lottery-app.example/api/qr_image.php").put("whatsapp", "+910000000000");
    }

    static JSONObject paymentInfo() {
        return ok("Payment info").put("data", paymentData());
    }

    static JSONObject deposit(User u, int amount, String method, String id) {
        JSONObject d = new JSONObject().put("id", ++nextId).put("transaction_id", id).put("order_id", id)
                .put("mobile", u.mobile).put("amount", amount).put("method", method).put("status", "PENDING")
                .put("display_status", "PENDING").put("utr", "").put("created_at", now()).put("full_date", now()).put("updated_at", now());
        deposits.add(d);
        return d;
    }

    static JSONObject findDeposit(String orderId) {
        for (JSONObject d : deposits) if (d.getString("order_id").equals(orderId)) return d;
        throw new Refused("Order not found");
    }

    static JSONObject createOrder(Map<String, String> p) {
        User u = user(p);
        JSONObject d = deposit(u, amount(p, "amount"), "AUTO", "DEP" + (nextId + 1));
        return paymentInfo().put("order_id", d.getString("order_id")).put("upi_id", "norvofen@upi").put("upi_name", "Norvofen");
    }

    static JSONObject submitDeposit(Map<String, String> p) {
        JSONObject d = findDeposit(need(p, "order_id"));
        d.put("utr", p.getOrDefault("utr", "")).put("updated_at", now());
        return ok("Deposit submitted, awaiting approval");
    }

    static JSONObject depositStatus(Map<String, String> p) {
        JSONObject d = findDeposit(need(p, "order_id"));
        String status = d.getString("status").toLowerCase(Locale.ENGLISH);
        return ok("Status").put("order_status", status).put("is_success", status.equals("success"))
                .put("is_rejected", status.equals("rejected"));
    }

    static JSONObject addFund(Map<String, String> p) {
        User u = user(p);
        String utr = need(p, "utr");
        deposit(u, amount(p, "amount"), "MANUAL", utr).put("utr", utr);
        return ok("Deposit request submitted, awaiting approval");
    }

    static JSONObject withdraw(Map<String, String> p) {
        User u = user(p);
        int amount = amount(p, "amount");
        if (u.bank.getOrDefault("account_number", "").isEmpty() && u.bank.getOrDefault("upi_id", "").isEmpty()
                && u.bank.getOrDefault("upi_number", "").isEmpty()) {
            throw new Refused("Add your bank details first");
        }
        if (amount < 500 || amount > 50000) throw new Refused("Amount must be between 500 and 50000");
        record(u, amount, "debit", "WITHDRAWAL");
        JSONObject w = new JSONObject().put("id", ++nextId).put("mobile", u.mobile).put("amount", amount).put("status", "PENDING")
                .put("method", "BANK").put("created_at", now()).put("updated_at", now());
        withdrawals.add(w);
        return ok("Withdrawal request submitted").put("data", new JSONObject().put("wallet_balance", u.wallet).put("id", w.getInt("id")));
    }

    // ---------------------------------------------------------------- chats, casino

    static JSONObject chatMessages(Map<String, String> p) {
        User u = user(p);
        JSONArray data = new JSONArray();
        for (JSONObject m : chats) if (m.getString("mobile").equals(u.mobile)) data.put(m);
        return ok("Messages").put("data", data);
    }

    static JSONObject chat(User u, String sender, String message, String image) {
        JSONObject m = new JSONObject().put("id", ++nextId).put("mobile", u.mobile).put("message", message)
                .put("image", image).put("sender", sender).put("sender_name", sender.equals("user") ? u.name : "Support")
                .put("created_at", now());
        chats.add(m);
        return m;
    }

    static JSONObject sendChat(Map<String, String> p) {
        User u = user(p);
        String message = p.getOrDefault("message", "").trim();
        String image = p.getOrDefault("image", "").trim();
        if (message.isEmpty() && image.isEmpty()) throw new Refused("Empty message");
        if (!image.isEmpty() && !image.startsWith("data:")) image = "data:image/*;base64," + image;
        return ok("Message sent").put("data", chat(u, "user", message, image));
    }

    static JSONObject casinoGames() {
        JSONArray data = new JSONArray();
        String[][] games = {{"1", "Aviator Sky", "Crash", "true"}, {"2", "Teen Patti Table", "Cards", "true"}, {"3", "Color Wheel", "Wheel", "false"}};
        for (String[] g : games) {
            data.put(new JSONObject().put("id", Integer.parseInt(g[0])).put("name", g[1]).put("category", g[2])
                    .put("image", "https://casino-app.example/img/" + g[0] + ".png").put("game_url", "https://games.example/play/" + g[0])
                    .put("is_live", Boolean.parseBoolean(g[3])));
        }
        return ok("Games").put("data", data);
    }

    /** A plain placeholder picture: a solid square whose colour follows the path. */
    static byte[] png(String seed) {
        BufferedImage img = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(Math.abs(seed.hashCode()) % 0xFFFFFF));
        g.fillRect(0, 0, 120, 120);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- test-only calls

    static JSONObject admin(String name, Map<String, String> p) {
        switch (name) {
            case "otp": {
                String otp = otps.get(need(p, "mobile"));
                if (otp == null) throw new Refused("No OTP for this mobile");
                return ok("OTP").put("otp", otp);
            }
            case "user": {
                User u = createUser(need(p, "mobile"), p.getOrDefault("name", "Test User"), p.getOrDefault("pin", "1234"),
                        Integer.parseInt(p.getOrDefault("wallet", "0")));
                return loginFields(u, "User created");
            }
            case "user_state": {
                User u = user(p);
                JSONArray mine = new JSONArray();
                for (Bid b : bids) if (b.mobile.equals(u.mobile)) mine.put(bidRow(b).put("kind", b.kind).put("market_id", b.marketId));
                return loginFields(u, "State").put("bids", mine).put("transactions", newestFirst(transactions, u.mobile))
                        .put("deposits", newestFirst(deposits, u.mobile)).put("withdrawals", newestFirst(withdrawals, u.mobile))
                        .put("chats", chatMessages(p).getJSONArray("data")).put("bank", new JSONObject(u.bank));
            }
            case "fail_next":
                failNext.add(need(p, "endpoint"));
                return ok("The next call fails");
            case "set_version":
                versionCode = Integer.parseInt(need(p, "version_code"));
                return ok("Version set");
            case "deposit": {
                JSONObject d = findDeposit(need(p, "order_id"));
                if (!d.getString("status").equals("PENDING")) throw new Refused("Deposit already decided");
                boolean approve = "approve".equals(p.get("action"));
                d.put("status", approve ? "SUCCESS" : "REJECTED").put("display_status", approve ? "SUCCESS" : "REJECTED").put("updated_at", now());
                if (approve) record(users.get(d.getString("mobile")), d.getInt("amount"), "credit", "DEPOSIT " + d.getString("order_id"));
                return ok("Deposit " + d.getString("status"));
            }
            case "support_message":
                return ok("Sent").put("data", chat(user(p), "support", p.getOrDefault("message", ""), ""));
            case "declare_result": {
                String kind = need(p, "kind");
                Market m = market(kind, Map.of("game_id", need(p, "id")));
                results.put(kind + ":" + m.id + ":" + today(), need(p, "result"));
                settle(kind, m.id);
                return ok("Result declared");
            }
            default:
                throw new Refused("Not found");
        }
    }
}
