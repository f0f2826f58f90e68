/*
 * Request parameters for a member's notice list, paged by start and limit, and signed at
 * construction.
 */
package com.taltanix.daijia.consumer.client365.params;

public class ActiveNoticeParams extends BaseParams {
    private static final long serialVersionUID = 44098176502750571L;
    public Long memberId;
    public int start;
    public String limit;

    public ActiveNoticeParams(Long memberId, int start, String limit) {
        this.memberId = memberId;
        this.start = start;
        this.limit = limit;
        // Signing runs after the fields are set, so the token covers their values.
        setToken(getToken());
    }

}
