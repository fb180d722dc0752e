/*
 * Runs the HTTP helpers against an HttpServer that the class starts once on the loopback
 * interface. The server records each request's method and URI, Content-Type and body in a shared
 * list, and answers every path with the same two-line UTF-8 body. Each test sends through a helper
 * and then calls last(), which idles the Robolectric main looper until a request has been recorded
 * and takes the newest one. The assertions therefore compare what actually reached the server, not
 * what the helper meant to send.
 */
package com.privelin.cartes.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.sun.net.httpserver.HttpServer;
import com.torretia.http.RestClient;
import com.torretia.http.Utils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The HTTP helpers, against a server of the test's own on this machine that keeps what it gets. */
@RunWith(RobolectricTestRunner.class)
public class HttpHelpersTest {

	private static HttpServer server;
	/**
	 * Built by startServer from the port that the system picked, so the tests never depend on a
	 * fixed port being free.
	 */
	private static String base;
	/** Each request as "METHOD path?query", its Content-Type and its body. */
	private static final List<String[]> received = Collections.synchronizedList(new ArrayList<>());

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 asks the system for any free port, and 10 is the backlog of pending connections.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 10);
		server.createContext("/", exchange -> {
			// The request is stored before the answer is sent, so by the time a synchronous helper
			// returns the body, the request is already in received. The body is decoded as
			// ISO-8859-1, which maps each byte to one char, so binary or UTF-8 bytes can be
			// checked as text; a UTF-8 é shows up as two chars.
			received.add(new String[] {exchange.getRequestMethod() + " " + exchange.getRequestURI(),
					exchange.getRequestHeaders().getFirst("Content-Type"),
					new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1)});
			// The tests expect the helpers to give this back with a newline after every line, the
			// last included: "première ligne\nseconde\n".
			byte[] answer = "première ligne\nseconde".getBytes(StandardCharsets.UTF_8);
			// The length counts bytes, not characters: 23 for these 22 characters, since è takes
			// two bytes in UTF-8.
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stopServer() {
		// A delay of 0 stops the server without waiting for exchanges still in progress.
		server.stop(0);
	}

	/**
	 * Waits about five seconds at most (500 rounds of 10 ms). Each round idles the main looper so
	 * that work the asynchronous clients post to it can run.
	 */
	private static String[] last() throws InterruptedException {
		for (int i = 0; i < 500 && received.isEmpty(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		// Only the newest entry is removed. If nothing arrived in time, remove(-1) throws
		// IndexOutOfBoundsException, which fails the test.
		return received.remove(received.size() - 1);
	}

	@Test
	public void getAndPostSendTheirParametersAndGiveBackTheBody() throws Exception {
		HttpGetRequest get = new HttpGetRequest(base + "/flux.php");
		get.addParam("a", "1");
		get.addParam("b", "deux+trois é");
		assertEquals("première ligne\nseconde\n", get.sendRequest());
		// Values are form-encoded in the order they were added: + becomes %2B, a space becomes +,
		// and é becomes its two UTF-8 bytes %C3%A9.
		assertEquals("GET /flux.php?a=1&b=deux%2Btrois+%C3%A9", last()[0]);

		HttpPostRequest post = new HttpPostRequest(base + "/envoi.php");
		post.addParam("a", "1");
		post.addParam("b", "é");
		assertEquals("première ligne\nseconde\n", post.sendRequest());
		String[] request = last();
		assertEquals("POST /envoi.php", request[0]);
		assertTrue(request[1].startsWith("application/x-www-form-urlencoded"));
		// The POST carries the same encoding in its body, and its URI has no query.
		assertEquals("a=1&b=%C3%A9", request[2]);
	}

	@Test
	public void anUnreachableHostGivesNull() {
		// Each send is expected to answer null rather than throw when the host can't be reached.
		// This includes the file upload, whose file doesn't exist either.
		assertNull(new HttpGetRequest("http://unreachable.example/flux.php").sendRequest());
		HttpPostRequest post = new HttpPostRequest("http://unreachable.example/envoi.php");
		post.addParam("a", "1");
		assertNull(post.sendRequest());
		assertNull(post.sendRequest("photo", "/nowhere.jpg"));
	}

	@Test
	public void postUploadsAFileAsOneJpegPart() throws Exception {
		File photo = File.createTempFile("carte", ".jpg");
		// Starts with the JPEG start-of-image bytes FF D8, both above 0x7F, so the check below
		// also proves that the bytes pass through unaltered.
		Files.write(photo.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, 'J', 'P', 'G'});
		HttpPostRequest post = new HttpPostRequest(base + "/upload.php");
		// The upload is expected to leave this form parameter out, since the body must not contain
		// "ignored".
		post.addParam("ignored", "1");
		assertEquals("première ligne\nseconde\n", post.sendRequest("photo", photo.getPath()));
		String[] request = last();
		assertTrue(request[1], request[1].startsWith("multipart/form-data; boundary=---boundary---"));
		String body = request[2];
		// split gives one more piece than there are matches, so subtracting 1 counts the
		// Content-Disposition headers, which must total exactly one part.
		assertEquals(1, body.split("Content-Disposition").length - 1);
		assertTrue(body, body.contains("name=\"photo\"; filename=\"" + photo.getName() + "\""));
		assertTrue(body, body.contains("Content-Type: image/jpeg"));
		assertTrue(body, body.contains("\u00FF\u00D8JPG"));
		assertTrue(body, !body.contains("ignored"));
	}

	@Test
	public void restClientPrefixesItsBaseAndAddsTheSystemParameters() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Built from the same density that the app reports, so the check holds at any configured
		// screen density.
		String system = "f_application_version=1.0&f_ecran_echelle=" + app.getResources().getDisplayMetrics().density
				+ "&f_application_identifiant=com.privelin.cartes.android";
		// The default base URL is set on one instance and used by another, so the test expects it
		// to outlive the instance that set it.
		new RestClient(app, app.getContentResolver()).setDefaultBaseUrl(base + "/commun");
		RestClient client = new RestClient(app, app.getContentResolver());
		// An empty handler only lets the call run; the assertions look at the recorded request,
		// not at the response.
		client.get("/liste.php", new AsyncHttpResponseHandler());
		String[] request = last();
		assertTrue(request[0], request[0].startsWith("GET /commun/liste.php?"));
		// Each system parameter is checked on its own because their order in the query isn't
		// asserted.
		for (String param : system.split("&")) {
			assertTrue(request[0], request[0].contains(param));
		}

		// A custom base URL takes over from the default for this client, so the POST goes under
		// /propre, not /commun.
		client.setCustomBaseUrl(base + "/propre");
		RequestParams params = new RequestParams();
		params.put("carte", "101");
		client.post("/envoi.php", params, new AsyncHttpResponseHandler());
		request = last();
		assertEquals("POST /propre/envoi.php", request[0]);
		for (String param : (system + "&carte=101").split("&")) {
			// For a POST, the system parameters travel in the body alongside the caller's own, and
			// the URI has no query.
			assertTrue(request[2], request[2].contains(param));
		}
	}

	@Test
	public void utilsGiveVersionPackageDensityAndTheSameIdForTheSameDevice() {
		Application app = RuntimeEnvironment.getApplication();
		assertEquals("1.0", Utils.getApplicationVersion(app));
		assertEquals("com.privelin.cartes", Utils.getApplicationPackageName(app));
		// A delta of 0 demands the very same float.
		assertEquals(app.getResources().getDisplayMetrics().density, Utils.getDensity(app), 0f);

		// READ_PHONE_STATE is granted so the telephony device id can be read, because the last
		// assertion expects the identifier to depend on it.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		shadowOf(tm).setDeviceId("356938035643809");
		String id = Utils.getIdentifiantTerminal(app, app.getContentResolver());
		// Two calls with unchanged inputs must give the same identifier.
		assertEquals(id, Utils.getIdentifiantTerminal(app, app.getContentResolver()));
		shadowOf(tm).setDeviceId("356938035643810");
		// Changing only the last digit of the device id must change the identifier.
		assertNotEquals(id, Utils.getIdentifiantTerminal(app, app.getContentResolver()));
	}
}
