/*
 * Stand-in for the platform's request context (kd.bos.context): the current user, organisation
 * and account of the calling thread. The start sets it; a fresh thread starts from the one set
 * last.
 */
package kd.bos.context;

import java.util.UUID;

public class RequestContext {

    private static volatile RequestContext current = new RequestContext();

    private String userId = "1";
    private long orgId;
    private String accountId = "0";
    private final String requestId = UUID.randomUUID().toString();

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getRequestId() {
        return requestId;
    }
}
