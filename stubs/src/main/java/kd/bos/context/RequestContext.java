/*
 * Stand-in for the platform's request context (kd.bos.context): the current user and request.
 * The stand-in runs one request of one user, so every thread shares one context.
 */
package kd.bos.context;

import java.util.UUID;

public class RequestContext {

    private static final RequestContext current = new RequestContext();

    private final String userId = "1";
    private final String requestId = UUID.randomUUID().toString();

    public static RequestContext get() {
        return current;
    }

    /** The current context (the stand-in's one context always exists). */
    public static RequestContext getOrCreate() {
        return current;
    }

    public String getUserId() {
        return userId;
    }

    public String getRequestId() {
        return requestId;
    }
}
