/*
 * Runs a modal Swing login dialog and answers the MQ client channel's security exit calls with the
 * credentials it gathers. securityExit dispatches on the exit reason. INIT_SEC pre-fills the user
 * ID and password from the channel definition and the connection security parameters, then applies
 * the connection-name and queue-manager reject filters. SEC_MSG checks the incoming message; a
 * first request takes credentials from the security user data, a stored single sign-on entry or
 * the dialog, and passes them to the SecurityExit helper, which builds the reply. A second request
 * stores the credentials for single sign-on. Trace level, log file and saved user and server
 * values come from PreferencesStore.
 */
package biz.calvovia.mqausx;

import biz.calvovia.mqausx.handlers.PreferencesStore;
import biz.calvovia.mqausx.handlers.RejectFilter;
import biz.calvovia.mqausx.handlers.SecurityExit;
import biz.calvovia.mqausx.handlers.SecurityUserData;
import biz.calvovia.mqausx.handlers.SsoState;
import biz.calvovia.utils.handlers.TraceLogger;

import com.ibm.mq.MQChannelDefinition;
import com.ibm.mq.MQChannelExit;
import com.ibm.mq.MQConnectionSecurityParameters;
import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQSecurityExit;
import com.ibm.mq.constants.MQConstants;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Modal login dialog that also acts as the client-side security exit. One instance holds its state
 * across the channel's exit calls: INIT clears the flags (but for the constructor's credentials),
 * SEC_MSG reads them and may show the dialog, TERM reads them again.
 */
public class MQAUSXJ extends JDialog implements ActionListener, MQSecurityExit {

  private static final String	PROGRAM_NAME			= "MQAUSXJ";
  private JTextField					queueManagerField;
  private JTextField					hostField;
  private JTextField					userIdField;
  private JPasswordField			passwordField;
  private JTextField					serverNameField;
  private JCheckBox						saveServerNameCheckBox;
  private JButton							okButton;
  private JButton							cancelButton;
  /**
   * Set by a successful OK, by parsed security user data, by a single sign-on hit, or by complete
   * constructor credentials. SEC_MSG refuses the request whenever this is false.
   */
  private boolean							authenticated			= false;
  /**
   * Set by Cancel, Esc, the window close and TERM; while true, SEC_MSG skips the dialog and
   * refuses the request.
   */
  private boolean							cancelled					= false;
  /**
   * True only after a type 'C' request arrives with authenticated set. TERM reads it to decide
   * whether the exchange finished, and a true value stops a later first request from reopening the
   * dialog.
   */
  private boolean							secondRequestSent	= false;
  /**
   * Remembers that the (userID, password) constructor got both values, so INIT can restore
   * authenticated for each new channel.
   */
  private boolean							credentialsGiven	= false;
  /**
   * These initializers run after super() returns, so they overwrite whatever dialogInit set during
   * construction. The constructor therefore reads the preferences a second time.
   */
  private String							traceLevel				= "N";
  private String							logFileName				= "MQAUSXJ.log";
  /**
   * Holds the trimmed constructor argument. SEC_MSG replaces it with the channel definition's
   * securityUserData when that value is non-blank.
   */
  private String							securityUserData	= null;
  private ResourceBundle bundle;
  
  /**
   * getBundle throws MissingResourceException when no bundle matches the base name, and every
   * label lookup in dialogInit depends on this bundle.
   */
  private void loadBundle(Locale locale) {
	bundle = ResourceBundle.getBundle("biz.calvovia.mqausx.lang/Lang", locale);  
  }

  /**
   * JDialog's no-argument constructor calls dialogInit, so every field and button exists before
   * the first line after super().
   */
  public MQAUSXJ()
  {
    // No userID and password were passed on the constructor.
    // Do not parse the security user data buffer as there
    // is nothing to read from.
    super();
    // Reloaded here because the field initializers reset traceLevel and logFileName to "N" and
    // "MQAUSXJ.log" after dialogInit had already read the preferences.
    PreferencesStore prefs = new PreferencesStore();
    this.traceLevel = prefs.getLogMode();
    this.logFileName = prefs.getLogFile();
    // An empty log file preference falls back to a name that TraceLogger derives from the program
    // name and the MQAUSXCLNT_HOME setting.
    if ("".equals(this.logFileName)) {
      this.logFileName = TraceLogger.getLogFileName(PROGRAM_NAME, "MQAUSXCLNT_HOME");
    }
    String stuff = "MQAUSXJ() - constructor instantiated - after super().\n";
    TraceLogger.log(this.traceLevel, this.logFileName, true, stuff.getBytes());
    loadBundle(Locale.getDefault());    
	this.setTitle(bundle.getString("dialog.authusersecurityexit"));
    this.setModal(true);
    this.setResizable(false);
    // Positioning happens before the remote panel is filled, and SEC_MSG does not call
    // setLocationRelativeTo again before showing the dialog.
    this.setLocationRelativeTo(this.getOwner());
    // Fills the user ID, server name and checkbox from saved preferences. The (userID, password)
    // constructor later reads this pre-filled user ID.
    this.loadPreferences(prefs);

    this.secondRequestSent = false;
    // Host lookups and property reads are only traced. Both catch blocks swallow every exception,
    // so this diagnostic block cannot make construction fail.
    try
    {
      stuff = "MQAUSXJ() - JVM=" + System.getProperty("java.vendor") + " " + System.getProperty("java.version") + "\n";
      TraceLogger.log(this.traceLevel, this.logFileName, true, stuff.getBytes());
      stuff = "MQAUSXJ() - user.name=" + System.getProperty("user.name") + " : os.name=" + System.getProperty("os.name") + "\n";
      TraceLogger.log(this.traceLevel, this.logFileName, true, stuff.getBytes());
      stuff = "MQAUSXJ() - Current directory=" + System.getProperty("user.dir") + "\n";
      TraceLogger.log(this.traceLevel, this.logFileName, true, stuff.getBytes());
      stuff = "MQAUSXJ() - hostname=" + InetAddress.getLocalHost().getHostName() + " : hostAddress=" + InetAddress.getLocalHost().getHostAddress() + "\n";
      TraceLogger.log(this.traceLevel, this.logFileName, true, stuff.getBytes());
    }
    catch (UnknownHostException e1)
    {}
    catch (Exception e1) {}
  }

  public MQAUSXJ(String securityExitData) {
    this();
    // A blank or all-space argument leaves securityUserData null, and the field is only set when
    // the trimmed value has text.
    if ((securityExitData != null) && (!"".equals(securityExitData.trim()))) {
      this.securityUserData = securityExitData.trim();
    }
    // The raw argument goes through maskPassword before it is logged, so the trace never holds the
    // plain value.
    String stuff = "MQAUSXJ(d) - constructor instantiated - securityExitData='" + SecurityUserData.maskPassword(securityExitData) + "'\n";
    TraceLogger.log(this.traceLevel, this.logFileName, true, stuff.getBytes());
  }

  /**
   * Both values are trimmed before use. A blank argument leaves the field as the preferences set
   * it.
   */
  public MQAUSXJ(String userID, String password) {
    this();
    if ((userID != null) && (!"".equals(userID.trim()))) {
      this.userIdField.setText(userID.trim());
    }
    if ((password != null) && (!"".equals(password.trim()))) {
      this.passwordField.setText(password.trim());
    }
    // This check reads the fields, not the arguments. With userID null, a saved preference user
    // "u1" and password "pw", both fields are non-empty, so the instance still counts as
    // authenticated.
    if ((!"".equals(this.userIdField.getText())) && (!"".equals(new String(this.passwordField.getPassword()))))
    {
      this.authenticated = true;
      this.credentialsGiven = true;
    }
    // Only the trimmed password length is traced; a null password logs the word null.
    String stuff = "MQAUSXJ(u,p) - constructor instantiated - UserID=" + userID + " : password Length=" + (password == null ? "null" : password.trim().length() + "") + ".\n";
    TraceLogger.log(this.traceLevel, this.logFileName, true, stuff.getBytes());
  }

  /**
   * Places a component directly on the content pane at the given grid cell and span. The caller
   * sets anchor and insets on the shared constraints beforehand.
   */
  private void addToContent(Component parent, GridBagConstraints g, int x, int y, int w, int h)
  {
    g.gridx = x;
    g.gridy = y;
    g.gridwidth = w;
    g.gridheight = h;
    getContentPane().add(parent, g);
  }

  /**
   * Same as addToContent but adds to one of the titled panels. GridBagLayout copies the
   * constraints when a component is added, so the caller can keep mutating one object.
   */
  private void addToPanel(JPanel panel, Component parent, GridBagConstraints g, int x, int y, int w, int h)
  {
    g.gridx = x;
    g.gridy = y;
    g.gridwidth = w;
    g.gridheight = h;
    panel.add(parent, g);
  }

  @Override
  protected void dialogInit()
  {
    // This runs inside the superclass constructor, before this class's field initializers, so
    // fields that have initializers will be reset afterwards.
    super.dialogInit();
    
    PreferencesStore prefs = new PreferencesStore();
    this.traceLevel = prefs.getLogMode();
    this.logFileName = prefs.getLogFile();
    if ("".equals(this.logFileName)) {
      this.logFileName = TraceLogger.getLogFileName(PROGRAM_NAME, "MQAUSXCLNT_HOME");
    }
    TraceLogger.log(this.traceLevel, this.logFileName, true, "--------------------------------------------------\n".getBytes());
    TraceLogger.log(this.traceLevel, this.logFileName, true, "MQAUSXJ : 2.0.0.2 : 2014/07/02.\n".getBytes());
    TraceLogger.log(this.traceLevel, this.logFileName, true, "dialogInit() - instantiated.\n".getBytes());
	// bundle is still null at this point during construction, so the bundle is loaded here before
	// any label text is read.
	if (bundle == null) {
      loadBundle(Locale.getDefault());    
	}
    this.setSize(360, 340);
    GridBagConstraints constraints = new GridBagConstraints();
    Container contentPane = this.getContentPane();
    contentPane.setLayout(new GridBagLayout());

    Dimension buttonSize = new Dimension();
    Dimension labelSize = new Dimension();
    // Only English gets the narrower 70x25 buttons; every other user.language value gets 80x25.
    if ("en".equals(System.getProperty("user.language"))) {
      buttonSize.setSize(70, 25);
      labelSize.setSize(85, 25);
    } else {
      buttonSize.setSize(80, 25);
      labelSize.setSize(110, 25);
    }

    // Anchor and insets carry over between adds, so each block below sets both before its add.
    constraints.anchor = GridBagConstraints.WEST;
    constraints.weightx = 0.0D;
    constraints.weighty = 0.0D;
    constraints.fill = GridBagConstraints.NONE;
    constraints.insets = new Insets(0, 0, 0, 0);

    JPanel userPanel = new JPanel(new GridBagLayout());
    // The user panel covers rows 2 to 5 of its own grid: user ID, password and server name each
    // take a label in column 0 and a field in column 3. The checkbox sits under the server field.
    userPanel.setBorder(BorderFactory.createTitledBorder(" " + bundle.getString("dialog.title.user_info") + " "));

    constraints.anchor = GridBagConstraints.WEST;
    constraints.insets = new Insets(0, 10, 0, 10);
    JLabel userLabel = new JLabel(bundle.getString("dialog.username") + ":");
    userLabel.setForeground(Color.black);
    addToPanel(userPanel, userLabel, constraints, 0, 2, 3, 1);

    constraints.anchor = GridBagConstraints.WEST;
    constraints.insets = new Insets(4, 10, 4, 10);
    this.userIdField = new JTextField("", 15);
    addToPanel(userPanel, this.userIdField, constraints, 3, 2, 2, 1);

    constraints.anchor = GridBagConstraints.WEST;
    constraints.insets = new Insets(0, 10, 0, 10);
    JLabel passwordLabel = new JLabel(bundle.getString("dialog.password") + ":");
    passwordLabel.setForeground(Color.black);
    addToPanel(userPanel, passwordLabel, constraints, 0, 3, 3, 1);

    constraints.anchor = GridBagConstraints.WEST;
    constraints.insets = new Insets(2, 10, 4, 10);
    this.passwordField = new JPasswordField("", 15);
    addToPanel(userPanel, this.passwordField, constraints, 3, 3, 2, 1);

    constraints.anchor = GridBagConstraints.WEST;
    constraints.insets = new Insets(0, 10, 0, 10);
    JLabel serverLabel = new JLabel(bundle.getString("dialog.server") + ":");
    serverLabel.setForeground(Color.black);
    addToPanel(userPanel, serverLabel, constraints, 0, 4, 3, 1);

    constraints.anchor = GridBagConstraints.WEST;
    constraints.insets = new Insets(2, 10, 2, 10);
    this.serverNameField = new JTextField("", 15);
    addToPanel(userPanel, this.serverNameField, constraints, 3, 4, 2, 1);

    constraints.anchor = GridBagConstraints.WEST;
    this.saveServerNameCheckBox = new JCheckBox(bundle.getString("dialog.saveservername"));
    constraints.insets = new Insets(0, 5, 5, 0);
    addToPanel(userPanel, this.saveServerNameCheckBox, constraints, 3, 5, 2, 1);

    constraints.anchor = GridBagConstraints.WEST;
    constraints.insets = new Insets(0, 0, 0, 0);
    // User panel fills content rows 0-2 across five columns. The remote panel starts at row 5 and
    // the buttons at row 9, with the empty rows between adding no height.
    addToContent(userPanel, constraints, 0, 0, 5, 3);

    JPanel remotePanel = new JPanel(new GridBagLayout());
    remotePanel.setBorder(BorderFactory.createTitledBorder(" " + bundle.getString("dialog.title.remote_location") + " "));

    constraints.anchor = GridBagConstraints.WEST;
    constraints.insets = new Insets(0, 10, 0, 10);
    JLabel queueManagerLabel = new JLabel(bundle.getString("dialog.qmgr") + ":");
    queueManagerLabel.setForeground(Color.black);
    addToPanel(remotePanel, queueManagerLabel, constraints, 0, 0, 3, 1);

    constraints.anchor = GridBagConstraints.WEST;
    constraints.insets = new Insets(4, 10, 4, 10);
    this.queueManagerField = new JTextField("", 15);
    // Queue manager and host are display only; SEC_MSG fills them from the channel definition just
    // before showing the dialog.
    this.queueManagerField.setEditable(false);
    addToPanel(remotePanel, this.queueManagerField, constraints, 3, 0, 2, 1);

    constraints.anchor = GridBagConstraints.WEST;
    constraints.insets = new Insets(0, 10, 0, 10);
    JLabel hostLabel = new JLabel(bundle.getString("dialog.host") + ":");
    hostLabel.setForeground(Color.black);
    addToPanel(remotePanel, hostLabel, constraints, 0, 1, 3, 1);

    constraints.anchor = GridBagConstraints.WEST;
    constraints.insets = new Insets(4, 10, 4, 10);
    this.hostField = new JTextField("", 15);
    this.hostField.setEditable(false);
    addToPanel(remotePanel, this.hostField, constraints, 3, 1, 2, 1);

    constraints.anchor = GridBagConstraints.WEST;
    constraints.insets = new Insets(10, 0, 0, 0);
    // The top inset of 10 separates the remote panel from the user panel above it.
    addToContent(remotePanel, constraints, 0, 5, 5, 2);

    JPanel buttonPanel = new JPanel(new GridBagLayout());

    constraints.anchor = GridBagConstraints.CENTER;
    constraints.insets = new Insets(0, 0, 0, 0);
    this.okButton = new JButton(bundle.getString("button.ok"));
    this.okButton.setToolTipText(bundle.getString("button.ok"));
    this.okButton.setPreferredSize(buttonSize);
    this.okButton.setBorder(BorderFactory.createRaisedBevelBorder());
    this.okButton.addActionListener(this);
    addToPanel(buttonPanel, this.okButton, constraints, 0, 0, 1, 1);
    
    constraints.insets = new Insets(0, 5, 0, 0);
    this.cancelButton = new JButton(bundle.getString("button.cancel"));
    this.cancelButton.setToolTipText(bundle.getString("button.cancel"));
    this.cancelButton.setPreferredSize(buttonSize);
    this.cancelButton.setBorder(BorderFactory.createRaisedBevelBorder());
    this.cancelButton.addActionListener(this);
    addToPanel(buttonPanel, this.cancelButton, constraints, 1, 0, 1, 1);

    constraints.anchor = GridBagConstraints.EAST;
    constraints.weightx = 0.0D;
    constraints.weighty = 0.0D;
    constraints.insets = new Insets(15, 0, 0, 10);
    constraints.fill = GridBagConstraints.NONE;
    // The button panel is anchored EAST with no fill, so OK and Cancel stay right-aligned at their
    // preferred size.
    addToContent(buttonPanel, constraints, 2, 9, 5, 1);

    KeyAdapter keyListener = new KeyAdapter()
    {
      // Esc is matched as a typed character, so it works wherever a registered component has
      // focus. Enter submits only from the password field, the server field or the OK button, not
      // from the user ID field.
      @Override
	public void keyTyped(KeyEvent keyevent) {
        // Esc cancels the dialog from any field. Enter cancels only while the Cancel button has
        // focus.
        if ((keyevent.getKeyChar() == KeyEvent.VK_ESCAPE) || ((keyevent.getSource() == MQAUSXJ.this.cancelButton) && (keyevent.getKeyChar() == '\n')))
        {
          MQAUSXJ.this.authenticated = false;
          MQAUSXJ.this.cancelled = true;
          MQAUSXJ.this.secondRequestSent = false;
          MQAUSXJ.this.dialogCleanUp();
        }
        if (((keyevent.getSource() == MQAUSXJ.this.passwordField) || (keyevent.getSource() == MQAUSXJ.this.serverNameField) || (keyevent.getSource() == MQAUSXJ.this.okButton))
          && (keyevent.getKeyChar() == '\n')) {
          MQAUSXJ.this.handleOkButton();
        }
      }
    };
    // The same listener goes on the dialog and on every field and button, because a key event
    // reaches only the focused component.
    addKeyListener(keyListener);
    this.okButton.addKeyListener(keyListener);
    this.cancelButton.addKeyListener(keyListener);
    this.queueManagerField.addKeyListener(keyListener);
    this.hostField.addKeyListener(keyListener);
    this.userIdField.addKeyListener(keyListener);
    this.passwordField.addKeyListener(keyListener);
    this.serverNameField.addKeyListener(keyListener);

    addWindowListener(new WindowAdapter()
    {
      @Override
	public void windowClosing(WindowEvent windowevent) {
        // Closing the window counts as Cancel: the flags are set so SEC_MSG refuses the request
        // once show() returns.
        MQAUSXJ.this.authenticated = false;
        MQAUSXJ.this.cancelled = true;
        MQAUSXJ.this.secondRequestSent = false;
        MQAUSXJ.this.dialogCleanUp();
      }
    });
    // The owner window is disabled while the dialog is up and re-enabled in dialogCleanUp. Every
    // way of closing the dialog must pass through that method, or the owner stays disabled.
    this.getOwner().setEnabled(false);
  }

  /**
   * Mouse clicks and the space bar on a focused button arrive here; Enter on the buttons is
   * handled by the key listener instead.
   */
  public void actionPerformed(ActionEvent actionevent) {
    Object obj = actionevent.getSource();
    if (obj == this.okButton) {
      // OK clears cancelled before validating, so a retry after an earlier cancel within the same
      // dialog can still succeed.
      this.cancelled = false;
      handleOkButton();
    } else if (obj == this.cancelButton) {
      this.authenticated = false;
      this.cancelled = true;
      this.secondRequestSent = false;
      dialogCleanUp();
    }
  }

  /**
   * On failed validation nothing changes and the dialog stays open, so a blank user ID or password
   * keeps the user in the dialog. The return value is not used by its callers.
   */
  private boolean handleOkButton() {
    boolean brc = false;
    String stuff = "handleOkButton() - user pressed OK\n";
    TraceLogger.log(this.traceLevel, this.logFileName, true, stuff.getBytes());
    // Preferences are saved only after validation succeeds, so a cancelled or invalid entry never
    // overwrites the stored user ID or server name.
    if (validateInput())
    {
      savePreferences();
      brc = true;
      this.authenticated = true;
      dialogCleanUp();
    }

    return brc;
  }

  /**
   * Every path that ends the dialog comes through here: OK, Cancel, Esc and window close. Ending
   * the dialog is what releases the blocked show() in securityExit.
   */
  private void dialogCleanUp() {
    String stuff = "dialogCleanUp() - called\n";
    TraceLogger.log(this.traceLevel, this.logFileName, true, stuff.getBytes());
    // The owner is re-enabled before hiding, which undoes the setEnabled(false) from dialogInit.
    this.getOwner().setEnabled(true);
    this.hide();
    this.dispose();
  }

  /**
   * Returns true only when both the trimmed user ID and the trimmed password are non-empty. For
   * example, user "bob" with password "  " trims to an empty password and fails.
   */
  private boolean validateInput() {
    boolean brc = false;
    String userId = this.userIdField.getText().trim();
    if (("".equals(userId)) || (userId == null))
    {
      return brc;
    }
    String password = new String(this.passwordField.getPassword()).trim();
    if (("".equals(password)) || (password == null))
    {
      return brc;
    }

    brc = true;
    return brc;
  }

  /**
   * Takes the store built in the constructor, so preferences are read once per instance rather
   * than once per field.
   */
  private void loadPreferences(PreferencesStore prefs) {
    this.userIdField.setText(prefs.getGuiUserId());
    this.serverNameField.setText(prefs.getGuiServer());
    this.saveServerNameCheckBox.setSelected(prefs.isSaveServerName());
    String stuff = "loadPref() - userID=" + this.userIdField.getText() + " - serverName=" + this.serverNameField.getText() + " saveServerName=" + this.saveServerNameCheckBox.isSelected() + " \n";
    TraceLogger.log(this.traceLevel, this.logFileName, true, stuff.getBytes());
  }

  /**
   * A fresh store is created and written only from handleOkButton. The server name is written
   * whether or not the checkbox is ticked; the checkbox state is saved with it.
   */
  private void savePreferences()
  {
    PreferencesStore prefs = new PreferencesStore();

    prefs.setGuiUserId(this.userIdField.getText());
    prefs.setGuiServer(this.serverNameField.getText());
    prefs.setSaveServerName(this.saveServerNameCheckBox.isSelected());
    prefs.savePreferences();
  }

  /**
   * The channel calls this once per exit reason, and the caller reads pCXP.exitResponse together
   * with the returned bytes. Every branch sets exitResponse; only an accepted first SEC_MSG
   * returns a non-empty buffer.
   */
  public byte[] securityExit(MQChannelExit pCXP, MQChannelDefinition pChDef, byte[] agentBuffer)
  {
    // An empty array is returned for INIT, TERM, INIT_SEC, SEC_PARMS, a second request and every
    // rejected message.
    byte[] responseBuffer = new byte[0];
    String stuff = "securityExit() -----> in\n";
    TraceLogger.log(this.traceLevel, this.logFileName, true, stuff.getBytes());

    switch (pCXP.exitReason)
    {
    case MQConstants.MQXR_INIT:
      stuff = "securityExit() - CMQXC.MQXR_INIT\n";
      TraceLogger.log(this.traceLevel, this.logFileName, true, stuff.getBytes());
      stuff = "securityExit() - channelName=" + pChDef.channelName + "\n";
      TraceLogger.log(this.traceLevel, this.logFileName, true, stuff.getBytes());
      stuff = "securityExit() - connectionName=" + pChDef.connectionName + "\n";
      TraceLogger.log(this.traceLevel, this.logFileName, true, stuff.getBytes());
      stuff = "securityExit() - queueManagerName=" + pChDef.queueManagerName + "\n";
      TraceLogger.log(this.traceLevel, this.logFileName, true, stuff.getBytes());

      // Only whether a password is already present is traced, never the value itself.
      String password = new String(this.passwordField.getPassword());
      if (("".equals(password)) || (password == null)) {
        stuff = "securityExit() - MQXR_INIT - no password set\n";
        TraceLogger.log(this.traceLevel, this.logFileName, true, stuff.getBytes());
      } else {
        stuff = "securityExit() - MQXR_INIT - YES password set\n";
        TraceLogger.log(this.traceLevel, this.logFileName, true, stuff.getBytes());
      }

      if (agentBuffer != null) {
        stuff = "securityExit() - MQXR_INIT - abyte0.length=" + agentBuffer.length + "\n";
        TraceLogger.log(this.traceLevel, this.logFileName, true, stuff.getBytes());
      }

      // Resets the per-channel state so an earlier dialog result cannot carry into a new
      // connection; credentials given to the constructor stay authenticated.
      this.authenticated = this.credentialsGiven;
      this.cancelled = false;
      this.secondRequestSent = false;
      pCXP.exitResponse = 0;
      break;
    case MQConstants.MQXR_TERM:
      stuff = "securityExit() - CMQXC.MQXR_TERM - done.\n";
      TraceLogger.log(this.traceLevel, this.logFileName, true, stuff.getBytes());
      // A channel that ends before any type 'C' request leaves the instance unauthenticated and
      // cancelled. A later SEC_MSG on the same instance then refuses without showing the dialog,
      // unless an INIT resets the flags first.
      if (!this.secondRequestSent)
      {
        this.authenticated = false;
        this.cancelled = true;
      }
      pCXP.exitResponse = 0;
      break;
    case MQConstants.MQXR_SEC_MSG:
      stuff = "securityExit() - CMQXC.MQXR_SEC_MSG\n";
      TraceLogger.log(this.traceLevel, this.logFileName, true, stuff.getBytes());
      stuff = "securityExit() - queueManagerName=" + pChDef.queueManagerName + "\n";
      TraceLogger.log(this.traceLevel, this.logFileName, true, stuff.getBytes());
      if (agentBuffer != null) {
        stuff = "securityExit() - received - abyte0.length=" + agentBuffer.length + "\n";
        TraceLogger.log(this.traceLevel, this.logFileName, true, stuff.getBytes());
        TraceLogger.logHexDump(this.traceLevel, this.logFileName, true, "securityExit() - received - abyte0=>", agentBuffer);
      } else {
        stuff = "securityExit() - received - ERROR: abyte0 is null.\n";
        TraceLogger.log(this.traceLevel, this.logFileName, true, stuff.getBytes());
      }

      // Anything under 16 bytes is refused before any byte index is read, since later checks read
      // bytes 0-5, 12 and 14.
      if ((agentBuffer == null) || (agentBuffer.length < 16))
      {
        stuff = "securityExit() - ERROR: unknown security message\n";
        TraceLogger.log(this.traceLevel, this.logFileName, true, stuff.getBytes());

        pCXP.exitResponse = -1;
      }
      else if ((agentBuffer[0] != 'M') || (agentBuffer[1] != 'Q') || (agentBuffer[2] != 'A') || (agentBuffer[3] != 'U') || (agentBuffer[4] != 'S') || (agentBuffer[5] != 'X'))
      {
        // The first six bytes must be the ASCII letters M, Q, A, U, S, X; anything else is
        // refused.
        stuff = "securityExit() - ERROR: unknown security message\n";
        TraceLogger.log(this.traceLevel, this.logFileName, true, stuff.getBytes());

        pCXP.exitResponse = -1;
      }
      else if (((agentBuffer[12] != 'A') || (agentBuffer.length < 244)) && ((agentBuffer[12] != 'C') || (agentBuffer.length < 32)))
      {
        // Byte 12 picks the request type with its own minimum length. For example, 'A' with 200
        // bytes is refused, 'C' with 40 bytes passes, and any other type byte is always refused.
        stuff = "securityExit() - ERROR: unknown security message\n";
        TraceLogger.log(this.traceLevel, this.logFileName, true, stuff.getBytes());

        pCXP.exitResponse = -1;
      }
      else
      {
        // The helper is built for every accepted message, but only an authenticated first request
        // calls processSecurityExit on it.
        SecurityExit exit = new SecurityExit(this.traceLevel, this.logFileName);

        if (agentBuffer[12] == 'A') {
          stuff = "securityExit() - received REQUEST_SEC_MSG_1\n";
          TraceLogger.log(this.traceLevel, this.logFileName, true, stuff.getBytes());

          // Copies bytes 32 through 219 (32 + 188 - 1). The 244-byte minimum for an 'A' request
          // keeps that range inside the buffer, and trimming the resulting string gives the
          // offered server name.
          byte[] buffer = new byte[188];
          int z = 0;
          for (int i = 32; i < 32 + buffer.length; i++) {
            buffer[z] = agentBuffer[i];
            z++;
          }

          // Channel security user data, when present, replaces the value from the constructor and
          // is what loadCredentials parses next.
          if ((pChDef.securityUserData != null) && (!"".equals(pChDef.securityUserData.trim())))
          {
            this.securityUserData = pChDef.securityUserData.trim();
          }

          boolean saveServerName = false;
          // Bit 0x1 lets the user keep or change the server name: a ticked save box keeps the
          // saved name, otherwise the offered one is shown. Without the bit, the offered name is
          // forced and the field and checkbox are locked.
          if ((agentBuffer[14] & 0x1) == 1) {
            saveServerName = true;
            if (!this.saveServerNameCheckBox.isSelected())
            {
              this.serverNameField.setText(new String(buffer).trim());
            }
          } else {
            this.serverNameField.setText(new String(buffer).trim());
            this.serverNameField.setEditable(false);
            this.saveServerNameCheckBox.setEnabled(false);
            this.saveServerNameCheckBox.setSelected(false);
          }

          // Bit 0x4 wins over 0x2; flags 0x06 give level 3, 0x02 gives level 2, and neither bit
          // gives 1. The level is only passed on to processSecurityExit.
          int authenticationLevel = 1;
          if ((agentBuffer[14] & 0x4) == 4) {
            authenticationLevel = 3;
          } else if ((agentBuffer[14] & 0x2) == 2) {
            authenticationLevel = 2;
          }

          // Can set or clear authenticated before the check below. A parse failure therefore still
          // leads to the dialog, with whatever fields the parse left.
          loadCredentials(this.securityUserData, saveServerName);

          stuff = "securityExit() - before show()\n";
          TraceLogger.log(this.traceLevel, this.logFileName, true, stuff.getBytes());

          // A stored single sign-on entry keyed by the trimmed connection name is tried before
          // prompting. When it is found, the dialog is never shown.
          if ((!this.authenticated) && (!this.cancelled) && (!this.secondRequestSent))
          {
            stuff = "securityExit() - pChDef.queueManagerName=" + pChDef.queueManagerName + " : pChDef.connectionName=" + pChDef.connectionName + "\n";
            TraceLogger.log(this.traceLevel, this.logFileName, true, stuff.getBytes());

            SsoState state = new SsoState(this.traceLevel, this.logFileName);
            if (state.getSsoCredentials(pChDef.connectionName.trim()))
            {
              this.userIdField.setText(state.getUserId());
              this.passwordField.setText(state.getPassword());
              this.authenticated = true;
              this.cancelled = false;
            }
            else
            {
              // The remote panel and title show where the request comes from only when the dialog
              // is about to appear.
              this.queueManagerField.setText(pChDef.queueManagerName.trim());
              this.hostField.setText(pChDef.connectionName.trim());
              this.setTitle("MQAUSX: " + pChDef.connectionName.trim());

              // When a user ID is already filled in, focus goes to the password field. invokeLater
              // defers the request until the modal dialog is on screen.
              if (!"".equals(this.userIdField.getText())) {
                SwingUtilities.invokeLater(new Runnable()
                {
                  @Override
				public void run() {
                    MQAUSXJ.this.passwordField.requestFocus();
                  }
                });
              }

              // show() blocks on the modal dialog until OK, Cancel, Esc or the window close calls
              // dialogCleanUp, which sets the flags read next.
              show();

              stuff = "securityExit() - after show()\n";
              TraceLogger.log(this.traceLevel, this.logFileName, true, stuff.getBytes());
            }
          }
          else if (!validateInput())
          {
            // The else branch runs when the flags already decided the outcome. Credentials that
            // were marked authenticated but have an empty user ID or password are downgraded here,
            // so they are refused below.
            this.authenticated = false;
            stuff = "securityExit() - validation failed.\n";
            TraceLogger.log(this.traceLevel, this.logFileName, true, stuff.getBytes());
          }

          // Refuses when credentials are missing, invalid or cancelled, including the case where
          // single sign-on and the dialog were both skipped because of an earlier cancel.
          if ((!this.authenticated) || (this.cancelled))
          {
            stuff = "securityExit() - after show() - user pressed CANCEL\n";
            TraceLogger.log(this.traceLevel, this.logFileName, true, stuff.getBytes());

            pCXP.exitResponse = -1;
          }
          else
          {
            stuff = "securityExit() - after show() - user pressed OK or Good state\n";
            TraceLogger.log(this.traceLevel, this.logFileName, true, stuff.getBytes());

            // The response buffer is taken from the SecurityExit helper only after
            // processSecurityExit has run. On the other paths responseBuffer stays an empty
            // array.
            pCXP.exitResponse = exit.processSecurityExit(agentBuffer, this.userIdField.getText(), new String(this.passwordField.getPassword()), this.serverNameField.getText(), authenticationLevel);

            // Read only after processSecurityExit, whose return value has already been written
            // into exitResponse.
            responseBuffer = exit.getResponseBuffer();
            stuff = "securityExit() - responseBuffer.length=" + responseBuffer.length + "\n";
            TraceLogger.log(this.traceLevel, this.logFileName, true, stuff.getBytes());
          }
        }
        else
        {
          // A type 'C' message ends the exchange. secondRequestSent is what stops TERM from
          // marking the instance cancelled.
          stuff = "securityExit() - request msg 2\n";
          TraceLogger.log(this.traceLevel, this.logFileName, true, stuff.getBytes());

          // The second request (type 'C') is always accepted. The credentials are saved for single
          // sign-on only if the first request authenticated.
          pCXP.exitResponse = 0;

          if (this.authenticated)
          {
            this.secondRequestSent = true;

            SsoState state = new SsoState(this.traceLevel, this.logFileName);
            // The stored entry is keyed by the trimmed connection name, which is the key the
            // first-request branch looks up on the next connection.
            state.storeSsoCredentials(pChDef.connectionName.trim(), this.userIdField.getText().trim(), new String(this.passwordField.getPassword()));
          }
        }
      }

      break;
    case MQConstants.MQXR_INIT_SEC:
      stuff = "securityExit() - CMQXC.MQXR_INIT_SEC\n";
      TraceLogger.log(this.traceLevel, this.logFileName, true, stuff.getBytes());
      stuff = "securityExit() - connectionName=" + pChDef.connectionName + "\n";
      TraceLogger.log(this.traceLevel, this.logFileName, true, stuff.getBytes());
      stuff = "securityExit() - queueManagerName=" + pChDef.queueManagerName + "\n";
      TraceLogger.log(this.traceLevel, this.logFileName, true, stuff.getBytes());
      if (agentBuffer != null) {
        stuff = "securityExit() - MQXR_INIT_SEC - abyte0.length=" + agentBuffer.length + "\n";
        TraceLogger.log(this.traceLevel, this.logFileName, true, stuff.getBytes());
      }

      // Values from the channel definition fill the fields but do not set authenticated. They only
      // take effect if SEC_MSG later accepts the fields without showing the dialog, or shows them
      // pre-filled.
      if ((pChDef.remoteUserId != null) && (!"".equals(pChDef.remoteUserId.trim())))
      {
        this.userIdField.setText(pChDef.remoteUserId.trim());
      }
      if ((pChDef.remotePassword != null) && (!"".equals(pChDef.remotePassword.trim())))
      {
        this.passwordField.setText(pChDef.remotePassword.trim());
      }

      stuff = "securityExit() - MQEnvironment.userID: " + MQEnvironment.userID + "\n";
      TraceLogger.log(this.traceLevel, this.logFileName, true, stuff.getBytes());

      if (MQEnvironment.password != null) {
        stuff = "securityExit() - MQEnvironment.password.length(): " + MQEnvironment.password.length() + "\n";
        TraceLogger.log(this.traceLevel, this.logFileName, true, stuff.getBytes());
      } else {
        stuff = "securityExit() - MQEnvironment.password = null \n";
        TraceLogger.log(this.traceLevel, this.logFileName, true, stuff.getBytes());
      }
      try {
        // The connection security parameters are read after the channel definition, so a non-blank
        // user ID or password there overwrites it. Any exception is traced and the connection
        // continues to the filters.
        MQConnectionSecurityParameters mqcsp = pCXP.getMQCSP();
        if (mqcsp != null) {
          stuff = "securityExit() - MQConnectionSecurityParameters is not NULL. getCSPUserId()=" + mqcsp.getCSPUserId() + "\n";
          TraceLogger.log(this.traceLevel, this.logFileName, true, stuff.getBytes());
          if (mqcsp.getCSPUserId() != null && !"".equals(mqcsp.getCSPUserId().trim()))
          {
            this.userIdField.setText(mqcsp.getCSPUserId().trim());
          }
          if (mqcsp.getCSPPassword() != null && !"".equals(mqcsp.getCSPPassword().trim()))
          {
            this.passwordField.setText(mqcsp.getCSPPassword().trim());
          }
        }
      } catch (Exception ex) {
        stuff = "securityExit() - Exception: " + ex.getLocalizedMessage() + "\n";
        TraceLogger.log(this.traceLevel, this.logFileName, true, stuff.getBytes());
      }
      // The connection-name filter is checked before the queue-manager filter, and the first match
      // refuses the connection.
      if (RejectFilter.rejectConName(pChDef.connectionName, this.traceLevel, this.logFileName)) {
        stuff = "securityExit() - Stopped by RejectConName\n";
        TraceLogger.log(this.traceLevel, this.logFileName, true, stuff.getBytes());

        pCXP.exitResponse = -1;
      } else if (RejectFilter.rejectQMgrName(pChDef.queueManagerName, this.traceLevel, this.logFileName)) {
        stuff = "securityExit() - Stopped by RejectQMgrName\n";
        TraceLogger.log(this.traceLevel, this.logFileName, true, stuff.getBytes());

        pCXP.exitResponse = -1;
      } else {
        pCXP.exitResponse = 0;
      }
      break;
    // No action is taken for this reason beyond tracing and accepting it.
    case MQConstants.MQXR_SEC_PARMS:
      stuff = "securityExit() - CMQXC.MQXR_SEC_PARMS\n";
      TraceLogger.log(this.traceLevel, this.logFileName, true, stuff.getBytes());
      pCXP.exitResponse = 0;
      break;
    // Any reason not handled above is refused with -1.
    default:
      stuff = "securityExit() - CMQXC.?OTHER?\n";
      TraceLogger.log(this.traceLevel, this.logFileName, true, stuff.getBytes());

      stuff = "OTHER: CMQXC.MQXR_?? " + pCXP.exitReason + "\n";
      TraceLogger.log(this.traceLevel, this.logFileName, true, stuff.getBytes());

      stuff = "ERROR!! - Invoked with unexpected reason!!\n";
      TraceLogger.log(this.traceLevel, this.logFileName, true, stuff.getBytes());

      pCXP.exitResponse = -1;
    }

    stuff = "securityExit() <----- leaving pCXP.exitResponse = " + pCXP.exitResponse + "\n";
    TraceLogger.log(this.traceLevel, this.logFileName, true, stuff.getBytes());

    // The final trace above records the exitResponse for every path before the buffer is returned.
    return responseBuffer;
  }

  /**
   * Parses credentials only when the data is non-empty and non-null, or when one of the
   * MQAUSX_UID, MQAUSX_FILE or MQAUSX_ENCFILE system properties is set. Otherwise authenticated
   * keeps the value INIT restored.
   */
  private void loadCredentials(String data, boolean serverNamePresent) {
    // && binds tighter than ||, so the data test is (non-empty and non-null), and any of the three
    // properties alone is enough to enter.
    if ((System.getProperty("MQAUSX_UID") != null) || (System.getProperty("MQAUSX_FILE") != null) || (System.getProperty("MQAUSX_ENCFILE") != null) || (!"".equals(data)) && (data != null))
    {
      SecurityUserData userData = new SecurityUserData(this.traceLevel, this.logFileName);

      // On success the parsed user ID and password replace the fields. The parsed server name is
      // used only if the request allows a user-chosen server and the name is non-empty.
      if (userData.parseSecurityUserData(data))
      {
        this.userIdField.setText(userData.getUserId());
        this.passwordField.setText(userData.getPassword());
        if ((serverNamePresent) && (!"".equals(userData.getServerName()))) {
          this.serverNameField.setText(userData.getServerName());
        }
        this.authenticated = true;
      } else {
        // Clearing secondRequestSent here lets the dialog open after a failed parse, since the
        // show condition needs this flag false.
        this.authenticated = false;
        this.secondRequestSent = false;
      }
    }
  }

  /**
   * Returns the field text, which after an exchange holds whichever source filled it last:
   * preferences, constructor, channel data, parsed user data, single sign-on or the user's entry.
   */
  public String getUserId()
  {
    return this.userIdField.getText();
  }
}
