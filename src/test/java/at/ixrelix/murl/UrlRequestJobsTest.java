/*
 * Runs the engine's URL request jobs against an HTTP server on a free loopback port, whose handler
 * records each request and answers by path. Each test creates a request under its own id, sends
 * it, then awaits the engine callback that ends it (finished, cancelled or rejected) and checks
 * the status, header and data callbacks recorded along the way. The latch release holds the slow
 * path's answer until the test lets it go.
 */
package at.ixrelix.murl;

import static at.ixrelix.murl.EngineRun.args;
import static at.ixrelix.murl.EngineRun.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The engine's URL requests against a server of the test's own on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class UrlRequestJobsTest {
  private EngineRun run;
  private HttpServer server;
  private String base;
  /** What the server received: method, X-Game header, content type, body. */
  private final LinkedBlockingQueue<List<String>> received = new LinkedBlockingQueue<>();
  private final CountDownLatch release = new CountDownLatch(1);

  @Before
  public void start() throws Exception {
    // Port 0 lets the system pick a free port; base is then built from the port actually bound.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", this::answer);
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
    run = new EngineRun();
  }

  @After
  public void stop() {
    // Releasing the latch first lets a handler still waiting on /slow return, so the server can
    // stop.
    release.countDown();
    run.close();
    server.stop(0);
  }

  private void answer(HttpExchange exchange) throws IOException {
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    received.add(Arrays.asList(exchange.getRequestMethod(), exchange.getRequestHeaders().getFirst("X-Game"),
        exchange.getRequestHeaders().getFirst("Content-Type"), body));
    try {
      // /slow waits for release, up to 10 s, so a request can be cancelled while the server still
      // holds it.
      if (exchange.getRequestURI().getPath().equals("/slow"))
        release.await(10, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    if (exchange.getRequestURI().getPath().equals("/gone")) {
      // Status 404 with length -1 sends no body at all.
      exchange.sendResponseHeaders(404, -1);
      exchange.close();
      return;
    }
    byte[] reply = ("you sent " + body).getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().add("X-Reply", "yes");
    // The reply echoes the body after "you sent " and carries X-Reply: yes; POST is answered with
    // 201, anything else with 200.
    exchange.sendResponseHeaders(exchange.getRequestMethod().equals("POST") ? 201 : 200, reply.length);
    exchange.getResponseBody().write(reply);
    exchange.close();
  }

  /** The body bytes that reached the engine. */
  private static String data() {
    StringBuilder text = new StringBuilder();
    // Each data callback carries a byte array and a length as a Long; only that many bytes count,
    // and the chunks are joined in call order.
    for (List<Object> call : args("UrlRequestNotifyResponseData"))
      text.append(new String((byte[]) call.get(1), 0, (int) (long) (Long) call.get(2), StandardCharsets.UTF_8));
    return text.toString();
  }

  @Test
  public void getDeliversStatusHeadersDataAndFinished() throws Exception {
    MurlJniBridge.CreateUrlRequest(run.handle, 4);
    // Headers are passed as name and value separated by newlines, with the value percent-encoded:
    // slots%20%26%20more reaches the server decoded as slots & more.
    MurlJniBridge.SendGetUrlRequest(run.handle, 4, "X-Game\nslots%20%26%20more\n", base + "/get", 5f);
    assertEquals(List.of(4), await("UrlRequestFinished", 1));
    assertEquals(Arrays.asList("GET", "slots & more", null, ""), received.poll());
    assertEquals(List.of(4, 200), args("UrlRequestNotifyResponseStatusCode").get(0));
    assertTrue(args("UrlRequestNotifyResponseHeader").stream()
        .anyMatch(h -> h.get(0).equals(4) && "X-reply".equalsIgnoreCase((String) h.get(1)) && h.get(2).equals("yes")));
    assertEquals("you sent ", data());
    MurlJniBridge.DestroyUrlRequest(run.handle, 4);
    // Destroying the request removes id 4 from the manager's map.
    assertNull(run.platform.urlRequestManager.requests.get(4));
  }

  @Test
  public void postDeliversItsBodyAndType() throws Exception {
    MurlJniBridge.CreateUrlRequest(run.handle, 5);
    byte[] body = "bet=10".getBytes(StandardCharsets.UTF_8);
    MurlJniBridge.SendPostUrlRequest(run.handle, 5, "", base + "/post", body, "application/x-www-form-urlencoded", 5f);
    await("UrlRequestFinished", 1);
    assertEquals(Arrays.asList("POST", null, "application/x-www-form-urlencoded", "bet=10"), received.poll());
    assertEquals(List.of(5, 201), args("UrlRequestNotifyResponseStatusCode").get(0));
    assertEquals("you sent bet=10", data());
  }

  @Test
  public void cancelGivesCancelled() throws Exception {
    MurlJniBridge.CreateUrlRequest(run.handle, 6);
    MurlJniBridge.SendGetUrlRequest(run.handle, 6, "", base + "/slow", 5f);
    // Waiting until the server has the request makes the cancel hit a request still in flight.
    received.poll(5, TimeUnit.SECONDS);
    MurlJniBridge.CancelUrlRequest(run.handle, 6);
    release.countDown();
    assertEquals(List.of(6), await("UrlRequestCancelled", 1));
    assertTrue(args("UrlRequestFinished").isEmpty());
    // A cancelled request reports neither Finished nor any body bytes.
    assertEquals("", data());
  }

  @Test
  public void errorStatusWithoutBodyGivesFinished() throws Exception {
    MurlJniBridge.CreateUrlRequest(run.handle, 8);
    MurlJniBridge.SendGetUrlRequest(run.handle, 8, "", base + "/gone", 5f);
    assertEquals(List.of(8), await("UrlRequestFinished", 1));
    assertEquals(List.of(8, 404), args("UrlRequestNotifyResponseStatusCode").get(0));
    // An HTTP error status still counts as a completed request: the 404 is reported and the
    // request finishes rather than being rejected.
    assertTrue(args("UrlRequestRejected").isEmpty());
  }

  @Test
  public void unreachableUrlGivesRejected() throws Exception {
    int port;
    // Binding a free port and closing the socket at once leaves a port nobody listens on, so the
    // connection fails and the engine reports Rejected instead of Finished.
    try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
      port = socket.getLocalPort();
    }
    MurlJniBridge.CreateUrlRequest(run.handle, 7);
    MurlJniBridge.SendGetUrlRequest(run.handle, 7, "", "http://127.0.0.1:" + port + "/", 2f);
    assertEquals(List.of(7), await("UrlRequestRejected", 1));
    assertTrue(args("UrlRequestFinished").isEmpty());
  }
}
