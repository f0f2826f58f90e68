/*
 * Splits a payment result string into its resultStatus, memo and result parts; other keys are
 * ignored, and a repeated key keeps its last value.
 */
package com.taltanix.daijia.consumer.client365.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A payment result such as resultStatus={9000};memo={...};result={...}. A missing part is "".
 */
public class Result {
    /**
     * A value ends at the first '}' followed by ";key={" or the end, so "result={a}b}" yields
     * "a}b"; DOTALL lets values span lines.
     */
    private static final Pattern PART = Pattern.compile("(\\w+)=\\{(.*?)\\}(?=;\\w+=\\{|$)", Pattern.DOTALL);

    public String resultStatus = "";
    public String memo = "";
    public String result = "";

    public Result(String raw) {
        if (raw == null) {
            return;
        }
        Matcher m = PART.matcher(raw);
        while (m.find()) {
            String key = m.group(1);
            String value = m.group(2);
            if ("resultStatus".equals(key)) {
                resultStatus = value;
            } else if ("memo".equals(key)) {
                memo = value;
            } else if ("result".equals(key)) {
                result = value;
            }
        }
    }
}
