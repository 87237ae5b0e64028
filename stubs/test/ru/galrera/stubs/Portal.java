package ru.galrera.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the СКВОЗЬ portal (its real server can't be had here): a small HTTP server on
 * this machine's loopback with the accounts in memory, following the portal API the app uses.
 * Billing answers unpaid: an account has no paid days until a test's own in-process call to
 * {@link #pay} gives it some. The mail is a stand-in too: it prints the confirmation code.
 * Keys point at the portal's own host and port, so the app's node check reaches it.
 * Run: see README.md.
 */
public final class Portal {
    static final int BONUS_DAYS = 7;
    /** id, name, ready */
    private static final String[][] REGIONS = {
            {"nl-ams", "Нидерланды", "true"},
            {"de-fra", "Германия", "true"},
            {"fi-hel", "Финляндия", "false"},
    };

    private static final class Account {
        final String email;
        final String password;
        final String uuid = UUID.randomUUID().toString();
        final String invite;
        Account inviter;
        boolean verified;
        String code;
        long paidUntil;
        int invited;
        int paid;
        int earned;

        Account(String email, String password, String invite) {
            this.email = email;
            this.password = password;
            this.invite = invite;
        }
    }

    private static final class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final HttpServer server;

    public Portal(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    /** The site address to give the app. */
    public String base() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void close() {
        server.stop(0);
    }

    /** Billing: a payment of some days; the inviter gets the bonus on the first one. */
    public synchronized void pay(String email, int days) {
        Account account = accounts.get(email);
        long now = System.currentTimeMillis() / 1000;
        boolean first = account.paidUntil == 0;
        account.paidUntil = Math.max(account.paidUntil, now) + days * 86400L;
        if (first && account.inviter != null) {
            Account inviter = account.inviter;
            inviter.paid++;
            inviter.earned += BONUS_DAYS;
            inviter.paidUntil = Math.max(inviter.paidUntil, now) + BONUS_DAYS * 86400L;
        }
    }

    /** The mailbox of the mail stand-in: the last code sent to this address. */
    public synchronized String mailedCode(String email) {
        return accounts.get(email).code;
    }

    private synchronized void answer(HttpExchange exchange) throws IOException {
        int status = 200;
        String out;
        try {
            out = route(exchange).toString();
        } catch (Failure f) {
            status = f.status;
            out = JSONObject.quote(f.getMessage());
        } catch (JSONException e) {
            status = 400;
            out = JSONObject.quote("Неверный запрос");
        }
        if (status != 200) out = "{\"error\":" + out + "}";
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream body = exchange.getResponseBody();
        body.write(bytes);
        body.close();
    }

    private JSONObject route(HttpExchange exchange) throws Failure, IOException, JSONException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        JSONObject in = "POST".equals(method) ? read(exchange.getRequestBody()) : new JSONObject();
        if ("POST".equals(method) && path.equals("/api/login")) {
            Account account = accounts.get(in.optString("email").trim().toLowerCase());
            if (account == null || !account.password.equals(in.optString("password"))) {
                throw new Failure(401, "Неверная почта или пароль");
            }
            return new JSONObject().put("token", session(account));
        }
        if ("POST".equals(method) && path.equals("/api/register")) {
            String email = in.optString("email").trim().toLowerCase();
            String ref = in.optString("ref").trim();
            if (!email.contains("@")) throw new Failure(400, "Проверь почту");
            if (in.optString("password").length() < 8) throw new Failure(400, "Пароль — не короче 8 символов");
            if (accounts.containsKey(email)) throw new Failure(409, "Эта почта уже занята. Войди в аккаунт");
            Account inviter = null;
            if (!ref.isEmpty()) {
                for (Account a : accounts.values()) if (a.invite.equals(ref)) inviter = a;
                if (inviter == null) throw new Failure(400, "Нет такого кода друга");
            }
            Account account = new Account(email, in.optString("password"), Long.toString(random.nextInt(1 << 30), 36));
            account.inviter = inviter;
            if (inviter != null) inviter.invited++;
            accounts.put(email, account);
            mail(account);
            return new JSONObject().put("token", session(account)).put("verify", true);
        }

        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        Account account = auth == null ? null : sessions.get(auth.replaceFirst("^Bearer ", ""));
        if (account == null) throw new Failure(401, "Сессия закончилась. Войди ещё раз");
        long now = System.currentTimeMillis() / 1000;

        if (path.equals("/api/me")) {
            JSONObject referral = new JSONObject()
                    .put("link", "http://" + host(exchange) + "/r/" + account.invite)
                    .put("bonus_days", BONUS_DAYS).put("friend_days", BONUS_DAYS)
                    .put("invited", account.invited).put("paid", account.paid)
                    .put("days_earned", account.earned);
            return new JSONObject().put("email", account.email)
                    .put("display", account.email.substring(0, account.email.indexOf('@')))
                    .put("email_verified", account.verified)
                    .put("paid_until", account.paidUntil).put("server_time", now)
                    .put("referral", referral);
        }
        if (path.equals("/api/regions")) {
            JSONArray list = new JSONArray();
            for (String[] r : REGIONS) {
                list.put(new JSONObject().put("id", r[0]).put("name", r[1]).put("ready", Boolean.parseBoolean(r[2])));
            }
            return new JSONObject().put("regions", list);
        }
        if (path.equals("/api/link")) {
            String query = exchange.getRequestURI().getQuery();
            String id = query == null ? "" : query.replaceFirst("^region=", "");
            for (String[] r : REGIONS) {
                if (!r[0].equals(id)) continue;
                if (!Boolean.parseBoolean(r[2])) throw new Failure(503, "Регион сейчас не в сети. Выбери другой");
                if (account.paidUntil <= now) throw new Failure(403, "Оплаченные дни закончились. Продли подписку на сайте");
                return new JSONObject().put("link", "vless://" + account.uuid + "@" + host(exchange)
                        + "?type=tcp&security=none#" + id);
            }
            throw new Failure(404, "Нет такого региона");
        }
        if ("POST".equals(method) && path.equals("/api/logout")) {
            sessions.values().remove(account);
            return new JSONObject();
        }
        if ("POST".equals(method) && path.equals("/api/email/confirm")) {
            if (!in.optString("code").equals(account.code)) throw new Failure(400, "Код не подходит. Проверь письмо");
            account.verified = true;
            return new JSONObject();
        }
        if ("POST".equals(method) && path.equals("/api/email/resend")) {
            mail(account);
            return new JSONObject();
        }
        throw new Failure(404, "Нет такого адреса");
    }

    private String session(Account account) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, account);
        return token;
    }

    /** The mail stand-in: a new 8-digit code, printed. */
    private void mail(Account account) {
        account.code = String.format("%08d", random.nextInt(100000000));
        System.out.println("[portal mail] to " + account.email + ": code " + account.code);
    }

    /** host:port as the client reached this server. */
    private String host(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return host != null ? host : "localhost:" + server.getAddress().getPort();
    }

    private static JSONObject read(InputStream in) throws IOException, JSONException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        String text = out.toString("UTF-8");
        return new JSONObject(text.isEmpty() ? "{}" : text);
    }

    public static void main(String[] args) throws IOException {
        Portal portal = new Portal(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Portal stand-in on " + portal.base() + " (give it to the app as the site address)");
    }
}
