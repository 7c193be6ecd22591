/*
 * Checks that formatDeleteCookieString empties the value and expires the cookie at once, and that
 * a path appears only once it has been set.
 */
package com.tridium.webstart.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpCookie;

import org.junit.jupiter.api.Test;

class WbAppletUtilTest
{
    @Test
    void deleteCookieStringExpiresTheCookieWithAndWithoutPath()
    {
        HttpCookie cookie = new HttpCookie("session", "42");
        // Matches a GMT date with a three-letter day and month, a two-digit day, a four-digit year
        // and a time.
        String expiry = "expires=\\w{3}, \\d{2} \\w{3} \\d{4} \\d{2}:\\d{2}:\\d{2} GMT;";
        assertTrue(WbAppletUtil.formatDeleteCookieString(cookie).matches("session=;max-age=0;" + expiry + "version=1"));
        cookie.setPath("/wb");
        // With a path set, path=/wb sits between the expiry and the version.
        assertTrue(WbAppletUtil.formatDeleteCookieString(cookie).matches("session=;max-age=0;" + expiry + "path=/wb;version=1"));
    }
}
