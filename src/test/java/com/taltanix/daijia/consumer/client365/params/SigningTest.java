/*
 * Checks that a token made by SecurityUtils.getToken over a request's pairs is accepted by the
 * stub server, and that changing a pair after signing gets code -1. It also checks that
 * ActiveNoticeParams' own token is accepted when its fields are sent as pairs, and that
 * PushMessage.getData turns the payload's data object into an Order. Requests go through
 * HttpSender as the screens send them. post then blocks by idling the main looper until the
 * callback has filled in the body.
 */
package com.taltanix.daijia.consumer.client365.params;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.litesuits.http.data.Json;
import com.taltanix.daijia.consumer.client365.AppTestCase;
import com.taltanix.daijia.consumer.client365.connector.HttpSender;
import com.taltanix.daijia.consumer.client365.data.AccountRecord;
import com.taltanix.daijia.consumer.client365.data.Order;
import com.taltanix.daijia.consumer.client365.data.Page;
import com.taltanix.daijia.consumer.client365.utils.IoUtils;
import com.taltanix.daijia.consumer.client365.utils.SecurityUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;

/** The app and the server agree on request tokens; ApiResult and PushMessage parse their data. */
public class SigningTest extends AppTestCase {

    @Test
    public void signedRequestIsAcceptedAndAChangedOneRefused() {
        // The token is computed over these five pairs and only then appended as a sixth pair. The
        // timestamp is the current time in milliseconds.
        List<NameValuePair> pairs = pairs("phone", PHONE, "page", "0", "limit", "10",
                "appKey", "YOUR_APP_KEY", "timestamp", String.valueOf(System.currentTimeMillis()));
        pairs.add(new BasicNameValuePair("token", SecurityUtils.getToken(pairs)));
        ApiResult ok = post("pagePaymentsByMember", pairs);
        assertEquals(0, ok.code);
        Page page = ok.getData(Page.class);
        // Page 0 is reported as the first page, and this check requires that it is not also the
        // last.
        assertTrue(page.first && !page.last);
        assertEquals("20250702080000000013", page.getContent(AccountRecord.class).get(0).recordFollowNo);

        // Index 1 holds the page pair, since phone sits at index 0. Replacing it changes a signed
        // value while the old token stays in the list, so the server must refuse it.
        pairs.set(1, new BasicNameValuePair("page", "1"));
        ApiResult refused = post("pagePaymentsByMember", pairs);
        assertEquals(-1, refused.code);
        assertEquals("签名错误", refused.message);
    }

    @Test
    public void paramsTokenIsAcceptedWithItsFieldsAsPairs() {
        // Takes memberId 1, start 0 and limit "20". The object carries its own timestamp, appKey
        // and token, which are sent unchanged beside those fields.
        ActiveNoticeParams p = new ActiveNoticeParams(1L, 0, "20");
        ApiResult result = post("activeNotices", pairs("memberId", String.valueOf(p.memberId),
                "start", String.valueOf(p.start), "limit", p.limit,
                "timestamp", p.timestamp, "appKey", p.appKey, "token", p.token));
        assertEquals(0, result.code);
        // On success, data is a JSON array, and member 1 is expected to have three notices.
        assertEquals(3, result.data.getAsJsonArray().size());
    }

    @Test
    public void pushMessageParsesItsData() {
        String payload = "{\"type\":\"order\",\"title\":\"订单完成\",\"description\":\"请为司机评价\","
                + "\"data\":{\"orderId\":113,\"orderNumber\":\"DJ202506180113\",\"orderTotalCost\":64.0}}";
        PushMessage message = Json.get().toObject(payload, PushMessage.class);
        // getData parses the nested data element of the payload into the requested class.
        Order order = message.getData(Order.class);
        assertEquals("order", message.type);
        assertEquals(113, order.orderId);
        assertEquals("DJ202506180113", order.orderNumber);
    }

    private static List<NameValuePair> pairs(String... nameValues) {
        List<NameValuePair> pairs = new LinkedList<NameValuePair>();
        // Reads the arguments two at a time as name, then value. An odd count throws
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < nameValues.length; i += 2) {
            pairs.add(new BasicNameValuePair(nameValues[i], nameValues[i + 1]));
        }
        return pairs;
    }

    /** Posts as the screens do and parses the answer as they do. */
    private static ApiResult post(String name, List<NameValuePair> pairs) {
        // A one-element array lets the anonymous callback write into a local that must be final.
        final String[] body = new String[1];
        HttpSender.me().httpPost(HttpSender.getTargetV3URL(name), pairs, new HttpSender.HttpCallback() {
            public void onResponse(HttpResponse response) {
                try {
                    body[0] = IoUtils.readInputStream(response.getEntity().getContent());
                } catch (Exception e) {
                    // Any failure stores the exception's text, so the wait below ends instead of
                    // timing out.
                    body[0] = e.toString();
                }
            }

            public void onException(Exception e) {
                body[0] = e.toString();
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return body[0] != null;
            }
        });
        // The body is parsed into ApiResult the way the screens parse answers.
        return Json.get().toObject(body[0], ApiResult.class);
    }
}
