/*
 * Holds the settings for one host as a mutable bean: the connection target and login name,
 * transport flags, client certificate, proxy, cache location, extra parameters, memory strings,
 * display preferences and three login-mode flags. An instance starts empty or is copied field by
 * field from another, and is then filled through setters. equals, hashCode and compareTo cover the
 * same 21 fields, so equal instances also compare as 0 and hash alike. A change to any field
 * therefore changes both identity and sort position, so an instance changed while it sits in a
 * hash set or sorted collection can no longer be found there.
 */
package com.talralia.aerobahn.util.aerobahnLauncher;

import java.util.Objects;

import org.apache.commons.lang3.builder.CompareToBuilder;

public class AerobahnHostSettings implements Comparable<AerobahnHostSettings> {
    /**
     * First key in compareTo, so sorted lists order by nickname before anything else; a null
     * nickname sorts before any non-null one.
     */
    private String nickname;
    private String hostname;
    private String username;

    /**
     * Independent flags with no check between them, so both may be true at once.
     */
    private boolean https;
    private boolean legacyConnection;

    /**
     * Kept exactly as given; nothing here checks that the location exists or that a password
     * accompanies it.
     */
    private String clientCertificateLocation;
    private String clientCertificatePassword;

    private String proxyHost;
    /**
     * Boxed so that null can mean no port; two null ports are equal in equals, and in compareTo a
     * null port sorts before a set one.
     */
    private Integer proxyPort;

    private String aerobahnCacheLocation;

    private String additionalParams;

    /**
     * Stored as the strings given; nothing here parses them or checks that minMem is not above
     * maxMem.
     */
    private String maxMem;
    private String minMem;

    private boolean highResolutionDisplay;
    private boolean displayTimesInTheAirportLTZ;
    private boolean aeroahnAlwaysOnTop;
    private boolean highlightEditableFields;

    /**
     * Plain int starting at 0 with no range check; any value set is kept as is.
     */
    private int dateFormatIndex;

    /**
     * The only field with a non-default start value, so a new or null-copied instance has this
     * true while every other flag is false.
     */
    private boolean useSysAdminSettings = true;

    /**
     * Two independent flags; no setter clears the other, so both may be true together.
     */
    private boolean useSingleSignOn;
    private boolean useAerobahnCredentials;

    /**
     * Leaves every field at its Java default except useSysAdminSettings, which its initializer
     * sets to true.
     */
    public AerobahnHostSettings() {

    }

    /**
     * Copies all 21 fields one by one; with a null argument the result matches the no-argument
     * constructor. The String and Integer fields share references with the source, which is
     * harmless because those types are immutable, so a later setter on either instance never
     * affects the other.
     */
    public AerobahnHostSettings(AerobahnHostSettings currentHost) {
        this();
        if (currentHost != null) {
            this.nickname = currentHost.nickname;
            this.hostname = currentHost.hostname;
            this.username = currentHost.username;
            this.https = currentHost.https;
            this.legacyConnection = currentHost.legacyConnection;
            this.clientCertificateLocation = currentHost.clientCertificateLocation;
            this.clientCertificatePassword = currentHost.clientCertificatePassword;
            this.proxyHost = currentHost.proxyHost;
            this.proxyPort = currentHost.proxyPort;

            this.aerobahnCacheLocation = currentHost.aerobahnCacheLocation;

            this.additionalParams = currentHost.additionalParams;
            this.maxMem = currentHost.maxMem;
            this.minMem = currentHost.minMem;

            this.highResolutionDisplay = currentHost.highResolutionDisplay;
            this.displayTimesInTheAirportLTZ = currentHost.displayTimesInTheAirportLTZ;
            this.aeroahnAlwaysOnTop = currentHost.aeroahnAlwaysOnTop;
            this.highlightEditableFields = currentHost.highlightEditableFields;

            this.dateFormatIndex = currentHost.dateFormatIndex;

            // Copied explicitly so that a source holding false does not keep the initializer's
            // true.
            this.useSysAdminSettings = currentHost.useSysAdminSettings;

            this.useSingleSignOn = currentHost.useSingleSignOn;
            this.useAerobahnCredentials = currentHost.useAerobahnCredentials;
        }
    }

    /**
     * @return the useSysAdminSettings
     */
    public boolean isUseSysAdminSettings() {
        return useSysAdminSettings;
    }

    /**
     * @param useSysAdminSettings the useSysAdminSettings to set
     */
    public void setUseSysAdminSettings(boolean useSysAdminSettings) {
        this.useSysAdminSettings = useSysAdminSettings;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public boolean isHttps() {
        return https;
    }

    public void setHttps(boolean https) {
        this.https = https;
    }

    public boolean isLegacyConnection() {
        return legacyConnection;
    }

    public void setLegacyConnection(boolean legacyConnection) {
        this.legacyConnection = legacyConnection;
    }

    public String getClientCertificateLocation() {
        return clientCertificateLocation;
    }

    public void setClientCertificateLocation(String clientCertificateLocation) {
        this.clientCertificateLocation = clientCertificateLocation;
    }

    public String getClientCertificatePassword() {
        return clientCertificatePassword;
    }

    public void setClientCertificatePassword(String clientCertificatePassword) {
        this.clientCertificatePassword = clientCertificatePassword;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public Integer getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(Integer proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getAerobahnCacheLocation() {
        return aerobahnCacheLocation;
    }

    public void setAerobahnCacheLocation(String aerobahnCacheLocation) {
        this.aerobahnCacheLocation = aerobahnCacheLocation;
    }

    public String getAdditionalParams() {
        return additionalParams;
    }

    public void setAdditionalParams(String additionalParams) {
        this.additionalParams = additionalParams;
    }


    public String getMaxMem() {
        return maxMem;
    }

    public void setMaxMem(String maxMem) {
        this.maxMem = maxMem;
    }


    public String getMinMem() {
        return minMem;
    }

    public void setMinMem(String minMem) {
        this.minMem = minMem;
    }

    public boolean isHighResolutionDisplay() {
        return highResolutionDisplay;
    }

    public void setHighResolutionDisplay(boolean highResolutionDisplay) {
        this.highResolutionDisplay = highResolutionDisplay;
    }

    public boolean isDisplayTimesInTheAirportLTZ() {
        return displayTimesInTheAirportLTZ;
    }

    public void setDisplayTimesInTheAirportLTZ(boolean displayTimesInTheAirportLTZ) {
        this.displayTimesInTheAirportLTZ = displayTimesInTheAirportLTZ;
    }

    public boolean isAeroahnAlwaysOnTop() {
        return aeroahnAlwaysOnTop;
    }

    public void setAeroahnAlwaysOnTop(boolean aeroahnAlwaysOnTop) {
        this.aeroahnAlwaysOnTop = aeroahnAlwaysOnTop;
    }


    public boolean isHighlightEditableFields() {
        return highlightEditableFields;
    }

    public void setHighlightEditableFields(boolean highlightEditableFields) {
        this.highlightEditableFields = highlightEditableFields;
    }
    
    public int getDateFormatIndex() {
    	return this.dateFormatIndex;
    }
    
    /**
     * Writes dateFormatIndex, which getDateFormatIndex reads back; any int is accepted.
     */
    public void setDateFormat(int dateFormatIndex){
    	this.dateFormatIndex = dateFormatIndex;
    }
    
    /**
	 * @return the useSingleSignOn
	 */
	public boolean isUseSingleSignOn() {
		return useSingleSignOn;
	}

	/**
	 * @param useSingleSignOn the useSingleSignOn to set
	 */
	public void setUseSingleSignOn(boolean useSingleSignOn) {
		this.useSingleSignOn = useSingleSignOn;
	}
	
	public boolean isUseAerobahnCredentials() {
		return this.useAerobahnCredentials;
	}
	
	public void setUseAerobahnCredentials(boolean useAerobahnCredentials){
		this.useAerobahnCredentials = useAerobahnCredentials;
	}

	/**
	 * Requires the exact same runtime class, so a subclass instance is never equal to a plain one.
	 * The primitives are compared first as a cheap early exit, then the 11 reference fields with
	 * Objects.equals, which treats two nulls as equal.
	 */
	@Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AerobahnHostSettings that = (AerobahnHostSettings) o;
        return https == that.https
                && legacyConnection == that.legacyConnection
                && highResolutionDisplay == that.highResolutionDisplay
                && displayTimesInTheAirportLTZ == that.displayTimesInTheAirportLTZ
                && aeroahnAlwaysOnTop == that.aeroahnAlwaysOnTop
                && highlightEditableFields == that.highlightEditableFields
                && dateFormatIndex == that.dateFormatIndex
                && useSysAdminSettings == that.useSysAdminSettings
                && useSingleSignOn == that.useSingleSignOn
                && useAerobahnCredentials == that.useAerobahnCredentials
                && Objects.equals(nickname, that.nickname)
                && Objects.equals(hostname, that.hostname)
                && Objects.equals(username, that.username)
                && Objects.equals(clientCertificateLocation, that.clientCertificateLocation)
                && Objects.equals(clientCertificatePassword, that.clientCertificatePassword)
                && Objects.equals(proxyHost, that.proxyHost)
                && Objects.equals(proxyPort, that.proxyPort)
                && Objects.equals(aerobahnCacheLocation, that.aerobahnCacheLocation)
                && Objects.equals(additionalParams, that.additionalParams)
                && Objects.equals(maxMem, that.maxMem)
                && Objects.equals(minMem, that.minMem);
    }

    /**
     * Hashes the same 21 fields that equals compares, which keeps equal instances at equal hashes;
     * the primitives are boxed for Objects.hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(nickname, hostname, username, https, legacyConnection, clientCertificateLocation, clientCertificatePassword, proxyHost, proxyPort, aerobahnCacheLocation, additionalParams, maxMem, minMem, highResolutionDisplay, displayTimesInTheAirportLTZ, aeroahnAlwaysOnTop, highlightEditableFields, dateFormatIndex, useSysAdminSettings, useSingleSignOn, useAerobahnCredentials);
    }

    /**
     * Prints every field in declaration order, with string fields in single quotes and Integer and
     * primitive fields bare, so a null string shows as 'null' while a null proxyPort shows as
     * null.
     */
    @Override
    public String toString() {
        return "AerobahnHostSettings{" +
               "nickname='" + nickname + '\'' +
               ", hostname='" + hostname + '\'' +
               ", username='" + username + '\'' +
               ", https=" + https +
               ", legacyConnection=" + legacyConnection +
               ", clientCertificateLocation='" + clientCertificateLocation + '\'' +
               ", clientCertificatePassword='" + clientCertificatePassword + '\'' +
               ", proxyHost='" + proxyHost + '\'' +
               ", proxyPort=" + proxyPort +
               ", aerobahnCacheLocation='" + aerobahnCacheLocation + '\'' +
               ", additionalParams='" + additionalParams + '\'' +
               ", maxMem='" + maxMem + '\'' +
               ", minMem='" + minMem + '\'' +
               ", highResolutionDisplay=" + highResolutionDisplay +
               ", displayTimesInTheAirportLTZ=" + displayTimesInTheAirportLTZ +
               ", aeroahnAlwaysOnTop=" + aeroahnAlwaysOnTop +
               ", highlightEditableFields=" + highlightEditableFields +
               ", dateFormatIndex=" + dateFormatIndex +
               ", useSysAdminSettings=" + useSysAdminSettings +
               ", useSingleSignOn=" + useSingleSignOn +
               ", useAerobahnCredentials=" + useAerobahnCredentials +
               '}';
    }

    /**
     * Compares the fields in the order they are appended and returns the first non-zero result, so
     * hostname only matters when the nicknames are equal, and so on. CompareToBuilder puts null
     * before non-null and false before true: two instances that differ only in https give -1 when
     * this one has https false. The argument must not be null, since its fields are read directly.
     */
    @Override
	public int compareTo(AerobahnHostSettings that) {
		return new CompareToBuilder()
		        .append(nickname, that.nickname)
		        .append(hostname, that.hostname)
		        .append(username, that.username)
		        .append(https, that.https)
				.append(legacyConnection, that.legacyConnection)
				.append(clientCertificateLocation, that.clientCertificateLocation)
				.append(clientCertificatePassword, that.clientCertificatePassword)
				.append(proxyHost, that.proxyHost)
				.append(proxyPort, that.proxyPort)
				.append(aerobahnCacheLocation, that.aerobahnCacheLocation)
		        .append(additionalParams, that.additionalParams)
                .append(maxMem, that.maxMem)
                .append(minMem, that.minMem)
				.append(highResolutionDisplay, that.highResolutionDisplay)
				.append(displayTimesInTheAirportLTZ, that.displayTimesInTheAirportLTZ)
				.append(aeroahnAlwaysOnTop, that.aeroahnAlwaysOnTop)
				.append(highlightEditableFields, that.highlightEditableFields)
				.append(dateFormatIndex, that.dateFormatIndex)
				.append(useSysAdminSettings, that.useSysAdminSettings)
				.append(useSingleSignOn, that.useSingleSignOn)
				.append(useAerobahnCredentials, that.useAerobahnCredentials)
				.toComparison();
	}
}
