/*
 * Drives the dialog exits, which are JDialogs that also implement MQSecurityExit, through whole
 * client connections with a real display. runDialogExit opens a connection, starts request 1 on a
 * background thread because the exit blocks while its modal dialog shows, waits until the dialog
 * is visible, finds its fields by walking the component tree and fills them on the event thread.
 * It then checks the reply, the saved properties file, reuse of the credentials by a second
 * instance for the same connection name, Cancel for another name, and answers given without any
 * dialog.
 */
package biz.calvovia.mqausx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import biz.calvovia.mqausx.handlers.PreferencesStore;

import com.ibm.mq.MQChannelExit;
import com.ibm.mq.MQSecurityExit;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The dialog exits under an X server: request 1 blocks in the modal dialog's show(), so it runs off
 * the test thread while the test fills the dialog's fields and presses its buttons.
 */
public class DialogExitTest extends ChannelTestCase
{
	/**
	 * Flags 1 let the server name entered in the dialog replace the request's, which is why the
	 * reply's server field later holds the typed name; the FutureTask lets the test wait for the
	 * answer with a timeout.
	 */
	private static FutureTask<Integer> request1Later(final Connection c)
	{
		FutureTask<Integer> answer = new FutureTask<Integer>(new Callable<Integer>()
		{
			public Integer call()
			{
				return c.call(MQChannelExit.MQXR_SEC_MSG, request1('L', 1, "SERVER"));
			}
		});
		new Thread(answer).start();
		return answer;
	}

	/**
	 * Polls at most 200 times 50 ms, about 10 seconds, then asserts, so a dialog that never
	 * appears fails the test instead of hanging it.
	 */
	private static void waitUntilShowing(JDialog dialog) throws InterruptedException
	{
		for (int i = 0; i < 200 && !dialog.isShowing(); i++)
			Thread.sleep(50);
		assertTrue(dialog.isShowing());
	}

	/**
	 * Depth-first: each matching child is added before its own descendants, so the list follows
	 * the layout order that textFields relies on; the cast is guarded by isInstance.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Component> List<T> find(Container root, Class<T> type, List<T> found)
	{
		for (Component child : root.getComponents())
		{
			if (type.isInstance(child))
				found.add((T) child);
			if (child instanceof Container)
				find((Container) child, type, found);
		}
		return found;
	}

	/** The user ID, server, queue manager and host fields, in that order. */
	private static List<JTextField> textFields(JDialog dialog)
	{
		List<JTextField> fields = new ArrayList<JTextField>();
		for (JTextField field : find(dialog.getContentPane(), JTextField.class, new ArrayList<JTextField>()))
		{
			// JPasswordField extends JTextField, so it is dropped here to keep index 0 the user ID
			// and index 1 the server.
			if (!(field instanceof JPasswordField))
				fields.add(field);
		}
		return fields;
	}

	private static AbstractButton button(JDialog dialog, String text)
	{
		for (AbstractButton b : find(dialog.getContentPane(), AbstractButton.class, new ArrayList<AbstractButton>()))
		{
			if (text.equals(b.getText()))
				return b;
		}
		// A label that is not found fails the test here rather than with a NullPointerException
		// later.
		throw new AssertionError("no button " + text);
	}

	private static void onEventThread(Runnable r) throws Exception
	{
		// Swing components are touched only on the event thread, and invokeAndWait returns after
		// the clicks ran, so the assertions that follow see their effects.
		SwingUtilities.invokeAndWait(r);
	}

	private void runDialogExit(Class<? extends JDialog> type) throws Exception
	{
		final JDialog dialog = type.newInstance();
		// The connection name is the key under which the credentials are kept for the later
		// reconnect.
		Connection c = new Connection((MQSecurityExit) dialog, "hosta(1414)").open();
		FutureTask<Integer> answer = request1Later(c);
		waitUntilShowing(dialog);
		final JTextField user = textFields(dialog).get(0);
		final JTextField server = textFields(dialog).get(1);
		final JPasswordField password = find(dialog.getContentPane(), JPasswordField.class, new ArrayList<JPasswordField>()).get(0);
		final AbstractButton ok = button(dialog, "Ok");
		final AbstractButton save = button(dialog, "Save Server Name");

		onEventThread(new Runnable()
		{
			public void run()
			{
				user.setText("alice");
				ok.doClick();
			}
		});
		// Ok with a user ID but no password must leave the dialog open and the exit still blocked.
		assertTrue(dialog.isShowing());
		assertFalse(answer.isDone());

		onEventThread(new Runnable()
		{
			public void run()
			{
				password.setText("secret");
				server.setText("MYSRV");
				// Save Server Name is pressed before Ok so the server name is written to the
				// properties file checked below.
				save.doClick();
				ok.doClick();
			}
		});
		assertEquals(-4, (int) answer.get(10, TimeUnit.SECONDS));
		assertEquals("alice", user(c.reply));
		assertEquals("secret", password(c.reply, TOKEN));
		// The server field spans 212 bytes from offset 16 up to the user field at 228.
		assertEquals("MYSRV", text(c.reply, 16, 212));
		c.close();

		// The dialog exits write to .MQAUSXJ.properties in the temporary home, with a leading dot.
		Properties saved = new Properties();
		FileInputStream in = new FileInputStream(new File(home, ".MQAUSXJ.properties"));
		saved.load(in);
		in.close();
		assertEquals("alice", saved.getProperty("GUIUserID"));
		assertEquals("MYSRV", saved.getProperty("GUIServer"));

		// a new exit loads them; connecting again to the same name needs no dialog
		JDialog next = type.newInstance();
		// The constructor alone fills the fields from the saved file, before any connection.
		assertEquals("alice", textFields(next).get(0).getText());
		assertEquals("MYSRV", textFields(next).get(1).getText());
		Connection again = new Connection((MQSecurityExit) next, "hosta(1414)").open();
		// No waitUntilShowing here: the same connection name must answer from the stored
		// credentials without showing the dialog.
		FutureTask<Integer> sso = request1Later(again);
		assertEquals(-4, (int) sso.get(10, TimeUnit.SECONDS));
		assertEquals("secret", password(again.reply, TOKEN));
		again.close();

		// another name shows the dialog, and Cancel refuses the channel
		Connection other = new Connection((MQSecurityExit) next, "hostb(1414)").open();
		FutureTask<Integer> cancelled = request1Later(other);
		waitUntilShowing(next);
		final AbstractButton cancel = button(next, "Cancel");
		onEventThread(new Runnable()
		{
			public void run()
			{
				cancel.doClick();
			}
		});
		assertEquals(-1, (int) cancelled.get(10, TimeUnit.SECONDS));
		// A refused channel gets an empty reply, not null.
		assertEquals(0, other.reply.length);

		// unticking Save Server Name forgets the saved name
		PreferencesStore prefs = new PreferencesStore();
		prefs.setSaveServerName(false);
		prefs.savePreferences();
		// A fresh instance reads the changed preference and leaves the server field empty.
		assertEquals("", textFields(type.newInstance()).get(1).getText());

		// credentials given to the constructor, or in the exit data, answer without the dialog,
		// and the trace hides the exit data's password
		System.setProperty("MQAUSX_DEBUG", "Y");
		Connection given = new Connection((MQSecurityExit) type.getConstructor(String.class, String.class).newInstance("bob", "pw"), "hostc(1414)").open();
		assertEquals(-4, (int) request1Later(given).get(10, TimeUnit.SECONDS));
		assertEquals("bob", user(given.reply));
		Connection data = new Connection((MQSecurityExit) type.getConstructor(String.class).newInstance("u=carol;p=hidden"), "hostc(1414)");
		// The exit data is given both to the constructor and as the channel's security user data.
		data.cd.securityUserData = "u=carol;p=hidden";
		data.open();
		assertEquals(-4, (int) request1Later(data).get(10, TimeUnit.SECONDS));
		assertEquals("hidden", password(data.reply, TOKEN));
		String trace = new String(Files.readAllBytes(new File(home, type.getSimpleName() + ".log").toPath()));
		assertTrue(trace.contains("u=carol;p=********"));
		assertFalse(trace.contains("hidden"));
	}

	@Test
	public void mqausxjAsksForCredentialsWithLabelsFromItsBundle() throws Exception
	{
		boolean labelled = false;
		for (JLabel label : find(new MQAUSXJ().getContentPane(), JLabel.class, new ArrayList<JLabel>()))
			labelled |= "User Name:".equals(label.getText());
		assertTrue(labelled);
		runDialogExit(MQAUSXJ.class);
	}

	@Test
	public void mqausxje6AsksForCredentials() throws Exception
	{
		runDialogExit(MQAUSXJE6.class);
	}
}
