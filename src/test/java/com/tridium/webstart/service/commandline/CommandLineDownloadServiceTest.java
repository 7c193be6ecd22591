/*
 * Runs CommandLineDownloadService against an in-process HTTP server that echoes each request path
 * as the body. It checks where jars are cached, when the cache is reused or refetched, and that
 * they join the system class path. The request list records every fetch, so the tests can count
 * network hits.
 */
package com.tridium.webstart.service.commandline;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.tridium.webstart.util.WbAppletUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CommandLineDownloadServiceTest
{
    private HttpServer server;
    private URL station;
    private File cache;
    /**
     * Copy-on-write, because the handler adds from server threads while the test reads.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();

    @BeforeEach
    void startStation() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Paths containing nocache get Cache-Control: no-cache, and paths containing missing get
        // 404. For paths containing cut, one more byte is declared than is sent, so the body ends
        // short.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            if (path.contains("nocache"))
                exchange.getResponseHeaders().add("Cache-Control", "no-cache");
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, path.length() + (path.contains("cut") ? 1 : 0));
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(path.getBytes());
            }
        });
        server.start();
        station = new URL("http://127.0.0.1:" + server.getAddress().getPort());
        // The cache folder is derived from the station URL, just as the service derives it.
        cache = WbAppletUtil.getNiagaraUserHome(station);
    }

    @AfterEach
    void stopStation()
    {
        server.stop(0);
    }

    private File load(String jar) throws IOException
    {
        // Null version and listener; the jar is expected at module/<jar> in the cache.
        new CommandLineDownloadService(station).loadResource(new URL(station + "/wb/module/" + jar), null, null);
        return new File(cache, "module/" + jar);
    }

    @Test
    void downloadsOnceIntoTheCacheAndTheClassPath() throws IOException
    {
        File jar = load("demo.jar");
        assertEquals("/wb/module/demo.jar", Files.readString(jar.toPath()));
        // The cast requires the system class loader to be a URLClassLoader.
        assertTrue(Arrays.asList(((URLClassLoader) ClassLoader.getSystemClassLoader()).getURLs()).contains(jar.toURI().toURL()));
        load("demo.jar");
        // The second load is served from the cache, so there is only one request.
        assertEquals(List.of("/wb/module/demo.jar"), requests);
    }

    @Test
    void emptyOrNoCacheCopiesAreFetchedAgain() throws IOException
    {
        File jar = new File(cache, "module/nocache.jar");
        jar.getParentFile().mkdirs();
        // An existing empty copy must not count as cached.
        jar.createNewFile();
        load("nocache.jar");
        assertEquals("/wb/module/nocache.jar", Files.readString(jar.toPath()));
        load("baja-4.0.jar");
        // Both baja loads are fetched, and the body ends up at modules/baja.jar rather than under
        // module/.
        load("baja-4.0.jar");
        assertArrayEquals("/wb/module/baja-4.0.jar".getBytes(), Files.readAllBytes(new File(cache, "modules/baja.jar").toPath()));
        assertEquals(List.of("/wb/module/nocache.jar", "/wb/module/baja-4.0.jar", "/wb/module/baja-4.0.jar"), requests);
    }

    @Test
    void missingOrCutDownloadsAreErrorsAndLeaveNoJar()
    {
        assertThrows(IOException.class, () -> load("missing.jar"));
        // A 404 and a short body both throw IOException.
        assertThrows(IOException.class, () -> load("cut.jar"));
        // The short download leaves no partial jar behind.
        assertFalse(new File(cache, "module/cut.jar").exists());
    }

    @Test
    void noStationIsAnError()
    {
        // A null station fails with this message, even though the URL itself is valid.
        assertEquals("No host available.", assertThrows(IOException.class,
            () -> new CommandLineDownloadService(null).loadResource(station, null, null)).getMessage());
    }
}
