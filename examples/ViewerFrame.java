/*
 * Opens a stand-alone AWT window holding a JavaViewer for the stream URL given as the first
 * argument, packed to a 320x240 preferred size; closing the window stops the viewer, then exits
 * the JVM.
 */
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
* Shows a camera's stream in a window, outside an applet host.
* Run: java -cp target/classes examples/ViewerFrame.java http://localhost:8080/cam.jpeg
*/
public class ViewerFrame
{
	public static void main(String[] args)
	{
		final JavaViewer viewer = new JavaViewer(args[0]);
		viewer.setPreferredSize(new Dimension(320, 240));

		Frame frame = new Frame("JavaViewer");
		frame.add(viewer);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e)
			{
				viewer.stop();
				System.exit(0);
			}
		});
		frame.pack();
		frame.setVisible(true);
	}
}
