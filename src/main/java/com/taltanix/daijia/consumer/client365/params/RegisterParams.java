/*
 * Registration request carrying a phone number, signed in the constructor once the phone is set.
 */
package com.taltanix.daijia.consumer.client365.params;

public class RegisterParams extends BaseParams {

    private static final long serialVersionUID = 5432577240180474154L;

    public String phone;

    public RegisterParams(String phone) {
        this.phone = phone;
        setToken(getToken());
    }
}
