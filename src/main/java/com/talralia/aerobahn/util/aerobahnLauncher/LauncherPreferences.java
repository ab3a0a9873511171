/*
 * Holds the launcher's user preferences: update-site and update-check flags, default proxy and
 * client-certificate values, single sign-on options, and a sorted set of per-host settings. The
 * current host is kept only as a nickname string, so it stays independent of the objects in the
 * set. removeHost keeps that nickname pointing at a host still in the set, or sets it to null once
 * the set is empty. Lookups by nickname scan the set ignoring case, and removeHostByNickName
 * chains that lookup into removeHost.
 */
package com.talralia.aerobahn.util.aerobahnLauncher;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

public class LauncherPreferences
{
    private String updateSite = "https://launcher.example";
    private boolean checkForUpdates = true;
    private String defaultProxyHost;
    private Integer defaultProxyPort;
    private String currentHost;
    private String defaultClientCertificateFile;
    private String defaultClientCertificatePassword;
    private boolean singleSignOnEnabled = false;
    private String loginPortalHostname;
    private boolean useIdentityProviderForLogin;
    private String identityProvider;
    private String singleSignOnAerobahnUsername;

    /**
     * A TreeSet, so AerobahnHostSettings instances must be mutually comparable or add throws
     * ClassCastException. Iteration follows that ordering, and an entry that compares equal to one
     * already present is silently not added.
     */
    private Set<AerobahnHostSettings> hostList = new TreeSet<>();

    public AerobahnHostSettings getHostForNickName(final String nickname)
    {
        // A null or empty nickname returns null without scanning. Otherwise a linear scan returns
        // the first match in the set's sort order, ignoring case, so "Prod" finds a host nicknamed
        // "prod".
        if (nickname == null || nickname.isEmpty())
            return null;
        for (AerobahnHostSettings aerobahnHostSettings : hostList)
        {
            if (nickname.equalsIgnoreCase(aerobahnHostSettings.getNickname()))
            {
                return aerobahnHostSettings;
            }
        }
        return null;
    }

    public LauncherPreferences()
    {

    }

    public String getUpdateSite()
    {
        return updateSite;
    }

    public void setUpdateSite(final String updateSite)
    {
        this.updateSite = updateSite;
    }

    public boolean isCheckForUpdates()
    {
        return checkForUpdates;
    }

    public void setCheckForUpdates(final boolean checkForUpdates)
    {
        this.checkForUpdates = checkForUpdates;
    }

    public String getDefaultProxyHost()
    {
        return defaultProxyHost;
    }

    public void setDefaultProxyHost(final String defaultProxyHost)
    {
        this.defaultProxyHost = defaultProxyHost;
    }

    public Integer getDefaultProxyPort()
    {
        return defaultProxyPort;
    }

    public void setDefaultProxyPort(final Integer defaultProxyPort)
    {
        this.defaultProxyPort = defaultProxyPort;
    }

    public String getCurrentHost()
    {
        return currentHost;
    }

    /**
     * Stores only the nickname, so a later change to that object's nickname is not reflected here;
     * a null argument throws NullPointerException.
     */
    public void setCurrentHost(final AerobahnHostSettings currentHost)
    {
        this.currentHost = currentHost.getNickname();
    }

    public String getDefaultClientCertificateFile()
    {
        return defaultClientCertificateFile;
    }

    public void setDefaultClientCertificateFile(final String defaultClientCertificateFile)
    {
        this.defaultClientCertificateFile = defaultClientCertificateFile;
    }

    public String getDefaultClientCertificatePassword()
    {
        return defaultClientCertificatePassword;
    }

    public void setDefaultClientCertificatePassword(final String defaultClientCertificatePassword)
    {
        this.defaultClientCertificatePassword = defaultClientCertificatePassword;
    }

    public boolean isSingleSignOnEnabled()
    {
        return singleSignOnEnabled;
    }

    public void setSingleSignOnEnabled(final boolean singleSignOnEnabled)
    {
        this.singleSignOnEnabled = singleSignOnEnabled;
    }

    public String getLoginPortalHostname()
    {
        return loginPortalHostname;
    }

    public void setLoginPortalHostname(final String loginPortalHostname)
    {
        this.loginPortalHostname = loginPortalHostname;
    }

    public boolean isUseIdentityProviderForLogin()
    {
        return useIdentityProviderForLogin;
    }

    public void setUseIdentityProviderForLogin(final boolean useIdentityProviderForLogin)
    {
        this.useIdentityProviderForLogin = useIdentityProviderForLogin;
    }

    public String getIdentityProvider()
    {
        return identityProvider;
    }

    public void setIdentityProvider(final String identityProvider)
    {
        this.identityProvider = identityProvider;
    }

    public String getSingleSignOnAerobahnUsername()
    {
        return singleSignOnAerobahnUsername;
    }

    public void setSingleSignOnAerobahnUsername(final String singleSignOnAerobahnUsername)
    {
        this.singleSignOnAerobahnUsername = singleSignOnAerobahnUsername;
    }

    public void addHost(final AerobahnHostSettings aerobahnHostSettings)
    {
        hostList.add(aerobahnHostSettings);
    }

    public void removeHost(final AerobahnHostSettings oldSettings)
    {
        hostList.remove(oldSettings);
        // The nickname check uses case-sensitive equals, unlike getHostForNickName. If the current
        // nickname is stored as "Prod" and the host removed is nicknamed "prod", the current host
        // is left unchanged.
        if (currentHost != null && currentHost.equals(oldSettings.getNickname()))
        {
            // Change the current host if they're deleting the one
            // currently
            // selected
            if (!hostList.isEmpty())
            {
                // Falls back to the first host in the set's sort order; for example, removing the
                // current "b" from {a, b, c} makes "a" current.
                currentHost = hostList.iterator().next().getNickname();
            }
            else
            {
                currentHost = null;
            }
        }
    }

    public void setCurrentHostByNickname(final String newCurrentHost)
    {
        // Unlike setCurrentHost, accepts any string, including null, and does not check that a
        // host with that nickname is in the set.
        this.currentHost = newCurrentHost;
    }

    /**
     * Returns the live set, not a copy, so callers that add or remove through it bypass
     * removeHost's current-host bookkeeping.
     */
    public Collection<AerobahnHostSettings> getHostList()
    {
        return hostList;
    }

    public void removeHostByNickName(final String nickname)
    {
        // Resolves the nickname ignoring case first, then removes that exact object; an unknown,
        // null or empty nickname leaves everything unchanged.
        AerobahnHostSettings aerobahnHostSettings = getHostForNickName(nickname);
        if (aerobahnHostSettings != null)
            removeHost(aerobahnHostSettings);
    }
}
