/*
 * A mutable holder that the JNLP parser fills with the user's identity, the session id, the server
 * URL and the cache folder, plus the JVM options for the launched process. The heap options start
 * at -Xms768m and -Xmx1024m, so a JNLP without sizes still yields complete options. The extra
 * parameters list is created empty and returned directly, so callers add to it in place rather
 * than through a setter.
 */
package com.talralia.aerobahn.util.aerobahnLauncher.alp;

import java.util.ArrayList;
import java.util.List;

/**
 * The values of a portal JNLP that Getdown needs to start Aerobahn.
 */
public class GetdownJnlpProperties {

    private String userId;
    private String username;
    private String userRealName;
    private String sessionId;
    private String aerobahnUrl;
    private String aerobahnCacheLocation;
    /**
     * Holds full JVM options, not bare sizes; the parser adds the -Xms or -Xmx prefix to the
     * JNLP's values.
     */
    private String minMemory = "-Xms768m";
    private String maxMemory = "-Xmx1024m";
    /**
     * Never null, since it is initialised here and has no setter; the parser appends to the list
     * that the getter returns.
     */
    private List<String> additionalParameters = new ArrayList<>();

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUserRealName() {
        return userRealName;
    }

    public void setUserRealName(String userRealName) {
        this.userRealName = userRealName;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getAerobahnUrl() {
        return aerobahnUrl;
    }

    public void setAerobahnUrl(String aerobahnUrl) {
        this.aerobahnUrl = aerobahnUrl;
    }

    public String getAerobahnCacheLocation() {
        return aerobahnCacheLocation;
    }

    public void setAerobahnCacheLocation(String aerobahnCacheLocation) {
        this.aerobahnCacheLocation = aerobahnCacheLocation;
    }

    /**
     * The JVM option for the initial heap, e.g. "-Xms256m".
     */
    public String getMinMemory() {
        return minMemory;
    }

    public void setMinMemory(String minMemory) {
        this.minMemory = minMemory;
    }

    /**
     * The JVM option for the maximum heap, e.g. "-Xmx1024m".
     */
    public String getMaxMemory() {
        return maxMemory;
    }

    public void setMaxMemory(String maxMemory) {
        this.maxMemory = maxMemory;
    }

    /**
     * One "-Dname=value" entry for each JNLP property other than the cache location.
     */
    public List<String> getAdditionalParameters() {
        return additionalParameters;
    }
}
