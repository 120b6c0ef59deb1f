/*
 * Sends a form-encoded HTTP POST on a background thread and collects the response body as text.
 * post waits for any earlier request and its thread to end, closes the old connection, appends
 * "&v=1" to the body and starts a new thread that runs run. run opens the connection, writes "b="
 * plus the body, requires status 200, reads the reply in 512-byte chunks into buffer and copies it
 * into result unless storing is turned off. isBusy and isFailed report progress. close sets a
 * cancel flag that run checks between its blocking steps.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpPoster implements Runnable {

	private Thread worker = null;
	/** The last thread started, which close does not forget: post waits for its end. */
	private Thread lastWorker = null;
	private String url;
	private String postBody;
	private HttpConnection connection = null;
	private InputStream input = null;
	private OutputStream output = null;
	private int bytesRead;
	/**
	 * Set only after a full 200 response has been read: the body text, or "" when storing is off
	 * or the conversion throws; reset sets it to null.
	 */
	public String result;
	public ByteArrayOutputStream buffer = null;
	/**
	 * True from post until run ends; close and the finally block of run both clear it.
	 */
	private boolean busy = false;
	/**
	 * Set by close; run checks it between steps and returns without setting failed, so a cancelled
	 * request is neither failed nor given a result.
	 */
	private boolean cancelled = false;
	public boolean failed = false;
	public static String carrierDeviceId = null;
	private static boolean storeResponse = true;

	public final boolean isBusy() {
		return busy;
	}

	public final boolean isFailed() {
		return failed;
	}

	public static void setStoreResponse(boolean store) {
		storeResponse = store;
	}

	/**
	 * Each close gets its own try, so a failure in one still lets the others run; output is closed
	 * only while a connection exists.
	 */
	public final void close() {
		cancelled = true;
		if (connection != null) {
			try {
				synchronized (connection) {
					input.close();
				}
			} catch (Exception ex) {
			}
			try {
				synchronized (connection) {
					connection.close();
				}
			} catch (Exception ex) {
			}
			try {
				synchronized (output) {
					output.close();
				}
			} catch (Exception ex) {
			}
			output = null;
		}
		input = null;
		connection = null;
		busy = false;
		worker = null;
		System.gc();
	}

	public final void reset() {
		close();
		result = null;
	}

	public final void post(String url, String postBody) {
		System.gc();
		// The caller blocks, waking every 50 ms, until the previous request is done and its thread
		// has ended, so that its finally block cannot reset the new request.
		while (busy || lastWorker != null && lastWorker.isAlive()) {
			try {
				synchronized (this) {
					wait(50L);
				}
			} catch (Exception ex) {
			}
		}
		// close clears busy, so busy must be set again after this call and not before it.
		close();
		busy = true;
		cancelled = false;
		this.url = url;
		this.postBody = postBody;
		this.postBody += "&v=1";
		if (worker != null) {
			try {
				worker.join();
			} catch (Exception ex) {
			}
		}
		failed = false;
		// close and run clear worker, but lastWorker is kept so the next post can wait until this
		// thread is dead.
		worker = lastWorker = new Thread(this);
		worker.start();
	}

	public final void run() {
		if (url == null) {
			close();
			failed = true;
			busy = cancelled = false;
			return;
		}
		if (postBody == null) {
			close();
			failed = true;
			busy = cancelled = false;
			return;
		}
		try {
			failed = false;
			if (cancelled) {
				busy = false;
				return;
			}
			// Mode 3 is Connector.READ_WRITE, which is needed to both send the body and read the
			// reply.
			connection = (HttpConnection) Connector.open(url, 3);
			if (cancelled) {
				busy = false;
				return;
			}
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Connection", "close");
			if (carrierDeviceId != null)
				connection.setRequestProperty("CarrierDeviceId", carrierDeviceId);
			connection.setRequestProperty("Content-Type",
			"application/x-www-form-urlencoded");
			String body = "b=" + postBody;
			connection.setRequestProperty("Content-Length", String
					.valueOf(body.length()));
			output = connection.openOutputStream();
			output.write(body.getBytes(), 0, body.length());
			output.flush();
			if (cancelled) {
				busy = false;
				return;
			}
			// Any status other than 200 counts as a failure and leaves result unchanged.
			int responseCode = connection.getResponseCode();
			if (responseCode != 200) {
				close();
				failed = true;
				busy = cancelled = false;
				return;
			}
			if (cancelled) {
				busy = false;
				return;
			}
			synchronized (connection) {
				input = connection.openInputStream();
			}
			Thread.yield();
			if (cancelled) {
				busy = false;
				return;
			}
			buffer = new ByteArrayOutputStream();
			byte buf[] = new byte[512];
			int count = 0;
			do {
				if (count == -1)
					break;
				if (cancelled) {
					busy = false;
					return;
				}
				// The chunk is zeroed before each read, but only the count bytes returned by read
				// are copied to buffer.
				for (int i = 0; i < buf.length; i++)
					buf[i] = 0;

				count = input.read(buf, 0, buf.length);
				bytesRead += count;
				if (cancelled) {
					busy = false;
					return;
				}
				if (count == -1)
					break;
				buffer.write(buf, 0, count);
			} while (true);
			if (cancelled) {
				busy = false;
				return;
			}
			// storeResponse is static, so one setting applies to every HttpPoster.
			if (storeResponse)
				try {
					result = buffer.toString();
				} catch (Exception ex) {
					result = "";
				}
			else
				result = "";
			return;
		} catch (Exception ex) {
			failed = true;
			busy = false;
			return;
		} finally {
			// finally runs after every return above, including cancels and success, so each path
			// ends closed and with busy false.
			close();
			worker = null;
			System.gc();
			busy = false;
		}
	}
}
