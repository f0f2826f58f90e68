// Replacement (real work, small) for the app's own API server, which can't be had: a JDK HttpServer on
// 127.0.0.1 taking form-encoded POSTs and answering JSON {code, message, data}, with in-memory data seeded
// from stubserver/seed.json. Codes per phone (printed, no SMS is sent), members made at first login,
// distances from the query point, nearest free driver for a new order, cancel/rate/update change the data,
// paging by page/limit, and a request's token checked by the SecurityUtils rule. A test may have the next
// request at an endpoint answered with a given status and body (answerNext), as a failing server would answer.
package stubserver;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.taltanix.daijia.consumer.client365.utils.SecurityUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Each request, whatever its method, has its query-string and body form pairs merged, with a later
 * pair under the same key overwriting an earlier one in the recorded map, and is logged under its
 * path without leading or trailing slashes before any answer is chosen. A pending answerNext entry
 * is used once and skips the token check. A request that carries a token whose value does not
 * match gets code -1, and one without a token passes. Endpoint handling runs under the server's
 * own lock, the same lock the public accessors use.
 */
public class StubServer {

    /** Drivers farther than this from the query point are not "near". */
    public static final double NEAR_METRES = 10000;
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    public static class Company {
        public long companyID;
        public String city;
        public String tel;
        public boolean isMain;
    }

    public static class Driver {
        public long driverId;
        public String driverName, driverUserName, driverHead, driverPhone;
        public int driverStatus;
        public double driverStar, driverLat, driverLng;
        public int driverTimes, driverJialing;
    }

    public static class Member {
        public long memberID, memberCompanyId;
        public String memberAccount, memberName, memberGender, memberCarId, memberUsual, memberHead, memberType;
        public Double memberUsualLat, memberUsualLng;
        public boolean memberCanSign;
        public double memberBalance;
        public List<Long> usualDrivers = new ArrayList<Long>();
    }

    public static class Order {
        public long orderId, memberId;
        public Long orderDriverId, orderBookTime, orderDriverAccept, orderDriverArrived;
        public String orderNumber, orderBookAddress, orderTargetAddress, orderPhone, cancelReason;
        public int orderStatus;
        public double orderTotalCost;
        public Double orderBookLat, orderBookLng;
        public boolean orderIsRate;
        Integer todayMinutesAgo;
    }

    public static class Record {
        public long memberId;
        public int recordType;
        public String recirdOrderNo, recordFollowNo, recordPayType, recordBalance, recordMemo;
        public double recordMoney;
        public Long recordCreated;
    }

    public static class Evaluation {
        public long driverId;
        public Long orderId;
        public String phone, content;
        public double star;
        public long created;
    }

    public static class Notice {
        public Long memberId;
        public String title, content;
        public long created;
    }

    static class Seed {
        List<Company> companies;
        Map<String, String> about, share;
        List<Driver> drivers;
        List<Member> members;
        List<Order> orders;
        List<Record> records;
        List<Evaluation> evaluations;
        List<Notice> notices;
    }

    private final HttpServer server;
    private final Random random = new Random();
    private final Seed data;
    private final Map<String, String> codes = new LinkedHashMap<String, String>();
    private final Map<String, String> devices = new LinkedHashMap<String, String>();
    private final List<Map<String, String>> feedbacks = new ArrayList<Map<String, String>>();
    private final Set<String> vipApplications = new LinkedHashSet<String>();
    private final Map<String, List<Map<String, String>>> requests = new LinkedHashMap<String, List<Map<String, String>>>();
    private final Map<String, Object[]> nextAnswers = new LinkedHashMap<String, Object[]>();
    private int serial;

    private StubServer(int port) throws IOException {
        InputStream in = StubServer.class.getClassLoader().getResourceAsStream("stubserver/seed.json");
        if (in == null) {
            throw new IllegalStateException("stubserver/seed.json is not on the classpath");
        }
        try {
            data = GSON.fromJson(new InputStreamReader(in, "UTF-8"), Seed.class);
        } finally {
            in.close();
        }
        long now = System.currentTimeMillis();
        for (Order o : data.orders) {
            if (o.todayMinutesAgo != null) {
                // booked today at start: some minutes ago, but never before midnight
                long book = Math.max(startOfToday(), now - o.todayMinutesAgo * 60000L);
                o.orderBookTime = book;
                o.orderDriverAccept = o.orderStatus >= 1 ? Math.min(now, book + 60000) : null;
                o.orderDriverArrived = o.orderStatus >= 2 ? Math.min(now, book + 120000) : null;
                if (o.orderNumber == null) {
                    o.orderNumber = orderNumber(book, o.orderId);
                }
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
    }

    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("stub server could not start on port " + port, e);
        }
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubServer s = start(port);
        System.out.println("Stub API server listening on " + s.baseUrl());
        // the server's dispatcher thread keeps the JVM running until it is killed
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The SMS code getCode made last for this phone, or null. */
    public synchronized String lastCode(String phone) {
        return codes.get(phone);
    }

    /** The form pairs of every request received at this endpoint (e.g. "login", "pay/alipay/prepay"). */
    public synchronized List<Map<String, String>> requests(String endpoint) {
        List<Map<String, String>> list = requests.get(endpoint);
        return list == null ? new ArrayList<Map<String, String>>() : new ArrayList<Map<String, String>>(list);
    }

    public synchronized Member member(String phone) {
        for (Member m : data.members) {
            if (m.memberAccount.equals(phone)) {
                return m;
            }
        }
        return null;
    }

    public synchronized Order order(long orderId) {
        for (Order o : data.orders) {
            if (o.orderId == orderId) {
                return o;
            }
        }
        return null;
    }

    public synchronized Driver driver(long driverId) {
        for (Driver d : data.drivers) {
            if (d.driverId == driverId) {
                return d;
            }
        }
        return null;
    }

    public synchronized List<Map<String, String>> feedbacks() {
        return new ArrayList<Map<String, String>>(feedbacks);
    }

    public synchronized Set<String> vipApplications() {
        return new LinkedHashSet<String>(vipApplications);
    }

    /** The next request at this endpoint is recorded and answered with this status and raw body, as a failing server would. */
    public synchronized void answerNext(String endpoint, int status, String body) {
        nextAnswers.put(endpoint, new Object[]{status, body});
    }

    private void serve(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        List<String[]> pairs = new ArrayList<String[]>();
        parseForm(exchange.getRequestURI().getRawQuery(), pairs);
        parseForm(new String(readAll(exchange.getRequestBody()), "UTF-8"), pairs);
        Map<String, Object> result;
        Object[] forced;
        synchronized (this) {
            Map<String, String> p = new LinkedHashMap<String, String>();
            for (String[] pair : pairs) {
                p.put(pair[0], pair[1]);
            }
            List<Map<String, String>> list = requests.get(name);
            if (list == null) {
                list = new ArrayList<Map<String, String>>();
                requests.put(name, list);
            }
            list.add(p);
            forced = nextAnswers.remove(name);
            try {
                result = forced != null ? null : checkToken(pairs) ? answer(name, p) : fail(-1, "签名错误");
            } catch (NumberFormatException e) {
                result = fail(-1, "参数格式不正确");
            } catch (RuntimeException e) {
                e.printStackTrace();
                result = fail(-1, "服务器内部错误");
            }
        }
        int status = forced != null ? (Integer) forced[0] : result == null ? 404 : 200;
        byte[] body = (forced != null ? (String) forced[1]
                : GSON.toJson(result == null ? fail(-1, "接口不存在：" + name) : result)).getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static void parseForm(String s, List<String[]> pairs) throws IOException {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String part : s.split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            String v = eq < 0 ? "" : part.substring(eq + 1);
            pairs.add(new String[]{URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8")});
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static boolean checkToken(List<String[]> pairs) {
        String token = null;
        List<NameValuePair> others = new ArrayList<NameValuePair>();
        for (String[] pair : pairs) {
            if (token == null && pair[0].equals("token")) {
                token = pair[1];
            } else {
                others.add(new BasicNameValuePair(pair[0], pair[1]));
            }
        }
        return token == null || token.equals(SecurityUtils.getToken(others));
    }

    /** The answer for an endpoint, or null (404) for an unknown one. */
    private Map<String, Object> answer(String name, Map<String, String> p) {
        if (name.equals("getAppSetting")) {
            Map<String, Object> d = new LinkedHashMap<String, Object>();
            d.put("share", data.share);
            d.put("about", data.about);
            d.put("tels", data.companies);
            return ok(d);
        } else if (name.equals("getCode")) {
            String phone = str(p, "phone");
            if (!phone.matches("1\\d{10}")) {
                return fail(-1, "手机号码格式不正确");
            }
            String code = String.valueOf(1000 + random.nextInt(9000));
            codes.put(phone, code);
            System.out.println("[stub SMS to " + phone + "] 您的验证码是" + code + "，请勿泄露。");
            return ok(null);
        } else if (name.equals("login")) {
            String phone = str(p, "phone");
            if (phone.isEmpty()) {
                return fail(-1, "请输入手机号码");
            }
            String code = codes.get(phone);
            if (code == null || !code.equals(str(p, "code"))) {
                return fail(-6, "验证码错误");
            }
            Member m = memberOf(phone);
            if (m == null) {
                m = new Member();
                long max = 0;
                for (Member x : data.members) {
                    max = Math.max(max, x.memberID);
                }
                m.memberID = max + 1;
                m.memberAccount = phone;
                m.memberCompanyId = 1;
                m.memberType = "个人用户";
                data.members.add(m);
            }
            return ok(member(m));
        } else if (name.equals("queryNearDrivers")) {
            double lat = num(p, "latitude"), lng = num(p, "longitude");
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            for (Driver d : data.drivers) {
                if (metres(lat, lng, d.driverLat, d.driverLng) <= NEAR_METRES) {
                    list.add(driver(d, lat, lng));
                }
            }
            return ok(nearestFirst(list));
        } else if (name.equals("oneKeyOrder")) {
            Member m = memberOf(str(p, "phone"));
            if (m == null) {
                return fail(-1, "用户不存在");
            }
            double lat = num(p, "latitude"), lng = num(p, "longitude");
            Driver nearest = null;
            for (Driver d : data.drivers) {
                double dm = metres(lat, lng, d.driverLat, d.driverLng);
                if (d.driverStatus == 0 && dm <= NEAR_METRES
                        && (nearest == null || dm < metres(lat, lng, nearest.driverLat, nearest.driverLng))) {
                    nearest = d;
                }
            }
            Order o = new Order();
            for (Order x : data.orders) {
                o.orderId = Math.max(o.orderId, x.orderId);
            }
            o.orderId++;
            o.memberId = m.memberID;
            o.orderPhone = str(p, "orderPhone").isEmpty() ? m.memberAccount : str(p, "orderPhone");
            o.orderBookTime = System.currentTimeMillis();
            o.orderNumber = orderNumber(o.orderBookTime, o.orderId);
            o.orderBookAddress = str(p, "address");
            o.orderBookLat = lat;
            o.orderBookLng = lng;
            if (nearest != null) {
                nearest.driverStatus = 1;
                o.orderDriverId = nearest.driverId;
                o.orderStatus = 1;
                o.orderDriverAccept = o.orderBookTime;
            }
            data.orders.add(o);
            Map<String, Object> d = new LinkedHashMap<String, Object>();
            d.put("orderId", o.orderId);
            return ok(d, nearest != null ? "下单成功，司机" + nearest.driverName + "正在赶来" : "下单成功，正在为您寻找司机");
        } else if (name.equals("orderInfo")) {
            Order o = order(Long.parseLong(str(p, "orderId")));
            if (o == null) {
                return fail(-1, "订单不存在");
            }
            Driver d = o.orderDriverId == null ? null : driver(o.orderDriverId);
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            m.put("orderId", o.orderId);
            m.put("orderStatus", o.orderStatus);
            m.put("orderDriverLat", d == null ? null : d.driverLat);
            m.put("orderDriverLng", d == null ? null : d.driverLng);
            m.put("orderDriverPhone", d == null ? null : d.driverPhone);
            m.put("orderDriverHead", d == null ? null : d.driverHead);
            m.put("orderDriverName", d == null ? null : d.driverName);
            m.put("orderDriverAccount", d == null ? null : d.driverUserName);
            m.put("orderNumber", o.orderNumber);
            m.put("orderBookAddress", o.orderBookAddress);
            m.put("orderBookTime", o.orderBookTime);
            m.put("orderDriverAccept", o.orderDriverAccept);
            m.put("orderDriverArrived", o.orderDriverArrived);
            return ok(m);
        } else if (name.equals("customerCancel")) {
            Order o = order(Long.parseLong(str(p, "orderId")));
            if (o == null) {
                return fail(-1, "订单不存在");
            }
            if (o.orderStatus == 2 || o.orderStatus == 3) {
                return fail(-1, "司机已出发，不能取消订单");
            } else if (o.orderStatus == 4) {
                return fail(-1, "订单已完成，不能取消订单");
            } else if (o.orderStatus == 5) {
                return fail(-1, "订单已取消");
            }
            o.orderStatus = 5;
            o.cancelReason = str(p, "content");
            Driver d = o.orderDriverId == null ? null : driver(o.orderDriverId);
            if (d != null) {
                d.driverStatus = 0;
            }
            return ok(null, "订单已取消");
        } else if (name.equals("driverEvaluations")) {
            Driver d = driver(Long.parseLong(str(p, "driverId")));
            if (d == null) {
                return fail(-1, "司机不存在");
            }
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            for (Evaluation e : newestFirst(data.evaluations)) {
                if (e.driverId == d.driverId) {
                    Map<String, Object> m = new LinkedHashMap<String, Object>();
                    m.put("content", e.content);
                    m.put("star", e.star);
                    m.put("created", e.created);
                    m.put("phone", e.phone.length() == 11 ? e.phone.substring(0, 3) + "****" + e.phone.substring(7) : e.phone);
                    list.add(m);
                }
            }
            return ok(slice(list, p));
        } else if (name.equals("activeNotices")) {
            Member m = memberById(Long.parseLong(str(p, "memberId")));
            if (m == null) {
                return fail(-1, "用户不存在");
            }
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            for (Notice n : newestFirst(data.notices)) {
                if (n.memberId == null || n.memberId == m.memberID) {
                    Map<String, Object> x = new LinkedHashMap<String, Object>();
                    x.put("title", n.title);
                    x.put("content", n.content);
                    x.put("created", n.created);
                    list.add(x);
                }
            }
            return ok(slice(list, p));
        }
        // the rest are a member's own requests, by phone
        if (!name.matches("bindDevice|getUsuallyDriver|deleteUsuallyDriver|memberInfo|feedback|updateCarNumber"
                + "|updateNameGender|updateUsuallyAddress|historyOrder|pagePaymentsByMember|todayOrder|rate"
                + "|pay/alipay/prepay|vipApply")) {
            return null;
        }
        Member m = memberOf(str(p, "phone"));
        if (m == null) {
            return fail(-1, "用户不存在");
        }
        if (name.equals("bindDevice")) {
            if (str(p, "cid").isEmpty()) {
                return fail(-1, "设备号不能为空");
            }
            devices.put(m.memberAccount, str(p, "cid"));
            return ok(null);
        } else if (name.equals("getUsuallyDriver")) {
            double lat = num(p, "latitude"), lng = num(p, "longitude");
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            for (Long id : m.usualDrivers) {
                Driver d = driver(id);
                if (d != null) {
                    list.add(driver(d, lat, lng));
                }
            }
            return ok(nearestFirst(list));
        } else if (name.equals("deleteUsuallyDriver")) {
            if (!m.usualDrivers.remove(Long.valueOf(str(p, "driverId")))) {
                return fail(-1, "该司机不是您的常用司机");
            }
            return ok(null, "删除成功");
        } else if (name.equals("memberInfo")) {
            return ok(member(m));
        } else if (name.equals("feedback")) {
            if (str(p, "content").trim().isEmpty()) {
                return fail(-1, "请输入反馈意见");
            }
            Map<String, String> f = new LinkedHashMap<String, String>();
            f.put("phone", m.memberAccount);
            f.put("content", str(p, "content"));
            f.put("created", String.valueOf(System.currentTimeMillis()));
            feedbacks.add(f);
            return ok(null, "感谢您的反馈");
        } else if (name.equals("updateCarNumber")) {
            String car = str(p, "carNumber").trim();
            if (car.isEmpty() || car.length() > 8) {
                return fail(-1, "车牌号格式不正确");
            }
            m.memberCarId = car;
            return ok(null, "车牌号保存成功");
        } else if (name.equals("updateNameGender")) {
            String gender = str(p, "gender");
            if (str(p, "name").trim().isEmpty()) {
                return fail(-1, "请输入您的称谓");
            } else if (!gender.equals("先生") && !gender.equals("女士")) {
                return fail(-1, "性别不正确");
            }
            m.memberName = str(p, "name").trim();
            m.memberGender = gender;
            return ok(null, "称谓修改成功");
        } else if (name.equals("updateUsuallyAddress")) {
            if (str(p, "address").trim().isEmpty()) {
                return fail(-1, "请输入常用目的地");
            }
            m.memberUsual = str(p, "address").trim();
            m.memberUsualLat = str(p, "addressLat").isEmpty() ? null : Double.valueOf(str(p, "addressLat"));
            m.memberUsualLng = str(p, "addressLng").isEmpty() ? null : Double.valueOf(str(p, "addressLng"));
            return ok(null, "常用目的地保存成功");
        } else if (name.equals("historyOrder")) {
            List<Order> mine = new ArrayList<Order>();
            for (Order o : data.orders) {
                if (o.memberId == m.memberID && o.orderStatus == 4) {
                    mine.add(o);
                }
            }
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            for (Order o : newestFirst(mine)) {
                Driver d = driver(o.orderDriverId);
                Map<String, Object> x = new LinkedHashMap<String, Object>();
                x.put("orderId", o.orderId);
                x.put("orderDriverId", o.orderDriverId);
                x.put("orderNumber", o.orderNumber);
                x.put("orderStatus", o.orderStatus);
                x.put("orderTotalCost", o.orderTotalCost);
                x.put("orderBookAddress", o.orderBookAddress);
                x.put("orderTargetAddress", o.orderTargetAddress);
                x.put("orderBookTime", o.orderBookTime);
                x.put("orderIsRate", o.orderIsRate);
                x.put("orderDriverName", d == null ? null : d.driverName);
                x.put("orderDriverHead", d == null ? null : d.driverHead);
                x.put("orderDriverStar", d == null ? 0 : d.driverStar);
                x.put("orderDriverTimes", d == null ? 0 : d.driverTimes);
                x.put("orderDriverJialing", d == null ? 0 : d.driverJialing);
                list.add(x);
            }
            return ok(page(list, p));
        } else if (name.equals("pagePaymentsByMember")) {
            List<Record> mine = new ArrayList<Record>();
            for (Record r : data.records) {
                if (r.memberId == m.memberID) {
                    mine.add(r);
                }
            }
            Collections.sort(mine, new Comparator<Record>() {
                @Override
                public int compare(Record a, Record b) {
                    return Long.compare(b.recordCreated, a.recordCreated);
                }
            });
            return ok(page(mine, p));
        } else if (name.equals("todayOrder")) {
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            long today = startOfToday();
            for (Order o : newestFirst(data.orders)) {
                if (o.memberId == m.memberID && o.orderStatus <= 3 && o.orderBookTime >= today) {
                    Driver d = o.orderDriverId == null ? null : driver(o.orderDriverId);
                    Map<String, Object> x = new LinkedHashMap<String, Object>();
                    x.put("orderID", o.orderId);
                    x.put("orderDriverId", o.orderDriverId);
                    x.put("orderDriverName", d == null ? null : d.driverName);
                    x.put("orderBookAddress", o.orderBookAddress);
                    x.put("orderNumber", o.orderNumber);
                    x.put("orderBookTime", o.orderBookTime);
                    x.put("orderStatus", o.orderStatus);
                    list.add(x);
                }
            }
            return ok(list);
        } else if (name.equals("rate")) {
            Order o = order(Long.parseLong(str(p, "orderId")));
            if (o == null || o.memberId != m.memberID) {
                return fail(-1, "订单不存在");
            } else if (o.orderStatus != 4) {
                return fail(-1, "订单未完成，不能评价");
            } else if (o.orderIsRate) {
                return fail(-1, "该订单已评价");
            } else if (!String.valueOf(o.orderDriverId).equals(str(p, "driverId"))) {
                return fail(-1, "司机信息不正确");
            }
            double star = Double.parseDouble(str(p, "starLevel"));
            if (!(star >= 0.5 && star <= 5)) {
                return fail(-1, "请为司机打分");
            }
            Evaluation e = new Evaluation();
            e.driverId = o.orderDriverId;
            e.orderId = o.orderId;
            e.phone = m.memberAccount;
            e.star = star;
            e.content = str(p, "content");
            e.created = System.currentTimeMillis();
            data.evaluations.add(e);
            o.orderIsRate = true;
            double sum = 0;
            int n = 0;
            for (Evaluation x : data.evaluations) {
                if (x.driverId == e.driverId) {
                    sum += x.star;
                    n++;
                }
            }
            driver(e.driverId).driverStar = Math.round(sum / n * 2) / 2.0;
            return ok(null, "评价成功");
        } else if (name.equals("pay/alipay/prepay")) {
            double money = Double.parseDouble(str(p, "money"));
            if (!(money > 0)) {
                return fail(-1, "充值金额不正确");
            }
            String outTradeNo = "CZ" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date())
                    + String.format(Locale.US, "%04d", ++serial);
            String info = "out_trade_no=\"" + outTradeNo + "\"&subject=\"账户充值\"&total_fee=\"" + money + "\"";
            return ok(info);
        } else {
            if ("VIP用户".equals(m.memberType)) {
                return fail(-1, "您已经是VIP用户");
            } else if (!vipApplications.add(m.memberAccount)) {
                return fail(-1, "您已提交过申请，请耐心等待审核");
            }
            return ok(null, "申请已提交，我们会尽快与您联系");
        }
    }

    private static Map<String, Object> ok(Object d) {
        return ok(d, "成功");
    }

    private static Map<String, Object> ok(Object d, String message) {
        Map<String, Object> r = fail(0, message);
        r.put("data", d);
        return r;
    }

    private static Map<String, Object> fail(int code, String message) {
        Map<String, Object> r = new LinkedHashMap<String, Object>();
        r.put("code", code);
        r.put("message", message);
        r.put("data", null);
        return r;
    }

    private static String str(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v;
    }

    private static double num(Map<String, String> p, String key) {
        return Double.parseDouble(str(p, key));
    }

    private static int intOr(Map<String, String> p, String key, int dflt) {
        return str(p, key).isEmpty() ? dflt : Integer.parseInt(str(p, key).trim());
    }

    private Member memberOf(String phone) {
        return phone.isEmpty() ? null : member(phone);
    }

    private Member memberById(long id) {
        for (Member m : data.members) {
            if (m.memberID == id) {
                return m;
            }
        }
        return null;
    }

    private static Map<String, Object> member(Member m) {
        Map<String, Object> x = new LinkedHashMap<String, Object>();
        x.put("memberID", m.memberID);
        x.put("memberAccount", m.memberAccount);
        x.put("memberCompanyId", m.memberCompanyId);
        x.put("memberName", m.memberName);
        x.put("memberGender", m.memberGender);
        x.put("memberCarId", m.memberCarId);
        x.put("memberUsual", m.memberUsual);
        x.put("memberHead", m.memberHead);
        x.put("memberCanSign", m.memberCanSign);
        x.put("memberType", m.memberType);
        x.put("memberBalance", String.valueOf(m.memberBalance));
        return x;
    }

    private static Map<String, Object> driver(Driver d, double lat, double lng) {
        double metres = metres(lat, lng, d.driverLat, d.driverLng);
        Map<String, Object> x = new LinkedHashMap<String, Object>();
        x.put("driverId", d.driverId);
        x.put("driverName", d.driverName);
        x.put("driverUserName", d.driverUserName);
        x.put("driverHead", d.driverHead);
        x.put("driverStatus", d.driverStatus);
        x.put("driverStar", d.driverStar);
        x.put("driverLat", d.driverLat);
        x.put("driverLng", d.driverLng);
        x.put("driverTimes", d.driverTimes);
        x.put("driverJialing", d.driverJialing);
        x.put("driverDistance", Math.round(metres) < 1000 ? Math.round(metres) + "米"
                : String.format(Locale.US, "%.1f公里", metres / 1000));
        x.put("driverMeter", metres);
        return x;
    }

    private static List<Map<String, Object>> nearestFirst(List<Map<String, Object>> drivers) {
        Collections.sort(drivers, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return Double.compare((Double) a.get("driverMeter"), (Double) b.get("driverMeter"));
            }
        });
        return drivers;
    }

    private static <T> List<T> newestFirst(List<T> items) {
        List<T> list = new ArrayList<T>(items);
        Collections.sort(list, new Comparator<T>() {
            @Override
            public int compare(T a, T b) {
                return Long.compare(created(b), created(a));
            }
        });
        return list;
    }

    private static long created(Object o) {
        if (o instanceof Order) {
            return ((Order) o).orderBookTime;
        }
        return o instanceof Evaluation ? ((Evaluation) o).created : ((Notice) o).created;
    }

    /** Rows start..start+limit (driverEvaluations, activeNotices: start is a row offset). */
    private static <T> List<T> slice(List<T> list, Map<String, String> p) {
        int start = Math.max(0, intOr(p, "start", 0)), limit = intOr(p, "limit", 10);
        limit = limit <= 0 ? 10 : limit;
        return new ArrayList<T>(list.subList(Math.min(start, list.size()), Math.min(start + limit, list.size())));
    }

    /** {first, last, content} of 0-based page `page` of `limit` rows. */
    private static Map<String, Object> page(List<?> list, Map<String, String> p) {
        int page = Math.max(0, intOr(p, "page", 0)), limit = intOr(p, "limit", 10);
        limit = limit <= 0 ? 10 : limit;
        int from = Math.min(page * limit, list.size()), to = Math.min(from + limit, list.size());
        Map<String, Object> x = new LinkedHashMap<String, Object>();
        x.put("first", page == 0);
        x.put("last", to >= list.size());
        x.put("content", new ArrayList<Object>(list.subList(from, to)));
        return x;
    }

    /** Great-circle distance in metres. */
    static double metres(double lat1, double lng1, double lat2, double lng2) {
        return DistanceUtil.getDistance(new LatLng(lat1, lng1), new LatLng(lat2, lng2));
    }

    private static long startOfToday() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static String orderNumber(long time, long orderId) {
        return "DJ" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(time))
                + String.format(Locale.US, "%04d", orderId);
    }
}
