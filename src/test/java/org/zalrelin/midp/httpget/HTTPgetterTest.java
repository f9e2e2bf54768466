/*
 * Runs the HTTPgetter MIDlet in headless MicroEmulator against a loopback HTTP server started once
 * per class, then drives it by pressing its commands and reading the Form's items. The server
 * thread and the tests share the static request counter, which each test uses to predict the body
 * it should see. Every test starts from the state set up by start(): the Form shown with three
 * commands. Because the app works on other threads, every step polls with waitFor() instead of
 * assuming the screen has already changed.
 */
package org.zalrelin.midp.httpget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.ui.CommandUI;

/**
 * Presses HTTPgetter's commands in MicroEmulator without a window; the
 * server sends /none without Content-Length, /short too short and /slow
 * a second late.
 */
public class HTTPgetterTest
{
  private static ServerSocket server;
  /**
   * Written only by the server thread and read by tests. Volatile so the tests see each increment.
   */
  private static volatile int requests;

  private MIDletAccess access;
  private DisplayAccess display;
  private TextBox box;
  private Form form;

  @BeforeClass
  public static void serve() throws Exception
  {
    // Port 0 lets the system pick a free port, which url() reads back. The socket listens on
    // loopback only.
    server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    Thread thread = new Thread(() ->
      {
	// Handles one connection at a time, forever. An exception from any connection is swallowed so
	// the loop keeps serving.
	while (true)
	  try (Socket s = server.accept())
	    {
	      BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
	      // A request line such as "GET /len HTTP/1.0" yields "/len". The next loop skips the
	      // header lines up to the blank line.
	      String path = in.readLine().split(" ")[1];
	      while (!in.readLine().isEmpty());
	      // The body is the path without its slash plus the running count, so a third request to
	      // /len gets "len3".
	      String body = path.substring(1) + ++requests;
	      if (path.equals("/slow"))
		Thread.sleep(1000);
	      // For /short the header claims 9 bytes more than are sent: a body "short4" goes out with
	      // Content-Length 15.
	      int length = body.length() + (path.equals("/short") ? 9 : 0);
	      OutputStream out = s.getOutputStream();
	      out.write(("HTTP/1.0 200 OK\r\nConnection: close\r\n"
			 + (path.equals("/none") ? "" : "Content-Length: " + length + "\r\n")
			 + "\r\n" + body).getBytes());
	    }
	  catch (Exception e)
	    {
	    }
      });
    thread.setDaemon(true);
    thread.start();
  }

  @Before
  public void start() throws Exception
  {
    MIDlet old = MIDletBridge.getCurrentMIDlet();
    Headless.main(new String[] {"--appclassloader", "system", HTTPgetter.class.getName()});
    // Waits until the bridge reports a MIDlet other than the one current before the launch.
    waitFor(() -> MIDletBridge.getCurrentMIDlet() != old);
    access = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
    display = access.getDisplayAccess();
    shown(TextBox.class);
    box = (TextBox)display.getCurrent();
    // Cancel on the first TextBox switches to the Form. Three commands there is the state get()
    // also waits for when a fetch ends.
    press(Command.CANCEL, 0);
    shown(Form.class);
    form = (Form)display.getCurrent();
    waitFor(() -> commands() == 3);
  }

  /** Waits for the host to show a screen of that type. */
  private void shown(Class<?> type) throws InterruptedException
  {
    waitFor(() -> type.isInstance(display.getCurrent()));
  }

  private static void waitFor(BooleanSupplier condition) throws InterruptedException
  {
    // Checks every 20 ms and fails the test after 10 seconds. If the condition already holds, it
    // returns without sleeping.
    for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20))
      assertTrue("timed out", System.currentTimeMillis() < end);
  }

  private int commands()
  {
    return display.getCurrentUI().getCommandsUI().size();
  }

  /** Presses the command of that type, the index-th of them in the order they were added. */
  private void press(int type, int index)
  {
    for (Object ui : display.getCurrentUI().getCommandsUI())
      {
	Command c = ((CommandUI)ui).getCommand();
	// The index drops only for commands of the wanted type, so press(SCREEN, 1) presses the second
	// screen command.
	if (c.getCommandType() == type && index-- == 0)
	  {
	    display.commandAction(c, display.getCurrent());
	    return;
	  }
      }
    throw new AssertionError("no such command");
  }

  private String text()
  {
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < form.size(); i++)
      buf.append(((StringItem)form.get(i)).getText()).append('|');
    return buf.toString();
  }

  private String url(String path)
  {
    return "http://127.0.0.1:" + server.getLocalPort() + path;
  }

  /** Edit, OK with that URL, then wait for the fetch to end. */
  private void get(String url) throws InterruptedException
  {
    press(Command.SCREEN, 0);
    shown(TextBox.class);
    box.setString(url);
    press(Command.OK, 0);
    shown(Form.class);
    waitFor(() -> commands() == 3);
  }

  @Test
  public void startShowsEmptyBoxAndCancelEmptyForm()
  {
    assertEquals("", box.getString());
    assertEquals("", text());
  }

  @Test
  public void okShowsBodyWithAndWithoutLength() throws Exception
  {
    get(url("/len"));
    // Each get() makes one request, so the counter now equals the number in this body.
    assertEquals("len" + requests + "|", text());
    get(url("/none"));
    assertEquals("none" + requests + "|", text());
  }

  @Test
  public void fetchLoadsAgain() throws Exception
  {
    get(url("/len"));
    press(Command.SCREEN, 1);
    waitFor(() -> commands() == 3);
    assertEquals("len" + requests + "|", text());
  }

  @Test
  public void editAndCancelKeepUrl() throws Exception
  {
    get(url("/len"));
    press(Command.SCREEN, 0);
    shown(TextBox.class);
    assertEquals(url("/len"), box.getString());
    box.setString("http://typed");
    press(Command.CANCEL, 0);
    shown(Form.class);
    assertEquals(url("/len"), box.getString());
  }

  @Test
  public void exitEndsMidlet() throws Exception
  {
    press(Command.EXIT, 0);
    waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
  }

  @Test
  public void resumeShowsBoxAndFetchesAgainThenOkShowsOnlyNewBody() throws Exception
  {
    get(url("/slow"));
    int before = requests;
    access.pauseApp();
    access.startApp();
    shown(TextBox.class);
    // Resuming starts a new fetch, which shows up as a rise in the count.
    waitFor(() -> requests > before);
    box.setString(url("/len"));
    press(Command.OK, 0);
    // before+1 is the fetch made on resume, and before+2 is the /len fetch, so the form must hold
    // only that body.
    waitFor(() -> text().contains("len" + (before + 2)));
    assertEquals("len" + (before + 2) + "|", text());
  }

  @Test
  public void failedFetchShowsError() throws Exception
  {
    // Binding a socket and then closing it leaves a port where connections are refused.
    ServerSocket closed = new ServerSocket(0);
    closed.close();
    get("http://127.0.0.1:" + closed.getLocalPort() + "/");
    assertTrue(text().startsWith("java.net.ConnectException"));
    get(url("/short"));
    // The client waits for the 9 promised bytes, which never arrive, and reports an EOFException.
    assertEquals("java.io.EOFException|", text());
  }
}
