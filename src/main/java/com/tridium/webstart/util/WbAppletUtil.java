/*
 * Static helpers for the applet client: one maps a server URL to a per-host folder under the
 * user's Niagara home, the other builds a header value that expires a cookie.
 */
package com.tridium.webstart.util;

import java.io.File;
import java.net.HttpCookie;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class WbAppletUtil
{

    private WbAppletUtil() {}

    private static String calcHostNameKey(URL codebase)
    {
        String host = codebase.getHost();

        if (codebase.getPort() != -1)
            host += "_" + codebase.getPort();

        // Runs of characters other than letters, digits, dot, underscore and dash collapse to one
        // underscore, so host example.com on port 8443 gives example.com_8443.
        return host.replaceAll("[^A-Za-z0-9._-]+", "_");
    }

    public static File getNiagaraUserHome(URL codebase)
    {
        String userHome = AccessController.doPrivileged((PrivilegedAction<String>) () -> {
            String localAppData = System.getenv("LOCALAPPDATA");
            if(localAppData == null) {
                localAppData = System.getProperty("user.home");
            }
            return localAppData;
        });
        // When the separator is '/', the LOCALAPPDATA result is discarded and user.home is used;
        // elsewhere LOCALAPPDATA wins when set.
        userHome = File.separatorChar=='/' ? System.getProperty("user.home") : userHome;
        return new File(userHome + File.separator + "niagara" + File.separator + "n4applet" + File.separator + calcHostNameKey(codebase));
    }

    /**
     * Synchronized because the shared SimpleDateFormat is created lazily and is not thread-safe;
     * the result looks like sid=;max-age=0;expires=<now in GMT>;path=/;version=1.
     */
    public static synchronized String formatDeleteCookieString(HttpCookie cookie)
    {
        StringBuilder sb = new StringBuilder();

        if (cookieExpiryFormat == null)
        {
            cookieExpiryFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss' GMT'");
            cookieExpiryFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        }

        sb.append(cookie.getName()).append("=;");
        sb.append("max-age=0;");
        sb.append("expires=").append(cookieExpiryFormat.format(new Date())).append(";");

        if (cookie.getPath() != null)
            sb.append("path=").append(cookie.getPath()).append(";");

        sb.append("version=1");

        return sb.toString();
    }

    private static DateFormat cookieExpiryFormat;
}
