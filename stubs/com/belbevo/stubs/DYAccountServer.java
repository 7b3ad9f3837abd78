/*
 * Stand-in for the Dayu account server (a game's server, not rebuilt): accounts in memory,
 * served on a loopback port, answering {"errorCode": n, "errorMsg": "...", "data": {...}}
 * on the paths the SDK's dialogs call. Verify codes are random, kept per name and printed;
 * activation codes are those it was started with.
 * Runs by itself: DYAccountServer <port> [activation code...]
 */
package com.belbevo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DYAccountServer {
    // the key the SDK decrypts a new guest's password with (DYSDK.GUEST_PASS_KEY)
    private static final String GUEST_PASS_KEY = "YOUR_GUEST_PASS_KEY";
    private static final String LETTERS = "abcdefghijkmnpqrstuvwxyz23456789";

    private static class Account {
        String platId;
        String password;
        String phone = "";
        String email = "";
        long birthday = 0;
    }

    private final HttpServer mServer;
    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, Account> mAccounts = new HashMap<>();
    private final Map<String, String> mCodes = new HashMap<>();
    private final Set<String> mActivationCodes = new HashSet<>();
    private int mNextId = 100001;

    public DYAccountServer(int port, String... activationCodes) throws IOException {
        mActivationCodes.addAll(Arrays.asList(activationCodes));
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    // what the server sent to a phone or mailbox
    public synchronized String sentCode(String name) {
        return mCodes.get(name);
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void main(String[] args) throws IOException {
        DYAccountServer server = new DYAccountServer(Integer.parseInt(args[0]),
                Arrays.copyOfRange(args, 1, args.length));
        System.out.println("Dayu account server stand-in on " + server.getUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        byte[] body;
        synchronized (this) {
            body = answer(path, params).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    private String answer(String path, Map<String, String> p) {
        String name = p.containsKey("phone_num") ? p.get("phone_num") : p.getOrDefault("email", "");
        Account account = mAccounts.get(p.getOrDefault("plat_id", ""));
        switch (path) {
            case "plat_login":
                return login(name, p);
            case "register_phone":
            case "register_email":
                if (name.isEmpty() || byName(name) != null) {
                    return fail(2, "该账号已被注册");
                }
                return sendCode(name, data());
            case "confirm_register_phone":
            case "confirm_register_email":
                if (name.isEmpty() || byName(name) != null) {
                    return fail(2, "该账号已被注册");
                }
                if (!checkCode(name, p.get("confirm_num"))) {
                    return fail(4, "验证码错误");
                }
                Account created = newAccount(p.get("password"));
                setName(created, p, name);
                return succ(data("plat_id", created.platId));
            case "change_password":
                Account known = byName(name);
                if (known == null) {
                    return fail(3, "账号不存在");
                }
                return sendCode(name, data("plat_id", known.platId));
            case "confirm_change_password":
                if (account == null) {
                    return fail(3, "账号不存在");
                }
                if (!checkCode(account.phone, p.get("confirm_num")) && !checkCode(account.email, p.get("confirm_num"))) {
                    return fail(4, "验证码错误");
                }
                account.password = p.get("password");
                return succ(data("plat_id", account.platId));
            case "bind_phone":
            case "bind_email":
            case "confirm_phone":
            case "confirm_email":
                if (account == null || !account.password.equals(p.get("password"))) {
                    return fail(1, "账号或密码错误");
                }
                if (name.isEmpty() || byName(name) != null) {
                    return fail(2, "该账号已被绑定");
                }
                if (path.startsWith("bind_")) {
                    return sendCode(name, data());
                }
                if (!checkCode(name, p.get("confirm_num"))) {
                    return fail(4, "验证码错误");
                }
                setName(account, p, name);
                account.password = p.get("new_password");
                return succ(data("plat_id", account.platId));
            case "id_auth":
                return idAuth(account, p);
            case "activate":
                if (!mActivationCodes.contains(p.getOrDefault("code", ""))) {
                    return fail(7, "激活码无效");
                }
                return succ(data("things", "login"));
            default:
                return fail(404, "unknown path " + path);
        }
    }

    private String login(String name, Map<String, String> p) {
        if (!p.containsKey("plat_id") && name.isEmpty()) {
            String password = randomString(12);
            Account guest = newAccount(password);
            return succ(data("plat_id", guest.platId, "encrypted", encrypt(password), "birthday", guest.birthday));
        }
        Account account = p.containsKey("plat_id") ? mAccounts.get(p.get("plat_id")) : byName(name);
        if (account == null || !account.password.equals(p.get("password"))) {
            return fail(1, "账号或密码错误");
        }
        return succ(data("plat_id", account.platId, "birthday", account.birthday));
    }

    private String idAuth(Account account, Map<String, String> p) {
        String id = p.getOrDefault("id", "");
        LocalDate birth;
        try {
            if (!id.matches("\\d{17}[\\dXx]")) {
                throw new IllegalArgumentException(id);
            }
            birth = LocalDate.parse(id.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
        } catch (RuntimeException e) {
            return fail(6, "身份证号码无效");
        }
        if (p.getOrDefault("name", "").trim().isEmpty()) {
            return fail(6, "姓名无效");
        }
        if (account != null) {
            account.birthday = Long.parseLong(id.substring(6, 14));
        }
        return succ(data("isAdult", !birth.plusYears(18).isAfter(LocalDate.now())));
    }

    private Account newAccount(String password) {
        Account account = new Account();
        account.platId = String.valueOf(mNextId++);
        account.password = password;
        mAccounts.put(account.platId, account);
        return account;
    }

    private Account byName(String name) {
        for (Account account : mAccounts.values()) {
            if (account.phone.equals(name) || account.email.equals(name)) {
                return account;
            }
        }
        return null;
    }

    private static void setName(Account account, Map<String, String> p, String name) {
        if (p.containsKey("phone_num")) {
            account.phone = name;
        } else {
            account.email = name;
        }
    }

    private String sendCode(String name, Map<String, Object> data) {
        String code = String.format("%06d", mRandom.nextInt(1000000));
        mCodes.put(name, code);
        System.out.println("[DYAccountServer] verify code for " + name + ": " + code);
        return succ(data);
    }

    private boolean checkCode(String name, String code) {
        if (code == null || !code.equals(mCodes.get(name))) {
            return false;
        }
        mCodes.remove(name);
        return true;
    }

    private String randomString(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(LETTERS.charAt(mRandom.nextInt(LETTERS.length())));
        }
        return sb.toString();
    }

    private static String encrypt(String password) {
        try {
            byte[] key = MessageDigest.getInstance("MD5").digest(GUEST_PASS_KEY.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return Base64.getEncoder().encodeToString(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, Object> data(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    private static String succ(Map<String, Object> data) {
        return "{\"errorCode\": 0, \"errorMsg\": \"\", \"data\": " + toJson(data) + "}";
    }

    private static String fail(int errorCode, String errorMsg) {
        return "{\"errorCode\": " + errorCode + ", \"errorMsg\": " + quote(errorMsg) + ", \"data\": {}}";
    }

    private static String toJson(Map<String, Object> map) {
        List<String> items = new ArrayList<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            items.add(quote(entry.getKey()) + ": " + (value instanceof String ? quote((String) value) : value));
        }
        return "{" + String.join(", ", items) + "}";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
