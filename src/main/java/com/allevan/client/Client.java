/*
 * Turns a fentalor Session into a request/response client. The constructor picks a decoder by TCP
 * or UDP and installs an encoder and a logging filter. onObjectReceived hands each response to the
 * sendMessage call waiting on its msgSeq, then queues every message for the worker thread that
 * start creates and that calls dispatch. sendMessage stamps a new sequence number, registers a
 * handler, sends, and blocks until the response or the timeout. stop interrupts the worker and
 * closes the session.
 */
package com.allevan.client;

import com.allevan.client.exception.RequestTimeOutException;
import com.allevan.client.handler.RspHandler;
import com.allevan.client.protocol.DataDecodeInterceptor;
import com.allevan.client.protocol.Head;
import com.allevan.client.protocol.Message;
import com.allevan.client.protocol.MessageDecoder;
import com.allevan.client.protocol.MessageEncoder;
import com.allevan.client.protocol.TCPMessageDecoder;
import com.allevan.client.protocol.UDPMessageDecoder;

import java.net.SocketAddress;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import net.sf.fentalor.Future;
import net.sf.fentalor.Session;
import net.sf.fentalor.SessionFilterAdapter;
import net.sf.fentalor.SessionFilterChain;
import net.sf.fentalor.SessionType;
import net.sf.fentalor.session.DefaultFuture;
import net.sf.fentalor.session.SessionFactory;

/**
 * 客户端外系统
 * 
 * 
 */
public class Client extends MessageDispatcher {
	public static final long DEFAULT_TIMEOUT = 10000L;
	public static final String REQ_TAG = "_REQ";
	public static final String RSP_TAG = "_RSP";

	private Logger logger = Logger.getLogger("Client");

	/**
	 * A counter per client that starts at 1. Each send takes the next value as a decimal string
	 * msgSeq ("1", "2", …), and incoming responses are looked up by that value.
	 */
	private final AtomicLong MSG_SEQ = new AtomicLong(1);

	private Session session;

	/**
	 * The worker loop condition. It is volatile so the worker sees the false that stop writes.
	 */
	private volatile boolean _start = false; 

	private String name;

	private long requestTimeout = DEFAULT_TIMEOUT;
	/**
	 * Pending synchronous requests keyed by msgSeq. An entry leaves when its response arrives or
	 * its wait times out.
	 */
	private ConcurrentHashMap<String, RspHandler> rspHandlers;
	/**
	 * Holds up to 128 messages between the receiving side and the worker. When it is full, put
	 * blocks the receiving thread until the worker takes one.
	 */
	private BlockingQueue<Message> messageQueue;

	public Client(Session session) {
		messageQueue = new ArrayBlockingQueue<Message>(128);
		rspHandlers = new ConcurrentHashMap<String, RspHandler>();
		this.session = session;
		MessageDecoder messageDecoder = null;
		if (session.getSessionType() == SessionType.TCP) {
			messageDecoder = new TCPMessageDecoder();
		} else if (session.getSessionType() == SessionType.UDP) {
			messageDecoder = new UDPMessageDecoder();
		}
		session.setPacketDecoder(messageDecoder);
		MessageEncoder messageEncoder = new MessageEncoder();
		session.setPacketEncoder(messageEncoder);
		session.addSessionFilter(new ClientSessionFilter());
		// The name defaults to Object.toString until setName replaces it. It only tags the session
		// log lines.
		this.name = this.toString();
	}

	private class ClientSessionFilter extends SessionFilterAdapter {

		@Override
		public void sessionStarted(SessionFilterChain filterChain)
				throws Exception {
			logger.info(String.format("%s sessionStarted", name));
		}

		@Override
		public void sessionClosed(SessionFilterChain filterChain)
				throws Exception {
			logger.info(String.format("%s sessionClosed", name));
		}

		@Override
		public void sessionTimeout(SessionFilterChain filterChain)
				throws Exception {
			logger.info(String.format("%s sessionTimeout", name));
		}

		@Override
		public void objectReceived(SessionFilterChain filterChain, Object obj)
				throws Exception {
			// Any received object other than a List is ignored.
			if (obj instanceof List) {
				onObjectReceived(session, obj);
			}
		}

		@Override
		public void exceptionCaught(SessionFilterChain filterChain,
				Throwable cause) {
			cause.printStackTrace();
		}
	}

	private void onObjectReceived(Session session, Object obj) {
		@SuppressWarnings("unchecked")
		List<Message> msgList = (List<Message>) obj;
		for (Message msg : msgList) {
			Head head = msg.getHead();
			// A type ending in _RSP, for example LOGIN_RSP, completes the sendMessage waiting with
			// the same msgSeq. A missing handler means that request timed out or expected no
			// reply.
			boolean isResponse = head.getMsgType().endsWith(RSP_TAG);
			if (isResponse) {
				logger.info(head.getMsgType());
				RspHandler rspHandler = rspHandlers.remove(head.getMsgSeq());
				if (rspHandler != null) {
					rspHandler.handleResponse(msg);
				}
			}
			// Responses are queued as well, so registered and broadcast receivers see them
			// alongside the waiting caller.
			try {
				messageQueue.put(msg); 
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private Runnable handleReqTask = new Runnable() {
		public void run() {
			// stop interrupts the thread, which ends it also while blocked in take.
			while (_start) {
				try {
					// Dispatch runs on this single worker, so a slow receiver delays every later
					// message.
					Message msg = messageQueue.take();
					dispatch(msg); 
				} catch (InterruptedException e) {
					break;
				} catch (Exception e) {
					// A receiver exception is printed and the loop keeps going.
					e.printStackTrace();
				}
			}
		}
	};

	private Thread handleReqThread = null;

	public Message sendMessage(Message msg) throws RequestTimeOutException {
		return sendMessage(msg, requestTimeout);
	}

	public Message sendMessage(Message msg, long requestTimeout)
			throws RequestTimeOutException {
		Head head = msg.getHead();
		head.setMsgSeq(String.valueOf(MSG_SEQ.getAndIncrement()));
		RspHandler handler = new RspHandler();
		// The handler is registered before sending, so a response that arrives before
		// waitForResponse is called still finds it.
		rspHandlers.put(head.getMsgSeq(), handler);
		try {
			session.send(msg);
		} catch (Exception e) {
			e.printStackTrace();
			// A send failure is reported with the same exception type as a timeout.
			throw new RequestTimeOutException("fail to send");
		}
		try {
			return handler.waitForResponse(requestTimeout);
		} catch (RequestTimeOutException e) {
			// Removing the handler means a late response is only queued for dispatch, not handed
			// to a caller that gave up.
			rspHandlers.remove(head.getMsgSeq());
			throw new RequestTimeOutException(msg.toString());
		}
	}

	public Message sendMessage(Message msg, SocketAddress remoteAddress)
			throws RequestTimeOutException {
		return sendMessage(msg, remoteAddress, requestTimeout);
	}

	public Message sendMessage(Message msg, SocketAddress remoteAddress,
			long requestTimeout) throws RequestTimeOutException {
		// Addressed sends work only on UDP, because the target is held by the encoder.
		if (session.getSessionType() != SessionType.UDP) {
			throw new RuntimeException("only udp can use send remoteAddress!");
		}
		// The encoder sends this thread's next message to the address; it also stays the target of
		// later sends that name none.
		MessageEncoder encoder = (MessageEncoder) session.getPacketEncoder();
		encoder.setAddress(remoteAddress);
		return sendMessage(msg, requestTimeout);
	}

	public void sendWithoutResponse(Message msg, SocketAddress remoteAddress) {
		if (session.getSessionType() != SessionType.UDP) {
			throw new RuntimeException("only udp can use send remoteAddress!");
		}
		MessageEncoder encoder = (MessageEncoder) session.getPacketEncoder();
		encoder.setAddress(remoteAddress);
		sendWithoutResponse(msg);
	}

	public void sendWithoutResponse(Message msg) {
		Head head = msg.getHead();
		// Gets a new msgSeq but registers no handler, so any reply reaches receivers only through
		// dispatch.
		head.setMsgSeq(String.valueOf(MSG_SEQ.getAndIncrement()));
		session.send(msg);
	}

	public void sendData(byte[] array) {
		session.send(array);
	}

	public void sendData(byte[] array, SocketAddress remoteAddress) {
		if (session.getSessionType() != SessionType.UDP) {
			throw new RuntimeException("only udp can use send remoteAddress!");
		}
		MessageEncoder encoder = (MessageEncoder) session.getPacketEncoder();
		encoder.setAddress(remoteAddress);
		session.send(array);
	}

	public synchronized Future start() {
		Future future;
		// Calling start again without stop leaves the running worker and session as they are.
		if (handleReqThread != null) {
			future = new DefaultFuture(session, true);
		} else {
			handleReqThread = new Thread(handleReqTask);
			_start = true;
			handleReqThread.start();
			future = session.start();
			// A failed start leaves the client stopped, so a later start tries again.
			if (!future.isSucceeded()) {
				stop();
			}
		}
		return future;
	}

	public synchronized Future stop() {
		Future future;
		if (handleReqThread == null) {
			future = new DefaultFuture(session, false);
		} else {
			// The flag is cleared before the interrupt, so the worker exits whether it is blocked
			// in take or between messages.
			_start = false;
			handleReqThread.interrupt();
			// Clearing the reference lets a later start create a new worker.
			handleReqThread = null;
			future = session.close();
		}
		return future;
	}

	public synchronized boolean isStarted() {
		return session.isStarted();
	}

	public void setLocalAddress(SocketAddress address) {
		session.setLocalAddress(address);
	}

	public void setRemoteAddress(SocketAddress address) {
		// For TCP the address goes to the session. For UDP it is stored in the encoder and the
		// session's remote address is cleared, the same route the addressed send overloads use.
		if (session.getSessionType() == SessionType.TCP) {
			session.setRemoteAddress(address);
		} else if (session.getSessionType() == SessionType.UDP) {
			MessageEncoder encoder = (MessageEncoder) session
					.getPacketEncoder();
			encoder.setAddress(address);
			session.setRemoteAddress(null);
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getRequestTimeout() {
		return requestTimeout;
	}

	public void setRequestTimeout(long requestTimeout) {
		this.requestTimeout = requestTimeout;
	}

	@Override
	public Object makeRuleKey(Message message) {
		return message.getHead().getMsgType();
	}

	public static void main(String[] args) {

	}

	/**
	 * Creates the session through SessionFactory and wraps it. start must still be called before
	 * anything is received.
	 */
	public static Client newTcpClient() {
		return new Client(SessionFactory.createSession(SessionType.TCP));
	}

	public static Client newUdpClient() {
		return new Client(SessionFactory.createSession(SessionType.UDP));
	}

	public Session getSession() {
		return session;
	}

	public void setDataDecodeInterceptor(
			DataDecodeInterceptor dataDecodeInterceptor) {
		MessageDecoder decoder = (MessageDecoder) session.getPacketDecoder();
		decoder.setDataDecodeInterceptor(dataDecodeInterceptor);
	}
}
