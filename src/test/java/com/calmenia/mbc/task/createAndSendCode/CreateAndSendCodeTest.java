/*
 * Starts a local HTTP server on a free port, points the create and send steps at it, and sets a
 * session user whose email holds characters that must be escaped. It then checks two things: the
 * observer got exactly one true, and the server saw the create request before the send request,
 * both carrying the same product and the escaped email.
 */
package com.calmenia.mbc.task.createAndSendCode;

import static com.calmenia.mbc.task.AsyncTaskExecutorTest.awaitMain;
import static org.junit.Assert.assertEquals;

import com.calmenia.mbc.gui.Session;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CreateAndSendCodeTest {

	/** A code the server creates is then sent by email for the same user and product. */
	@Test
	public void aCreatedCodeIsSentByEmail() throws Exception {
		List<String> asked = new ArrayList<>();
		// Port 0 lets the system pick a free port, which is read back when the url is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", e -> {
			// Records each request's path and query in arrival order, so the assertion can check
			// both the order and the escaping.
			asked.add(e.getRequestURI().toString());
			byte[] body = "OK".getBytes();
			e.sendResponseHeaders(200, body.length);
			e.getResponseBody().write(body);
			e.close();
		});
		server.start();
		String url = "http://localhost:" + server.getAddress().getPort();
		// The + and @ of this email must appear in the query as %2B and %40.
		Session.setIdUser("ann+1@mail.org");
		List<Boolean> done = new ArrayList<>();
		try {
			CreateAndSendCode.getInstance().startTask(url + "/create.php", url + "/send.php", "mbc_cars");
			CreateAndSendCode.getInstance().setObserver(done::add);
			awaitMain(() -> !done.isEmpty());
		} finally {
			// Stopped in finally so that a failing wait still releases the port.
			server.stop(0);
		}
		assertEquals(List.of(true), done);
		assertEquals(List.of("/create.php?product=mbc_cars&user_email=ann%2B1%40mail.org",
				"/send.php?product=mbc_cars&user_email=ann%2B1%40mail.org"), asked);
	}
}
