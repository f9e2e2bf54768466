/*
 * A MIDlet that lets the user type a URL into a text box, fetches it over HttpConnection on a
 * background thread, and shows the response body as text on a form. Command handlers set the URL,
 * switch screens and start a new worker thread for each fetch. The synchronized run method makes
 * overlapping fetches run one after another. During a fetch the form shows a ticker and lacks the
 * fetch and edit commands, which run puts back when it finishes. Every label and property name
 * passes through decode.
 */
package org.zalrelin.midp.httpget;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;

/**
 * HTTPgetter is a simple J2ME/MIDP HTTP client. It attempts to do as
 * little work as possible itself, leaving the bulk of the HTTP work
 * for the HttpConnection class. As such, the retriever is entirely
 * static -- it will happily retrieve any URL that HttpConnection can
 * handle and supports no POST operation, parameter passing, etc.
 *
 * <p>It does not follow redirects. It does handle multithreading and
 * let you vary URLs in the midlet.
 */
public class HTTPgetter extends MIDlet implements CommandListener,Runnable
{
  private Form form = new Form(decode(""));
  private Command exitCommand = new Command(decode(""),Command.EXIT,1);
  private Command fetchCommand = new Command(decode(""), Command.SCREEN, 1);
  private Command editCommand = new Command(decode(""), Command.SCREEN, 1);
  private Ticker ticker = new Ticker(decode(""));
  /**
   * Holds at most 250 characters and is constrained to URL input.
   */
  private TextBox urlBox = new TextBox(decode(""),
				       null, 250, TextField.URL);
  private Command okCommand = new Command(decode(""),Command.OK, 1);
  private Command cancelCommand = new Command(decode(""), Command.CANCEL, 1);

  private Thread worker;
  /**
   * Starts from an application property and is replaced on OK; a null value makes fetch return
   * without doing anything.
   */
  private String url; // the url to retrieve

  public HTTPgetter()
  {
    form.addCommand(exitCommand);
    form.setCommandListener(this);

    url = getAppProperty(decode(""));
    urlBox.setString(url == null ? "" : url);

    urlBox.addCommand(okCommand);
    urlBox.addCommand(cancelCommand);
    urlBox.setCommandListener(this);
  }

  public void startApp()
  {
    // A worker starts at once for the initial url, but its output goes to the form, which becomes
    // visible only after OK or Cancel.
    Display.getDisplay(this).setCurrent(urlBox);
    worker = new Thread(this);
    worker.start();
  }

  public void commandAction(Command c, Displayable s)
  {
    if (c == exitCommand)
      {
	destroyApp(false);
	notifyDestroyed();
      }

    else if (c == fetchCommand)
      {
	// Removing these commands stops the user from starting another fetch until run's finally block
	// adds them back.
	form.removeCommand(fetchCommand);
	form.removeCommand(editCommand);

	clearForm();
	worker = new Thread(this);
	worker.start();
      }

    else if (c == editCommand)
      Display.getDisplay(this).setCurrent(urlBox);

    else if (c == okCommand)
      {
	form.removeCommand(fetchCommand);
	form.removeCommand(editCommand);

	Display.getDisplay(this).setCurrent(form);
	url = urlBox.getString();

	clearForm();
	worker = new Thread(this);
	worker.start();
      }

    else if (c == cancelCommand)
      {
	Display.getDisplay(this).setCurrent(form);
	// Cancel throws away edits and restores the last accepted url.
	urlBox.setString(url == null ? "" : url);
      }
  }

  public void pauseApp()
  {
    Display.getDisplay(this).setCurrent(null);
  }

  public void destroyApp(boolean unconditional)
  {
  }

  /**
   * Synchronizing on the MIDlet makes worker threads queue, so only one fetch writes to the form
   * at a time.
   */
  public synchronized void run()
  {
    clearForm();
    form.setTicker(ticker);

    try
      {
	fetch();
      }

    catch (IOException e)
      {
	System.out.println(e);
	// The error is both logged and shown on the form in place of a body.
	form.append(e.toString());
      }

    finally
      {
	// Runs on success and on error, so the user can always edit or fetch again.
	form.addCommand(editCommand);
	form.addCommand(fetchCommand);
	form.setTicker(null);
      }
  }

  /**
   * Retrieves the url found at field member <code>url</code>.
   */
  private void fetch() throws IOException
  {
    if (url == null)
      return;

    // The cast requires the URL scheme to open an HttpConnection.
    HttpConnection c = (HttpConnection)Connector.open(url);
    c.setRequestProperty(decode(""), decode(""));
    DataInputStream in = null;

    try
      {
	in = new DataInputStream(c.openInputStream());
	// getLength gives -1 when the server sends no content length.
	int length = (int)c.getLength();

	// With an unknown length, bytes are read one at a time to end of stream, and each byte becomes
	// one char with no charset decoding.
	if (length < 0)
	  {
	    StringBuffer buf = new StringBuffer();
	    int ch;

	    while((ch = in.read()) != -1)
	      buf.append((char)ch);

	    form.append(buf.toString());
	    return;
	  }

	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	byte chunk[] = new byte[512];
	int remaining = length;

	while (remaining > 0)
	  {
	    // Never asks for more than remains; for length 1200 the reads are 512, 512 and 176.
	    int n = in.read(chunk, 0, Math.min(chunk.length, remaining));

	    // A stream that ends early becomes an EOFException, which run shows.
	    if (n == -1)
	      throw new EOFException();

	    bytes.write(chunk, 0, n);
	    remaining -= n;
	  }

	form.append(new String(bytes.toByteArray()));
      }

    finally
      {
	// in is still null if openInputStream threw, but the connection is closed in every case.
	if (in != null)
	  in.close();
	c.close();
	System.gc();
      }
  }

  /**
   * Iteratively delete text items from the form
   */
  private void clearForm()
  {
    try
      {
	// Form.delete throws IndexOutOfBoundsException once the form is empty, which ends the loop; an
	// already empty form is fine.
	while(true)
	  form.delete(0);
      }

    catch (IndexOutOfBoundsException e)
      {
      }
  }

  /**
   * XORs each char with a key that repeats every five positions, so applying it twice gives back
   * the input.
   */
  private static String decode(String s)
  {
    char[] data = s.toCharArray();

    for (int i = 0, n = data.length; i < n; i++)
      {
	int key;

	switch (i % 5)
	  {
	  case 0: key = 'R'; break;
	  case 1: key = '.'; break;
	  case 2: key = '$'; break;
	  case 3: key = 'y'; break;

	  default: key = 27; break;
	  }

	data[i] ^= key;
      }

    return new String(data);
  }
}
