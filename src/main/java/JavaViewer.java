import java.applet.Applet;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;

public class JavaViewer extends Applet
{
	public void trace (final String msg)
	{
		System.out.println(msg);
	}

	/**
	@param url The URL for the image to view
	*/
	public JavaViewer(String url)
	{
		try {
			m_url = new URL(url);
		} catch (MalformedURLException e) {
			trace("[JavaViewer] - Malformed URL - " + e);
			return;
		}

		m_tracker = new MediaTracker(this);
		m_rdThread = new ReadDecode(this);
		m_rdThread.start();
	}

	public JavaViewer()
	{
	}

	/**
	* Initializes the Java Applet
	*/
	public void init() {
		// define our actual dimensions
		m_appletWidth = (int)getSize().getWidth();
		m_appletHeight = (int)getSize().getHeight();

		try
		{
			String url = getParameter("url");
			String sessionId = getParameter(SESSION_ID);

			if ((url != null) && (sessionId != null) &&
				"".equals(sessionId) == false)
			{
				// The session ID becomes a query parameter. For example, "cam.jpeg" becomes
				// "cam.jpeg?sessionID=abc". Other URLs are taken to already carry a query and get
				// "&".
				if (url.endsWith("?"))
				{
					url += SESSION_ID + "=" + sessionId;
				}
				else if (url.endsWith(".jpeg"))
				{
					url += "?" + SESSION_ID + "=" + sessionId;
				}
				else
				{
					url += "&" + SESSION_ID + "=" + sessionId;
				}
			}


			m_url = new URL(getCodeBase(), url);
		} catch (MalformedURLException e) {
			trace("[JavaViewer] - Malformed URL - " + e);
			return;
		}

		m_tracker = new MediaTracker(this);
		m_rdThread = new ReadDecode(this);
		m_rdThread.start();
	}

	/**
	* Cleans up the Java Applet
	*/
	public void stop() {

		try
		{
			// stopStream only sets a flag, so join waits until the read loop next checks it.
			m_rdThread.stopStream();
			m_rdThread.join();
		}
		catch (Exception e)
		{
		}
	}

	/**
	* Overrides Container class paint method
	*
	* */
	public void paint(Graphics g) {
		if (m_image != null)
			g.drawImage(m_image, 0, 0, null);
		else
			trace("[JavaViewer] - null image!");
	}

	/**
	* Overrides Container class update method
	*
	* */
	public void update(Graphics g) {
		// Calls paint directly and skips AWT's default background clear.
		paint(g);
	}


	public synchronized void setImage(final Image image)
	{
		m_image = image;
		repaint();
	}


	public URL getURL()
	{
		return m_url;
	}


   public static class ReadDecode extends Thread
   {
   	private int retryAttempts, retryDelay, longRetryDelay;

   	private final int BUF_SIZE;
   	private byte[] buf;
   	private BufferedInputStream is;
   	private volatile boolean shouldRun;
   	private final JavaViewer viewer;


	public ReadDecode(JavaViewer viewer)
	{
	this.viewer = viewer;
      retryAttempts = 10;
      retryDelay = 100;
      longRetryDelay = 5000;

      BUF_SIZE = 1024;
      buf = new byte[BUF_SIZE];
      is = null;
      shouldRun = true;
	}

	public void stopStream()
	{
		shouldRun = false;
	}

	/**
	* Thread to read in data
	*/
	public void run() {
	boolean gotStart = false;
	boolean gotEnd = false;
	boolean startWritten = false;


	if (shouldRun)
	{
		connect();
	}

	int n = 0;
	int end; // index of the marker within current buffer
	ByteArrayOutputStream os = new ByteArrayOutputStream(4096);

	while (shouldRun)
	{
		try
		{
			is.mark(BUF_SIZE);
			n = is.read(buf, 0, BUF_SIZE);
			if (n == -1)
			{
				// End of stream is turned into an exception so the catch block reconnects.
				throw new SocketException("read -1 bytes");
			}

			// search to see if frame is in buffer; set variables accordingly
			for (end = 0; end < n - 1; end++)
			{
				// Scans adjacent byte pairs: FF D8 opens a JPEG frame and FF D9 closes it. The
				// last byte of a read is never the first of a checked pair.
				byte x = buf[end];
				byte y = buf[end+1];

				if (gotStart == false
					&& x == (byte)0xFF && y == (byte)0xD8)
				{
					gotStart = true;
					startWritten = true;
					// Copies from the start marker to the end of the read. startWritten keeps the
					// whole-buffer append below from writing these bytes a second time.
					os.write(buf, end, (n - end));
					break;
				}
				else if (gotStart
					&& x == (byte)0xFF && y == (byte)0xD9)
				{
					gotStart = false;
					gotEnd = true;
					// end + 2 keeps both bytes of the end marker, so the collected frame ends in
					// FF D9.
					os.write(buf, 0, end + 2);
					// The bytes after the end marker are read again, so a next frame starting there is found.
					is.reset();
					is.skip(end + 2);
					break;
				}

			}
			// Reads falling wholly inside a frame are appended entire.
			if (gotStart == true && startWritten == false)
				os.write(buf, 0, n);
			startWritten = false;
			// a complete frame has been collected
			if (gotEnd == true)
			{
				Image fromStream = Toolkit.getDefaultToolkit().
					createImage(os.toByteArray());

				// scale if necessary
				if (viewer.m_appletHeight != fromStream.getHeight(null) ||
					viewer.m_appletWidth != fromStream.getWidth(null))
				{
					fromStream = fromStream.getScaledInstance(viewer.m_appletWidth, viewer.m_appletHeight,
						Image.SCALE_DEFAULT);
				}

				// The tracker waits until the frame is fully decoded before it is shown. ID 0 is
				// reused for every frame, so the image is removed after each wait.
				viewer.m_tracker.addImage(fromStream, 0);

				try {
					// block until image is loaded
					viewer.m_tracker.waitForID(0);
				} catch (InterruptedException e) {
					System.out.println("[JavaViewer] - " + e);
				}

				if (viewer.m_tracker.isErrorID(0) == false)
					viewer.setImage(fromStream);

				viewer.m_tracker.removeImage(fromStream);

				gotEnd = false;
				gotStart = false;
				startWritten = false;
				os.reset();

			}
		} catch (Exception e)
		{
			// Frame state is cleared so the next frame search starts fresh after reconnecting.
			gotEnd = false;
			gotStart = false;
			startWritten = false;
			viewer.trace("[JavaViewer] - Error during read/decode cycle: " + e);


			// error in connection fetching -- reconnect
			try {
				is.close();
				connect();
			} catch (Exception e1)
			{
				// error re-connecting
				viewer.trace("[JavaViewer] - Reconnect error: " + e1);
			}

		}
	}
	try {
		is.close();
	} catch (Exception e) {}
	}
	public String hex(byte byt)
	{
		// Masking gives 0–255. For example, byte -1 gives "FF" and 10 gives "0A".
		String result = Integer.toString(255 & byt, 16).toUpperCase();
		if ((255 & byt) <= 15)
			result = '0' + result;
		return result;
	}

	private void initializeConnection() throws IOException
	{
		URL url = viewer.getURL();
		Socket socket = new Socket(url.getHost(), url.getPort() == -1 ? url.getDefaultPort() : url.getPort());
		socket.setSoTimeout(SO_TIMEOUT);
		OutputStream os = socket.getOutputStream();
		os.write(("GET " + url.getFile() +
			" HTTP/1.0\r\n\r\n").getBytes());
		os.flush();

		is = new BufferedInputStream(socket.getInputStream(), BUF_SIZE);

		byte[] buf = new byte[64];
		// Only the first 64 bytes are checked for "200". Leftover header bytes are skipped by the
		// scanner, because nothing is kept before the first FF D8.
		int i = is.read(buf);
		String s = new String(buf);

		if (i <= 0 ||
			s.indexOf("200") == -1)
		{
			socket.close();
			throw new SocketException(s);
		}


	}

	/**
	* Connects to the stream URL, retrying until it succeeds or the thread is stopped
	*/
	private void connect()
	{
		int retries = 1;
		while (shouldRun == true)
		{
			try {

				initializeConnection();
				break;
			} catch (Exception e)
			{
				viewer.trace("[JavaViewer] - Retry #" + retries + " - " + e);
				try {
					Thread.sleep(retryDelay);
				} catch (Exception e1) {}
				retries++;
				// After 10 tries the delay between attempts goes from 100 ms to 5000 ms for good.
				if (retries >= retryAttempts)
				retryDelay = longRetryDelay;
			}
		}
	}

   }
	private String baseURL = null;
	private URL m_url = null;			// url
	private Image m_image = null;
	private Image m_errorImage = null;
	private int m_appletWidth = 320;
	private int m_appletHeight = 240;
	private final static int SO_TIMEOUT = 1000;
	private MediaTracker m_tracker = null;
	private ReadDecode m_rdThread = null;
	private String m_streamID = null;
	private String m_sessionID = null;

	private static final String SESSION_ID = "sessionID";
}
