/*
 * Serves a local HTTP endpoint that records each Range header and replies with four bytes. It
 * checks that OnekHttpClient asks for the right byte range and appends the reply to the file.
 */
package com.ralvalio.background;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OnekHttpClientTest {
	@Test
	public void segmentDownloadResumesAfterWhatTheFileHolds() throws Exception {
		List<String> ranges = new ArrayList<>();
		// Port 0 lets the system pick a free port, which is read back to build the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			ranges.add(exchange.getRequestHeaders().getFirst("Range"));
			exchange.sendResponseHeaders(206, 4);
			exchange.getResponseBody().write("more".getBytes());
			exchange.close();
		});
		server.start();
		try {
			File file = File.createTempFile("segment", ".bin");
			Files.write(file.toPath(), new byte[100]);
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/file";
			OnekHttpClient.CMSResponse response = new OnekHttpClient(url, file.getPath(), 1000, 500).downloadFile();
			assertEquals("4", response.response);
			// The range start is 1000 plus the 100 bytes already in the file, which gives 1100.
			// The end is 1000 + 500 - 1 = 1499, so the end does not move with the file's length.
			assertEquals("bytes=1100-1499", ranges.get(0));
			// The four reply bytes are appended to the file: 100 + 4 = 104.
			assertEquals(104, file.length());
		} finally {
			server.stop(0);
		}
	}
}
