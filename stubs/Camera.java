// Stand-in for the network camera that JavaViewer shows: not a real device. It serves an MJPEG
// stream of drawn frames for any path ending in .jpeg, and files from the given folders otherwise.
// Run from the project's root: java stubs/Camera.java PORT DIR...
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import javax.imageio.ImageIO;

public class Camera
{
	public static void main(String[] args) throws Exception
	{
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		while (true)
		{
			Socket socket = server.accept();
			new Thread(() -> serve(socket, args)).start();
		}
	}

	static void serve(Socket socket, String[] args)
	{
		try (socket)
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			String request = in.readLine();
			System.out.println("[Camera] - " + request);
			for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine())
				;
			String path = request.split(" ")[1].split("\\?")[0];
			OutputStream os = socket.getOutputStream();
			if (path.endsWith(".jpeg"))
			{
				os.write("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=frame\r\n\r\n".getBytes());
				for (int frame = 0; ; frame++)
				{
					byte[] jpeg = draw(frame);
					os.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n").getBytes());
					os.write(jpeg);
					os.write("\r\n".getBytes());
					os.flush();
					Thread.sleep(200);
				}
			}
			for (int i = 1; i < args.length; i++)
			{
				File file = new File(args[i], path);
				if (file.isFile())
				{
					byte[] body = Files.readAllBytes(file.toPath());
					String type = path.endsWith(".jnlp") ? "application/x-java-jnlp-file" : "application/octet-stream";
					os.write(("HTTP/1.0 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes());
					os.write(body);
					return;
				}
			}
			os.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes());
		}
		catch (Exception e)
		{
			// the client left
		}
	}

	// A colour that cycles and a bar that moves across, with the frame number written on it.
	static byte[] draw(int frame) throws Exception
	{
		BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(Color.getHSBColor((frame % 50) / 50f, 0.6f, 0.8f));
		g.fillRect(0, 0, 320, 240);
		g.setColor(Color.WHITE);
		g.fillRect((frame * 8) % 320, 0, 20, 240);
		g.drawString("frame " + frame, 10, 20);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", bytes);
		return bytes.toByteArray();
	}
}
