/*
 * Downloads the Getdown updater jar from the given site into the working directory, reporting
 * progress through a Publisher. It then starts the jar in a separate JVM that points at the site's
 * launcher application base. The HTTP client uses the settings' default proxy unless ignoreProxy
 * is set, and the same choice decides whether proxy system properties are passed to the child JVM.
 * When a client certificate is in use, its keystore path and decoded password go into a temporary
 * argument file rather than onto the command line. An I/O failure on the first attempt clears the
 * proxy settings and retries once with ignoreProxy true.
 */
package com.talralia.aerobahn.util.aerobahnLauncher;

import com.saabsensis.lib.networkutilities.HttpClientUtil;
import com.threerings.getdown.util.LaunchUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;

public class LauncherUpdateDownloader
{
    // Initialise Logger ...
    private static final Log log = LogFactory.getLog(LauncherUpdateDownloader.class
                                                             .getName());

    /**
     * Receives the downloaded fraction, from 0 to 1, on the thread that called updateLauncher.
     */
    @FunctionalInterface
    public static interface Publisher
    {

        void publish(Double progress);
    }

    /**
     * Returns true once the updater process has been started, without waiting for it, and false
     * when any step fails. The retry path returns the result of its single recursive call.
     */
    public static boolean updateLauncher(final String site,
                                         final Publisher publisher,
                                         final SettingsManager settingsManager,
                                         final boolean ignoreProxy)
    {
        // Set only when the configured proxy is used for the download, so the child JVM gets proxy
        // properties exactly when this process used them.
        boolean usingProxy = false;
        try
        {
            final boolean useClientCertificate = Utility.useClientCertificate(settingsManager);

            HttpGet httpget = new HttpGet(site + "/aerobahnLauncher/getdown.jar");
            CloseableHttpClient httpClient;
            // A proxy counts as configured only with a non-empty host and a port above zero. With
            // ignoreProxy, the proxy-capable builder is called with a null host and port;
            // otherwise a plain client is built.
            if (settingsManager.getDefaultProxyHost() != null
                && !settingsManager.getDefaultProxyHost().isEmpty()
                && settingsManager.getDefaultProxyPort() != null
                && settingsManager.getDefaultProxyPort() > 0
                && !ignoreProxy)
            {
                usingProxy = true;
                httpClient = HttpClientUtil.getSslHttpClientWithProxyAndCookieStore(settingsManager.getDefaultProxyHost(),
                                                                                    settingsManager.getDefaultProxyPort()
                                                                                        .toString(),
                                                                                    new BasicCookieStore(),
                                                                                    useClientCertificate);
            }
            else if (ignoreProxy)
            {
                httpClient = HttpClientUtil.getSslHttpClientWithProxyAndCookieStore(null,
                                                                                    null,
                                                                                    new BasicCookieStore(),
                                                                                    useClientCertificate);
            }
            else
            {
                httpClient = HttpClientUtil.getHttpClientWithCookieStore(useClientCertificate,
                                                                         new BasicCookieStore());
            }

            HttpResponse response = httpClient.execute(httpget);
            // An error reply is no updater, so it fails the download like any other I/O error
            if (response.getStatusLine().getStatusCode() != 200)
            {
                throw new HttpResponseException(response.getStatusLine().getStatusCode(),
                                                response.getStatusLine().getReasonPhrase());
            }
            HttpEntity entity = response.getEntity();
            // Stays 0 when there is no Content-Length header, which turns off the progress reports
            // below. A header that isn't a number throws NumberFormatException, which reaches the
            // generic catch with no retry.
            Double size = 0.0D;

            if (entity != null)
            {

                Header[] headers = response.getHeaders("Content-Length");
                if (headers != null && headers.length > 0)
                {
                    size = Double.valueOf(Long.parseLong(headers[0].getValue()));
                    System.out.println("Size is: " + size);
                }
                InputStream is = entity.getContent();

                // Writes to getdown.jar in the working directory, replacing any existing file;
                // this is the same relative name passed to -jar below.
                FileOutputStream fos = new FileOutputStream(new File("getdown.jar"));

                int inByte;

                Double totalDownloaded = 0.0D;
                while ((inByte = is.read()) != -1)
                {
                    fos.write(inByte);
                    totalDownloaded++;
                    // Reports once every 1000 bytes. With size 5000, publish gets 0.2 after byte
                    // 1000 and 1.0 after byte 5000. With size 5500, the last report is 5000/5500,
                    // about 0.91, because the final 500 bytes never reach the next multiple of
                    // 1000.
                    if (totalDownloaded % 1000 == 0 && size > 0)
                    {
                        System.out.println("Downloaded "
                                           + String.format("%.2f",
                                                           (totalDownloaded / size * 100))
                                           + "%");
                        publisher.publish(totalDownloaded / size);
                    }
                }

                is.close();
                fos.close();
            }

            final ArrayList<String> args = new ArrayList<String>();
            // The first element is the java executable path found by Getdown's LaunchUtil, so the
            // updater runs in a new JVM rather than in this process.
            args.add(LaunchUtil.getJVMPath(new File("."), false));
            if (usingProxy)
            {
                args.add("-Dhttp.proxyHost=" + settingsManager.getDefaultProxyHost());
                args.add("-Dhttp.proxyPort=" + settingsManager.getDefaultProxyPort());
                args.add("-Dhttps.proxyHost="
                         + settingsManager.getDefaultProxyHost());
                args.add("-Dhttps.proxyPort="
                         + settingsManager.getDefaultProxyPort());
            }
            if (useClientCertificate)
            {
                // The path is trimmed before use, and the password is decoded by
                // Utility.getDecodedClientCertificatePassword using that path. The argument file
                // is written only when both results are non-empty.
                String clientCertPath = settingsManager.getDefaultClientCertificateFile()
                        .trim();
                String clientCertPassword = Utility.getDecodedClientCertificatePassword(settingsManager.getDefaultClientCertificatePassword(),
                                                                                        clientCertPath);
                if (!com.saabsensis.lib.utilities.Utility.isNullOrEmpty(clientCertPath)
                    && !com.saabsensis.lib.utilities.Utility.isNullOrEmpty(clientCertPassword))
                {
                    // The keystore options go in an argument file that only this user can read,
                    // so the password is not on the updater's command line. The java command
                    // reads the file as it starts, before this launcher exits.
                    final Path argFile = Files.createTempFile("launcherUpdater", ".args");
                    argFile.toFile().deleteOnExit();
                    Files.write(argFile,
                                Arrays.asList(quoteArgument("-Djavax.net.ssl.keyStore=" + clientCertPath),
                                              quoteArgument("-Djavax.net.ssl.keyStorePassword="
                                                            + clientCertPassword)),
                                Charset.defaultCharset());
                    // The java launcher expands an "@path" argument into the file's contents,
                    // which is why each entry is quoted by quoteArgument.
                    args.add("@" + argFile);
                }
            }
            args.add("-Dappbase=" + site + "/aerobahnLauncher");
            args.add("-Dappbase_domain="
                     + site.substring(0, site.indexOf(":")) + "://"
                     + Utility.getAerobahnHost(site));
            args.add("-jar");
            args.add("getdown.jar");
            // The working directory is passed to the updater as its one program argument, after
            // the jar.
            args.add(".");
            final String sargs[] = args.toArray(new String[0]);
            // Keep the keystore password out of the log
            final List<String> loggedArgs = new ArrayList<String>();
            for (final String arg : sargs)
            {
                loggedArgs.add(arg.startsWith("-Djavax.net.ssl.keyStorePassword=") ? "-Djavax.net.ssl.keyStorePassword=****"
                                                                                    : arg);
            }
            log.info("Running: " + loggedArgs);
            log.info("Running Launcher Updater\n  ");
            // The child's output is not read and its exit is not awaited, so a failure inside the
            // updater still leaves this method returning true.
            new ProcessBuilder().command(sargs).start();
            return true;
        }
        catch (final IOException e)
        {
            // HttpResponseException, thrown above for a non-200 status, is also an IOException, so
            // an error status triggers the proxy-cleared retry too. On the retry ignoreProxy is
            // true, so a second I/O failure lands in the else branch and recursion stops after one
            // extra attempt.
            if (!ignoreProxy)
            {
                log.error("The following exception occurred while attempting to update, so we'll try again with the proxy settings cleared",
                          e);
                HttpClientUtil.clearProxySettings();
                return updateLauncher(site, publisher, settingsManager, true);
            }
            else
            {
                log.error("Problem updating even after the proxy settings were cleared: ",
                          e);
                HttpClientUtil.resetProxyIntentionallyCleared();
            }
        }
        catch (final Exception e)
        {
            // Any other failure, such as a bad Content-Length or a site without a colon, returns
            // false with no retry.
            log.error("Problem updating: ", e);
        }
        return false;
    }

    /**
     * Quotes an argument for a java argument file, in which a backslash or quote inside quotes
     * is escaped.
     */
    private static String quoteArgument(final String argument)
    {
        // Backslashes are doubled before quotes are escaped, so the backslash added in front of a
        // quote isn't doubled again; for example, a"b\c becomes "a\"b\\c".
        return "\"" + argument.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void extractZip(final String zipFile) throws IOException
    {
        final int BUFFER = 2048;
        final File file = new File(zipFile);

        final ZipFile zip = new ZipFile(file);

        Enumeration zipFileEntries;

        // Process each entry
        for (zipFileEntries = zip.entries(); zipFileEntries.hasMoreElements();)
        {
            // grab a zip file entry
            final ZipEntry entry = (ZipEntry) zipFileEntries.nextElement();
            final String currentEntry = entry.getName();
            final File destFile = new File(".", currentEntry);
            final File destinationParent = destFile.getParentFile();

            // create the parent directory structure if needed
            destinationParent.mkdirs();

            if (!entry.isDirectory())
            {
                final BufferedInputStream is = new BufferedInputStream(zip.getInputStream(entry));
                int currentByte;
                // establish buffer for writing file
                final byte data[] = new byte[BUFFER];

                // write the current file to disk
                final FileOutputStream fos = new FileOutputStream(destFile);
                final BufferedOutputStream dest = new BufferedOutputStream(fos,
                                                                           BUFFER);

                // read and write until last byte is encountered
                while ((currentByte = is.read(data, 0, BUFFER)) != -1)
                {
                    dest.write(data, 0, currentByte);
                }
                dest.flush();
                dest.close();
                is.close();

            }
        }
        zip.close();
    }

}
