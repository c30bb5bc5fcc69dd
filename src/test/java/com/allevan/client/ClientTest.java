/*
 * End-to-end tests of Client over real loopback sockets. Each test builds servers with startServer
 * or udpServer and clients with connect or udp, and all of them are recorded so that stopAll stops
 * them afterwards. A server Client answers PING_REQ through an AutoResponseMessageReceiver. Tests
 * check the reply type, the msgSeq pairing, timeouts, one-way sends, typed and broadcast
 * receivers, acceptor sessions, connect failure, the close events on stop, recovery after a bad
 * datagram, and concurrent requests.
 */
package com.allevan.client;

import static org.junit.Assert.*;

import com.allevan.client.exception.RequestTimeOutException;
import com.allevan.client.protocol.Body;
import com.allevan.client.protocol.Message;
import com.allevan.client.protocol.ProtocolXmlTool;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.*;

import net.sf.fentalor.Session;
import net.sf.fentalor.SessionFilterAdapter;
import net.sf.fentalor.SessionFilterChain;
import net.sf.fentalor.SessionType;
import net.sf.fentalor.session.SessionFactory;
import net.sf.fentalor.session.bio.BlockingSessionAcceptor;
import net.sf.fentalor.session.bio.SocketSession;

import org.junit.After;
import org.junit.Test;

/**
 * Clients and servers on loopback: a TCP server is a BlockingSessionAcceptor whose sessions are
 * wrapped in Clients answering PING_REQ; every request those see goes to {@link #seen}.
 */
public class ClientTest {

	/**
	 * Every socket in these tests stays on the loopback interface.
	 */
	private static final InetAddress LO = InetAddress.getLoopbackAddress();

	/**
	 * Thread-safe lists because the acceptor handler adds to them while the test thread also adds
	 * and stopAll iterates.
	 */
	private final List<Client> clients = new CopyOnWriteArrayList<Client>();

	private final List<Session> accepted = new CopyOnWriteArrayList<Session>();

	/**
	 * Queue of each PING_REQ the answering servers received, in arrival order; tests poll it to
	 * confirm that one-way sends arrived.
	 */
	private final BlockingQueue<Message> seen = new LinkedBlockingQueue<Message>();

	private BlockingSessionAcceptor acceptor;

	@After
	public void stopAll() {
		// Stops every Client, server-side ones included, and then the acceptor, so the next test
		// starts without this test's connections and ports.
		for (Client c : clients) {
			c.stop();
		}
		if (acceptor != null) {
			acceptor.close();
		}
	}

	private Client track(Client c) {
		clients.add(c);
		return c;
	}

	/**
	 * Queues each message whose type equals type; the dispatcher argument is not used.
	 */
	private static MessageReceiver into(final String type, final BlockingQueue<Message> q) {
		return new MessageReceiver() {
			public void onMessageReceived(MessageDispatcher d, Message m) {
				q.add(m);
			}

			public Object acceptMessageType() {
				return type;
			}
		};
	}

	private static Message msg(String type) {
		Message m = new Message();
		m.getHead().setMsgType(type);
		return m;
	}

	private static Message poll(BlockingQueue<Message> q) throws InterruptedException {
		// Waits at most three seconds; a null result means nothing arrived, and the asserts then
		// fail on it.
		return q.poll(3, TimeUnit.SECONDS);
	}

	private Client answering(Client server) {
		// Registered before start, so the receiver is in place before the session starts
		// delivering. The tests expect the automatic reply to be typed PING_RSP and to carry the
		// request's msgSeq.
		server.registerMessageReceiver(new AutoResponseMessageReceiver(into("PING_REQ", seen)));
		server.start();
		return server;
	}

	private int startServer() {
		acceptor = new BlockingSessionAcceptor();
		// Port 0 lets the system choose a free port; the test then relies on getListenPort giving
		// the bound port after start.
		acceptor.setListenAddress(new InetSocketAddress(LO, 0));
		// Each accepted session gets its own tracked, answering Client and is kept in accepted so
		// a test can close it from the server side.
		acceptor.setAcceptorHandler(session -> {
			accepted.add(session);
			answering(track(new Client(session)));
		});
		acceptor.start();
		return acceptor.getListenPort();
	}

	private Client connect(int port) {
		// Tracked before start, so stopAll stops it even when the start assertion fails.
		Client c = track(Client.newTcpClient());
		c.setRemoteAddress(new InetSocketAddress(LO, port));
		assertTrue(c.start().isSucceeded());
		return c;
	}

	private Client udp(int port) {
		Client c = track(Client.newUdpClient());
		// The client is bound to the given local port; the caller decides whether to set a fixed
		// remote and when to start.
		c.setLocalAddress(new InetSocketAddress(LO, port));
		return c;
	}

	/** Two free UDP ports: a UDP server on the first answers to the second. */
	private int[] udpServer() throws Exception {
		int[] ports = new int[2];
		// Binds two temporary sockets only to learn two free ports, and closes them so the Clients
		// can bind those ports.
		try (DatagramSocket a = new DatagramSocket(0, LO); DatagramSocket b = new DatagramSocket(0, LO)) {
			ports[0] = a.getLocalPort();
			ports[1] = b.getLocalPort();
		}
		Client server = udp(ports[0]);
		// The server binds ports[0] and sends its answers to ports[1], so the test's client has to
		// bind ports[1].
		server.setRemoteAddress(new InetSocketAddress(LO, ports[1]));
		answering(server);
		return ports;
	}

	@Test
	public void tcpRequestGetsItsResponseOrTimesOut() throws Exception {
		Client c = connect(startServer());
		Message req = msg("PING_REQ");
		// The 3000 ms wait bounds the request; the reply must match both the expected type and the
		// msgSeq read back from req.
		Message rsp = c.sendMessage(req, 3000);
		assertEquals("PING_RSP", rsp.getHead().getMsgType());
		// req's msgSeq is read after the send, so this relies on sendMessage setting it on the
		// caller's own message.
		assertEquals(req.getHead().getMsgSeq(), rsp.getHead().getMsgSeq());
		try {
			// No receiver on the server answers QUIET_REQ, so the 300 ms wait ends in
			// RequestTimeOutException.
			c.sendMessage(msg("QUIET_REQ"), 300);
			fail();
		} catch (RequestTimeOutException expected) {
		}
		assertTrue(c.stop().isSucceeded());
		assertFalse(c.isStarted());
	}

	@Test
	public void udpRequestToAnAddress() throws Exception {
		int[] ports = udpServer();
		// The client binds ports[1], where the server's answers go, and gives the server's address
		// with each request instead of as a fixed remote.
		Client c = udp(ports[1]);
		assertTrue(c.start().isSucceeded());
		Message rsp = c.sendMessage(msg("PING_REQ"), new InetSocketAddress(LO, ports[0]), 3000);
		assertEquals("PING_RSP", rsp.getHead().getMsgType());

		// a request held in rendering while another thread sends elsewhere keeps its own address
		int nobody;
		// A port that is freed at once, so nothing listens on it.
		try (DatagramSocket s = new DatagramSocket(0, LO)) {
			nobody = s.getLocalPort();
		}
		CountDownLatch rendering = new CountDownLatch(1);
		CountDownLatch sent = new CountDownLatch(1);
		Message held = msg("PING_REQ");
		Body data = new Body();
		data.setName("DATA");
		// Runs while the held request is being rendered: it signals, blocks until the second send
		// is done (three seconds at most), and returns the XML unchanged.
		data.xmlBuildHandler = xml -> {
			rendering.countDown();
			try {
				sent.await(3, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			return xml;
		};
		held.getBodies().add(data);
		ExecutorService pool = Executors.newSingleThreadExecutor();
		try {
			java.util.concurrent.Future<Message> f = pool.submit(
					() -> c.sendMessage(held, new InetSocketAddress(LO, ports[0]), 3000));
			assertTrue(rendering.await(3, TimeUnit.SECONDS));
			// Sent to a different address while the first send is still rendering; the held
			// request must still reach ports[0] and get its PING_RSP, which shows that each send
			// keeps its own destination.
			c.sendWithoutResponse(msg("PING_REQ"), new InetSocketAddress(LO, nobody));
			sent.countDown();
			assertEquals("PING_RSP", f.get().getHead().getMsgType());
		} finally {
			// shutdownNow interrupts the worker if it is still waiting.
			pool.shutdownNow();
		}
	}

	@Test
	public void oneWaySends() throws Exception {
		// The test expects the servers to take these rendered bytes, sent with sendData, like any
		// other request.
		byte[] raw = ProtocolXmlTool.renderToXml(msg("PING_REQ")).getBytes("UTF-8");
		Client tcp = connect(startServer());
		tcp.sendWithoutResponse(msg("PING_REQ"));
		tcp.sendData(raw);
		int[] ports = udpServer();
		InetSocketAddress to = new InetSocketAddress(LO, ports[0]);
		Client c = udp(ports[1]);
		c.start();
		c.sendWithoutResponse(msg("PING_REQ"), to);
		c.sendData(raw, to);
		// Four arrivals: a message and raw bytes over TCP, then the same over UDP. Only the count
		// is checked, since arrival order across the two transports is not fixed.
		for (int i = 0; i < 4; i++) {
			assertNotNull(poll(seen));
		}
		try {
			// A TCP client given a destination address has to throw a RuntimeException.
			tcp.sendData(raw, to);
			fail();
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void receiversByTypeAndBroadcast() throws Exception {
		Client c = connect(startServer());
		BlockingQueue<Message> rsps = new LinkedBlockingQueue<Message>();
		BlockingQueue<Message> all = new LinkedBlockingQueue<Message>();
		// One receiver takes only PING_RSP, and the broadcast receiver takes every message.
		MessageReceiver receiver = into("PING_RSP", rsps);
		c.registerMessageReceiver(receiver);
		c.registerBroadcastReceiver((d, m) -> all.add(m));
		Message req = msg("PING_REQ");
		Body data = new Body();
		data.setName("DATA");
		req.getBodies().add(data);
		c.sendWithoutResponse(req);
		Message rsp = poll(rsps);
		Body result = rsp.getBodies().get(0);
		// The reply carries a RESULT body with Value OK, which comes from the auto-responder and
		// not from the request.
		assertEquals("RESULT", result.getName());
		assertEquals("OK", result.getAttributes().get("Value"));
		// The broadcast receiver gets the same Message object as the typed receiver, not a copy.
		assertSame(rsp, poll(all));
		// the answer was built on a copy: the request the server's receiver got is unchanged
		Message got = poll(seen);
		assertEquals("PING_REQ", got.getHead().getMsgType());
		assertEquals("DATA", got.getBodies().get(0).getName());

		// After unregistering, the reply still reaches the broadcast receiver but not the removed
		// typed receiver; 200 ms is allowed for a stray delivery.
		c.unregisterMessageReceiver(receiver);
		c.sendWithoutResponse(msg("PING_REQ"));
		assertNotNull(poll(all));
		assertNull(rsps.poll(200, TimeUnit.MILLISECONDS));
	}

	@Test
	public void acceptorHandsEachConnectionOnAsASession() throws Exception {
		int port = startServer();
		Client a = connect(port);
		Client b = connect(port);
		assertEquals("PING_RSP", a.sendMessage(msg("PING_REQ"), 3000).getHead().getMsgType());
		assertEquals("PING_RSP", b.sendMessage(msg("PING_REQ"), 3000).getHead().getMsgType());
		// Two connections mean two accepted sessions.
		assertEquals(2, acceptor.getAcceptedCount());
		for (Session s : accepted) {
			// The sessions are closed from the server side; each must be a SocketSession and
			// report that it is no longer started.
			assertTrue(s instanceof SocketSession);
			assertTrue(s.close().isSucceeded());
			assertFalse(s.isStarted());
		}
		// the clients see the server close the connection
		for (int i = 0; i < 100 && (a.isStarted() || b.isStarted()); i++) {
			// Polls up to 100 times at 20 ms each, about two seconds, for both clients to notice
			// the close.
			Thread.sleep(20);
		}
		assertFalse(a.isStarted());
		assertFalse(b.isStarted());
	}

	@Test
	public void failedConnectReportsATimeout() throws Exception {
		int port;
		// The port was bound and then closed, so nothing listens there and the connect fails.
		try (ServerSocket closed = new ServerSocket(0, 1, LO)) {
			port = closed.getLocalPort();
		}
		Client c = track(Client.newTcpClient());
		final List<String> events = new ArrayList<String>();
		// The filter is added to the Client's session before start so that it records the
		// sessionTimeout event.
		c.getSession().addSessionFilter(new SessionFilterAdapter() {
			@Override
			public void sessionTimeout(SessionFilterChain chain) {
				events.add("timeout");
			}
		});
		c.setRemoteAddress(new InetSocketAddress(LO, port));
		// A failed connect gives a failed Future and exactly one sessionTimeout event to the
		// filters.
		assertFalse(c.start().isSucceeded());
		assertFalse(c.isStarted());
		assertEquals("[timeout]", events.toString());

		// once the server is up, starting again connects: the client, and a session on its own
		c.setRemoteAddress(new InetSocketAddress(LO, startServer()));
		assertTrue(c.start().isSucceeded());
		assertTrue(c.isStarted());
		// A bare session from SessionFactory, with no Client around it, also fails on the dead
		// port and can be started again on the live one.
		Session s = SessionFactory.createSession(SessionType.TCP);
		s.setRemoteAddress(new InetSocketAddress(LO, port));
		assertFalse(s.start().isSucceeded());
		s.setRemoteAddress(new InetSocketAddress(LO, acceptor.getListenPort()));
		assertTrue(s.start().isSucceeded());
		s.close();
	}

	@Test
	public void stopClosesOnceAndEndsTheDispatchThread() throws Exception {
		int[] ports = udpServer();
		Client u = udp(ports[1]);
		// The UDP client gets a fixed remote, so sendMessage needs no address.
		u.setRemoteAddress(new InetSocketAddress(LO, ports[0]));
		u.start();
		// The same checks run for a TCP client and for the UDP one.
		for (Client c : Arrays.asList(connect(startServer()), u)) {
			final List<String> events = new CopyOnWriteArrayList<String>();
			c.getSession().addSessionFilter(new SessionFilterAdapter() {
				@Override
				public void sessionClosed(SessionFilterChain chain) {
					events.add("closed");
				}

				@Override
				public void exceptionCaught(SessionFilterChain chain, Throwable cause) {
					events.add("error");
				}
			});
			BlockingQueue<Thread> dispatcher = new LinkedBlockingQueue<Thread>();
			// Records the thread that delivers messages, which is the dispatch thread that stop
			// has to end.
			c.registerBroadcastReceiver((d, m) -> dispatcher.add(Thread.currentThread()));
			c.sendMessage(msg("PING_REQ"), 3000);
			Thread t = dispatcher.poll(3, TimeUnit.SECONDS);
			c.stop();
			t.join(1000);
			// After stop the dispatch thread ends within a second, and the filter sees exactly one
			// sessionClosed and no exceptionCaught.
			assertFalse(t.isAlive());
			assertEquals("[closed]", events.toString());
		}
	}

	@Test
	public void badDatagramReachesExceptionCaughtAndTheNextIsStillAnswered() throws Exception {
		int[] ports = udpServer();
		Client c = udp(ports[1]);
		final BlockingQueue<Throwable> errors = new LinkedBlockingQueue<Throwable>();
		// clients.get(0) is the server Client, because udpServer tracked it before udp(ports[1])
		// was called.
		clients.get(0).getSession().addSessionFilter(new SessionFilterAdapter() {
			@Override
			public void exceptionCaught(SessionFilterChain chain, Throwable cause) {
				errors.add(cause);
			}
		});
		c.start();
		InetSocketAddress to = new InetSocketAddress(LO, ports[0]);
		// An unclosed element that cannot be parsed; the server's filter must see the resulting
		// exception within three seconds.
		c.sendData("<MESSAGE>".getBytes(), to);
		assertNotNull(errors.poll(3, TimeUnit.SECONDS));
		// The server still answers a good request after the bad datagram.
		assertEquals("PING_RSP", c.sendMessage(msg("PING_REQ"), to, 3000).getHead().getMsgType());
	}

	@Test
	public void concurrentTcpRequestsArePairedByMsgSeq() throws Exception {
		final Client c = connect(startServer());
		// Eight requests on four threads share one connection. invokeAll cancels any request not
		// done within five seconds, and get on a cancelled one throws, which fails the test.
		ExecutorService pool = Executors.newFixedThreadPool(4);
		List<Callable<Boolean>> calls = new ArrayList<Callable<Boolean>>();
		for (int i = 0; i < 8; i++) {
			calls.add(() -> {
				Message req = msg("PING_REQ");
				Message rsp = c.sendMessage(req, 3000);
				return req.getHead().getMsgSeq().equals(rsp.getHead().getMsgSeq());
			});
		}
		try {
			for (java.util.concurrent.Future<Boolean> f : pool.invokeAll(calls, 5, TimeUnit.SECONDS)) {
				assertTrue(f.get());
			}
		} finally {
			pool.shutdownNow();
		}
	}
}
