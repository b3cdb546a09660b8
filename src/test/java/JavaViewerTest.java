/*
 * Tests JavaViewer against a loopback HTTP server that serves a multipart stream of solid-colour
 * 320x240 JPEG frames and records each connection's request line. Each test starts the viewer as
 * an applet, through a fake AppletStub giving the code base and the url and session parameters, or
 * through the URL constructor. It then polls by painting the viewer into an offscreen image until
 * the painted corners match the frame colour. The server thread and the viewer's threads fill
 * lists and a counter that the tests read, so these are synchronized or atomic. tearDown stops the
 * viewer before closing the server socket, which also ends the server loop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Test;

public class JavaViewerTest
{
	/**
	 * Colour of every served frame; near() lets each channel differ by less than 12, since JPEG
	 * compression shifts it.
	 */
	private static final Color FRAME = new Color(200, 40, 40);

	private final List<String> m_requests = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> m_traces = Collections.synchronizedList(new ArrayList<String>());
	private final AtomicInteger m_images = new AtomicInteger();
	private ServerSocket m_server;
	private JavaViewer m_viewer;

	@After
	public void tearDown() throws Exception
	{
		if (m_viewer != null)
			m_viewer.stop();
		if (m_server != null)
			m_server.close();
	}

	@Test
	public void appletShowsTheStreamScaledToItsSize() throws Exception
	{
		// The applet is 400x300 while frames are 320x240, so the frame colour at both corners
		// means the image was stretched to the applet's size.
		applet(base(camera(false, 50)), "cam.jpeg", "abc", 400, 300);
		waitFor(() -> shows(400, 300));
		assertEquals("GET /cam.jpeg?sessionID=abc HTTP/1.0", m_requests.get(0));
		// Each connection's 50 frames come back to back; all of them are shown.
		waitFor(() -> m_requests.size() >= 3);
		// The last connection may still be streaming, so only the earlier ones count: with 3
		// requests, 2 finished connections need at least 90 images, leaving 5 per connection of
		// slack.
		int connections = m_requests.size() - 1;
		assertTrue(m_images.get() >= 45 * connections);
		m_viewer.stop();
	}

	@Test
	public void sessionIdJoinsTheUrl() throws Exception
	{
		URL base = base(camera(false, 1));
		// An existing query gets '&', a plain path gets '?', a trailing '?' gets no extra
		// separator, and an empty session id leaves the url unchanged.
		assertEquals(base + "cgi?a=1&sessionID=abc", streamUrl(base, "cgi?a=1", "abc"));
		assertEquals(base + "cam.jpeg?sessionID=abc", streamUrl(base, "cam.jpeg", "abc"));
		assertEquals(base + "cgi?sessionID=abc", streamUrl(base, "cgi?", "abc"));
		assertEquals(base + "cam.jpeg", streamUrl(base, "cam.jpeg", ""));
	}

	@Test
	public void noUrlParameterStartsNothing() throws Exception
	{
		// The stub returns null for both parameters, so init has no url to build and traces a
		// malformed URL.
		applet(base(camera(false, 1)), null, null, 400, 300);
		assertNull(m_viewer.getURL());
		assertTrue(m_traces.get(0).startsWith("[JavaViewer] - Malformed URL"));
		m_viewer.stop();
		// Painting after stop, with no image ever set, traces the null image message instead of
		// drawing.
		m_viewer.paint(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics());
		assertEquals("[JavaViewer] - null image!", m_traces.get(1));
	}

	@Test
	public void retriesOnNotFoundAndReconnectsWhenTheStreamDrops() throws Exception
	{
		applet(base(camera(true, 1)), "cam.jpeg", "abc", 400, 300);
		// Three requests are expected: the 404, then a stream that closes after one frame, then a
		// reconnect.
		waitFor(() -> shows(400, 300) && m_requests.size() >= 3);
		assertTrue(m_traces.stream().anyMatch(t -> t.contains("Retry #1 - java.net.SocketException: HTTP/1.0 404")));
	}

	@Test
	public void embeddedViewerShowsTheStreamAt320x240() throws Exception
	{
		// Built without a stub, so the request line carries no session id, and the frame is
		// checked at the default 320x240.
		m_viewer = new JavaViewer("http://127.0.0.1:" + camera(false, 50) + "/cam.jpeg");
		waitFor(() -> shows(320, 240));
		assertEquals("GET /cam.jpeg HTTP/1.0", m_requests.get(0));
	}

	@Test
	public void urlWithoutPortUsesTheDefaultPort() throws Exception
	{
		final int port = camera(false, 50);
		// Port -1 leaves the handler's default port as the only source of the camera's port;
		// openConnection returns null, so no connection can come from it.
		applet(new URL("http", "127.0.0.1", -1, "/", new URLStreamHandler() {
			protected URLConnection openConnection(URL u) { return null; }
			protected int getDefaultPort() { return port; }
		}), "cam.jpeg", "abc", 400, 300);
		waitFor(() -> shows(400, 300));
	}

	@Test
	public void hexPadsToTwoDigits()
	{
		JavaViewer.ReadDecode reader = new JavaViewer.ReadDecode(new JavaViewer());
		// A byte of -1 gives FF, not a sign-extended value, and 10 is padded with a leading zero.
		assertEquals("FF", reader.hex((byte)-1));
		assertEquals("0A", reader.hex((byte)10));
	}

	// A camera on loopback: each connection gets the given number of 320x240 frames, back to back,
	// then is closed. With notFoundFirst, the first connection gets 404 instead.
	private int camera(final boolean notFoundFirst, final int frames) throws Exception
	{
		BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(FRAME);
		g.fillRect(0, 0, 320, 240);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", bytes);
		final byte[] jpeg = bytes.toByteArray();

		// Port 0 takes any free port, which is returned to the test; only loopback accepts
		// connections.
		m_server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			while (m_server.isClosed() == false)
			{
				try (Socket socket = m_server.accept())
				{
					// Only the request line is read; the rest of the request is never consumed.
					m_requests.add(new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
					OutputStream os = socket.getOutputStream();
					// A size of 1 means this is the first connection since the server started.
					if (notFoundFirst && m_requests.size() == 1)
					{
						os.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes());
						// continue still closes the socket through try-with-resources, so the
						// client sees the 404 followed by end of stream.
						continue;
					}
					// Frames carry no Content-Length and each JPEG runs straight into the next
					// boundary line.
					os.write("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=f\r\n\r\n".getBytes());
					for (int i = 0; i < frames; i++)
					{
						os.write("--f\r\nContent-Type: image/jpeg\r\n\r\n".getBytes());
						os.write(jpeg);
					}
				}
				catch (Exception e)
				{
				}
			}
		});
		// Daemon, so a thread blocked in accept does not keep the test JVM alive.
		thread.setDaemon(true);
		thread.start();
		return m_server.getLocalPort();
	}

	private static URL base(int port) throws Exception
	{
		return new URL("http://127.0.0.1:" + port + "/");
	}

	private void applet(final URL codeBase, final String url, final String sessionId, int width, int height) throws Exception
	{
		m_viewer = new JavaViewer() {
			public void trace(String msg)
			{
				m_traces.add(msg);
			}

			public synchronized void setImage(Image image)
			{
				m_images.incrementAndGet();
				super.setImage(image);
			}
		};
		m_viewer.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return codeBase; }
			public URL getCodeBase() { return codeBase; }
			// Any parameter other than url gets the session id.
			public String getParameter(String name) { return "url".equals(name) ? url : sessionId; }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		// The size is set before init, so the applet paints at it from the start.
		m_viewer.setSize(width, height);
		m_viewer.init();
	}

	private String streamUrl(URL codeBase, String url, String sessionId) throws Exception
	{
		applet(codeBase, url, sessionId, 320, 240);
		m_viewer.stop();
		// The viewer is stopped first, since only the URL that init built is needed.
		return m_viewer.getURL().toString();
	}

	private boolean shows(int width, int height)
	{
		BufferedImage shown = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		m_viewer.paint(shown.getGraphics());
		// Checking two opposite corners shows the image covers the whole area, not only part of
		// it.
		return near(shown.getRGB(0, 0)) && near(shown.getRGB(width - 1, height - 1));
	}

	private static boolean near(int rgb)
	{
		Color c = new Color(rgb);
		return Math.abs(c.getRed() - FRAME.getRed()) < 12 && Math.abs(c.getGreen() - FRAME.getGreen()) < 12
			&& Math.abs(c.getBlue() - FRAME.getBlue()) < 12;
	}

	private static void waitFor(BooleanSupplier condition) throws Exception
	{
		// Polls every 50 ms for up to 20 seconds, then fails with "timed out".
		long deadline = System.currentTimeMillis() + 20000;
		while (condition.getAsBoolean() == false)
		{
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(50);
		}
	}
}
