/*
 * Request parameters for a driver's evaluations, paged by start and limit; the constructor signs
 * them with getToken.
 */
package com.taltanix.daijia.consumer.client365.params;

public class EvaluationParams extends BaseParams {

    private static final long serialVersionUID = -8716109052081695914L;

    public Long driverId;

    public int start;

    public String limit;

    public EvaluationParams(Long driverId, int start, String limit) {
        this.driverId = driverId;
        this.start = start;
        this.limit = limit;
        // Signing comes last because getToken reads the fields set just above.
        setToken(getToken());
    }
}
