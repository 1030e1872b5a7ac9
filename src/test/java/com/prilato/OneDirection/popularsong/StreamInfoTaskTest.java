/*
 * Checks that StreamInfoTask reports a failed fetch with the stream and a code, and that it tells
 * a reachable non-status page (-3) apart from an unreachable server (-2). Both callbacks append to
 * the shared answers list. Each failure here yields two answers, the error string and then a null
 * result, so fetch idles the main looper until two are present.
 */
package com.prilato.OneDirection.popularsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StreamInfoTaskTest {
    private final List<Object> answers = new ArrayList<>();

    private void fetch(String uri) throws Exception {
        new StreamInfoTask(new Downloader.DownloadCallback() {
            @Override
            public void onDownloaded(DownloadResult result) {
                answers.add(result);
            }

            @Override
            public void onDownloadError(String uri, int code) {
                answers.add(uri + " " + code);
            }
        }).execute(uri);
        StartedServices.idleMainUntil(() -> answers.size() == 2);
    }

    // a page that is not a status page, and a server that cannot be reached, are told apart
    @Test
    public void failuresAreReportedWithTheStreamAndTheirCode() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the stream
        // address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "<html><body>Not a status page</body></html>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            fetch(stream);
        } finally {
            // Stopping the server before the second fetch leaves its port closed, which gives the
            // unreachable code.
            server.stop(0);
        }
        assertEquals(stream + " -3", answers.get(0));
        assertNull(answers.get(1));
        answers.clear();
        fetch(stream);
        assertEquals(stream + " -2", answers.get(0));
    }
}
