/*
 * Downloads module jars from the host into a per-host folder under the user's Niagara home, then
 * adds each jar to the system class loader. loadResource maps the URL to a local path. It reuses a
 * non-empty cached copy if one exists, and otherwise fetches the jar over HTTP, writes it with
 * pipe and checks its length. The baja jar is handled apart: it always goes to modules/baja.jar,
 * is never taken from cache and is deleted when the JVM exits.
 */
package com.tridium.webstart.service.commandline;

import com.tridium.webstart.service.DownloadService;
import com.tridium.webstart.service.DownloadServiceListener;
import com.tridium.webstart.util.WbAppletUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.Map;

public class CommandLineDownloadService implements DownloadService
{

    /**
     * The host is the server base URL that loadResource uses to find the home folder and to strip
     * the URL prefix.
     */
    CommandLineDownloadService(URL host)
    {
        this.host = host;
    }
    /**
     *JNLP 的 loadResource 会从服务器下载补丁 jar 包，将其转为从本地同步
     * @param ref the URL to download.
     * @param version the desired version of the resource to download.
     * @param progress a DownloadServiceListener to get information about the progress, or null.
     * @throws IOException
     */
    @Override
    public void loadResource(URL ref, String version, DownloadServiceListener progress)
        throws IOException
    {
        if(this.host == null) {
            throw new IOException("No host available.");
        }
        File niagaraHome = WbAppletUtil.getNiagaraUserHome(host);

        String filePath;
        String refStr = ref.toString();
        // Any URL whose text contains wb/module/baja- counts as the baja jar, whatever its version
        // suffix.
        boolean isBaja = refStr.contains("wb/module/baja-");
        if (isBaja) {
            filePath = niagaraHome + File.separator + "modules" + File.separator + "baja.jar";
            filePath = filePath.replace("/", File.separator);
        } else {
            filePath = niagaraHome + File.separator + refStr.substring((host.toString() + "/wb/").length(), refStr.length());
            filePath = filePath.replace("/", File.separator);
        }

        File newFile = new File(filePath);
        // 退出时删除baja.jar
        if(isBaja) {
            newFile.deleteOnExit();
        }
        // A cached non-baja file is reused only if it holds at least one byte; an empty file falls
        // through to a fresh download.
        if (newFile.exists() && !isBaja) {
            try(BufferedReader reader = new BufferedReader(new FileReader(newFile))) {
                if (reader.read() != -1) {
                    addUrlToClassPath(newFile.toURI().toURL());
                    return;
                }
            }
        }
        HttpURLConnection conn = (HttpURLConnection) ref.openConnection();
        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            boolean deleteOnExit = false;
            // Only the first value of a Cache-Control header is checked; no-cache or no-store
            // deletes any old copy and marks the new file for removal at exit.
            for(Map.Entry<String, List<String>> entry :conn.getHeaderFields().entrySet()) {
                if ("cache-control".equalsIgnoreCase(entry.getKey())
                        && (entry.getValue().get(0).contains("no-cache") || entry.getValue().get(0).contains("no-store"))) {
                    deleteOnExit = true;
                    File oldFile = new File(filePath);
                    if(oldFile.exists()) {
                        oldFile.delete();
                    }
                    break;
                }
            }
            newFile.getParentFile().mkdirs();
            newFile.createNewFile();
            if(deleteOnExit) {
                newFile.deleteOnExit();
            }
            try (InputStream in = conn.getInputStream();
                 OutputStream out = new FileOutputStream(newFile);
            ) {
                pipe(in, out);
                // A length of -1 means no Content-Length was sent, so the size check is skipped;
                // on a mismatch or any write error the partial file is deleted and the exception
                // rethrown.
                if (conn.getContentLengthLong() != -1 && newFile.length() != conn.getContentLengthLong())
                    throw new IOException("Incomplete download of " + ref);
            } catch (IOException e) {
                newFile.delete();
                throw e;
            }
            addUrlToClassPath(newFile.toURI().toURL());
        } else {
            throw new IOException("HTTP " + conn.getResponseCode() + " for " + ref);
        }
    }

    /**
     * Copies in 4096-byte chunks until read reports end of stream, leaving flushing and closing to
     * the caller's try-with-resources.
     */
    private static void pipe(InputStream in, OutputStream out)
        throws IOException
    {
        int bufLen = 4096;
        byte[] buf = new byte[bufLen];

        while(true) {
            int count = in.read(buf, 0, bufLen);
            if(count < 0) {
                return;
            }

            out.write(buf, 0, count);
        }
    }

    /**
     * Calls the protected URLClassLoader.addURL by reflection on the system class loader; any
     * exception, including a failed cast, is printed and not rethrown.
     */
    public static void addUrlToClassPath(URL url) {
        try {
            URLClassLoader urlClassLoader = (URLClassLoader) ClassLoader.getSystemClassLoader();
            Method method = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
            method.setAccessible(true);
            method.invoke(urlClassLoader, url);
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    private final URL host;
}
