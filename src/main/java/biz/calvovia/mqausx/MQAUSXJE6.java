/*
 * Runs a modal Swing login dialog that also acts as the IBM MQ client security exit, so one object
 * both collects credentials and answers the channel's security calls. The MQ client calls
 * securityExit with a reason code. INIT resets the decision flags. INIT_SEC gathers credentials
 * from the channel definition and the connection security parameters, then applies the reject
 * filters. SEC_MSG checks a message that starts with "MQAUSX". For an 'A' message it takes
 * credentials from exit data, stored single sign-on state or the dialog, and hands them to
 * SecurityExit to build the reply bytes; a 'C' message stores them for single sign-on. The
 * okPressed, cancelPressed and msg2Sent flags are shared by the button, key and window handlers
 * and the exit, and the modal show() holds the exit until the dialog closes.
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

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class MQAUSXJE6
       extends JDialog
    implements ActionListener, MQSecurityExit
{
    /**
     * Passed to TraceLogger.getLogFileName when no log file is configured, so the default log name
     * is built from this program name.
     */
    public static final String PROGRAM_NAME = "MQAUSXJE6";
    /**
     * Passed as the first argument of every TraceLogger call. This initializer runs after
     * dialogInit, so it overwrites the value loaded there until the constructor reads the
     * preferences again.
     */
    private String             logMode      = "N";
    private String             logFile      = "MQAUSXJ.log";

    /**
     * Display-only: made non-editable in dialogInit and filled from the channel definition just
     * before the dialog is shown.
     */
    private JTextField         queueManagerField;
    private JTextField         hostField;
    /**
     * The user ID and password fields are the single source of the credentials handed to
     * SecurityExit and SsoState. Constructor arguments, channel data, connection parameters, exit
     * data and stored single sign-on values are all written into them first.
     */
    private JTextField         userIdField;
    private JPasswordField     passwordField;
    /**
     * Filled from the server name carried in an 'A' message or from exit data, and sent to
     * SecurityExit as the server name.
     */
    private JTextField         serverField;
    private JCheckBox          saveServerCheckBox;
    private JButton            okButton;
    private JButton            cancelButton;
    
    /**
     * True once credentials are accepted, whether by the OK button, the two-argument constructor,
     * exit data or single sign-on. It decides whether an 'A' message gets a reply.
     */
    private boolean            okPressed      = false;
    /**
     * Set by Cancel, Escape or closing the window, and also at TERM when the second message never
     * went through. It blocks the reply even if okPressed is true.
     */
    private boolean            cancelPressed  = false;
    /**
     * Set only when a 'C' message arrives after credentials were accepted, so TERM can tell a
     * finished exchange from an abandoned one.
     */
    private boolean            msg2Sent       = false;
    /**
     * Lets constructor credentials survive the flag reset done at each MQXR_INIT.
     */
    private boolean            credentialsGiven = false;
    
    /**
     * Holds trimmed, non-blank exit data from the one-argument constructor, replaced by the
     * channel's securityUserData when that is non-blank. It stays null when neither is given and
     * is handed to loadCredentials.
     */
    private String             securityExitData;

    /**
     * dialogInit() has already run inside super(), so the fields exist when loadPref() fills
     * them.
     */
    public MQAUSXJE6()
    {
        super();

        PreferencesStore ps = new PreferencesStore();
        logMode = ps.getLogMode();
        logFile = ps.getLogFile();
        // An empty configured log file falls back to a name that TraceLogger derives from the
        // program name and the MQAUSXCLNT_HOME setting.
        if ("".equals(logFile))
        {
            logFile = TraceLogger.getLogFileName(PROGRAM_NAME, "MQAUSXCLNT_HOME");
        }
        TraceLogger.log(logMode, logFile, true, ("MQAUSXJE6() - constructor instantiated - after super().\n").getBytes());
            
        setTitle("Authenticate User Security Exit");
        this.setModal(true);
        setResizable(false);
        // Places the dialog relative to its owner, which is the window that dialogInit disabled.
        this.setLocationRelativeTo(this.getOwner());
        
        // Pre-fills the user ID, server name and checkbox from stored preferences. No password is
        // ever loaded here.
        loadPref();
        
        msg2Sent = false;

        // The calls below only write diagnostics. Both catch blocks swallow failures, such as an
        // unresolvable local host name, so construction always finishes.
        try
        {
            TraceLogger.log(logMode, logFile, true, ("MQAUSXJE6() - JVM=" + System.getProperty("java.vendor") + " " +
                                                                           System.getProperty("java.version") +
                                                                           "\n").getBytes());
            TraceLogger.log(logMode, logFile, true, ("MQAUSXJE6() - user.name=" + System.getProperty("user.name") + " : os.name=" + System.getProperty("os.name") +
                                                                           "\n").getBytes());
            TraceLogger.log(logMode, logFile, true, ("MQAUSXJE6() - Current directory=" + System.getProperty("user.dir") + "\n").getBytes());
            TraceLogger.log(logMode, logFile, true, ("MQAUSXJE6() - hostname=" + InetAddress.getLocalHost().getHostName() +
                                                                           " : hostAddress=" + InetAddress.getLocalHost().getHostAddress() +
                                                                           "\n").getBytes());
        }
        catch (UnknownHostException uhe)
        {
            // eat..
        }
        catch (Exception e)
        {
            // eat..
        }
    }
    
    public MQAUSXJE6(String data)
    {
        this();
        
        // A null or blank argument leaves securityExitData null. loadCredentials then runs only if
        // one of its system properties is set.
        if ((data != null) &&
            (!"".equals(data.trim())))
        {
            securityExitData = data.trim();
        }
        
        // The exit data may carry a password, so it is logged only after
        // SecurityUserData.maskPassword has processed it.
        TraceLogger.log(logMode, logFile, true, ("MQAUSXJE6(d) - constructor instantiated - securityExitData=\'" + SecurityUserData.maskPassword(securityExitData) + "\'\n").getBytes());
    }
    
    public MQAUSXJE6(String userId, String password)
    {
        this();
        
        // Null or blank arguments leave the field as it was. For the user ID that can be the value
        // loadPref restored from preferences.
        if ((userId != null) &&
            (!"".equals(userId.trim())))
        {
            userIdField.setText(userId.trim());
        }
        if ((password != null) &&
            (!"".equals(password.trim())))
        {
            passwordField.setText(password.trim());
        }
        // Checks the field contents, not the arguments. For example, a null userId with password
        // "x" still counts as given when preferences restored a user ID. Setting okPressed lets an
        // 'A' message skip the dialog.
        if (!"".equals(userIdField.getText()) &&
            !"".equals(new String(passwordField.getPassword())))
        {
            okPressed = true;
            credentialsGiven = true;
        }
        
        // Only the password length is logged, never its value.
        TraceLogger.log(logMode, logFile, true, ("MQAUSXJE6(u,p) - constructor instantiated - UserID=" + userId +
                                       " : password Length=" + ((password == null) ? "null" : password.trim().length() + "") + ".\n").getBytes());
    }
    
    /**
     * Overwrites only the grid position and span on the shared constraints object. Callers set
     * anchor and insets before each call. GridBagLayout keeps its own copy of the constraints when
     * the component is added, so reusing the object does not change earlier components.
     */
    private void addToContentPane(Component c, GridBagConstraints gbc, int x, int y, int w, int h)  
    {
        gbc.gridx      = x;
        gbc.gridy      = y;
        gbc.gridwidth  = w;
        gbc.gridheight = h;
    
        getContentPane().add(c, gbc);
    }

    /**
     * Same as addToContentPane, but adds the component to the given panel instead of the content
     * pane.
     */
    private void addToPanel(JPanel panel, Component c, GridBagConstraints gbc, int x, int y, int w, int h)  
    {
        gbc.gridx      = x;
        gbc.gridy      = y;
        gbc.gridwidth  = w;
        gbc.gridheight = h;
    
        panel.add(c, gbc);
    }

    /**
     * Called by the JDialog constructor before this class's field initializers and constructor
     * body run. It therefore resolves the log settings on its own, and the initializers then reset
     * logMode and logFile until the constructor reloads them.
     */
    protected void dialogInit()
    {
        // Must run first: the root and content panes it creates are used by every getContentPane
        // call below.
        super.dialogInit();

        PreferencesStore ps = new PreferencesStore();
        logMode = ps.getLogMode();
        logFile = ps.getLogFile();
        if ("".equals(logFile))
        {
            logFile = TraceLogger.getLogFileName(PROGRAM_NAME, "MQAUSXCLNT_HOME");
        }
        TraceLogger.log(logMode, logFile, true, "--------------------------------------------------\n".getBytes());
        TraceLogger.log(logMode, logFile, true, ("MQAUSXJE6 : 2.0.0.2 : 2014/07/02.\n").getBytes());
        TraceLogger.log(logMode, logFile, true, ("dialogInit() - instantiated.\n").getBytes());
        
        // A fixed size; the constructor also makes the dialog non-resizable, so the layout is
        // sized for exactly these dimensions.
        setSize(360, 340);

        GridBagConstraints c = new GridBagConstraints();
        getContentPane().setLayout(new GridBagLayout());
        
        Dimension buttonSize = new Dimension();
        Dimension labelSize  = new Dimension();
        
        // An English user locale gets 70x25 buttons; other languages get 80x25 to fit longer
        // captions.
        if ("en".equals(System.getProperty("user.language")))
        {
            buttonSize.setSize(70, 25);
            labelSize.setSize(85, 25);
        }
        else
        {
            buttonSize.setSize(80, 25);
            labelSize.setSize(110, 25);
        }
       
        c.anchor = GridBagConstraints.WEST;
        c.weightx = 0;
        c.weighty = 0;
        c.fill = GridBagConstraints.NONE;
        c.insets = new Insets(0, 0, 0, 0);  //top padding
        
        //-----------------------------------------

        JPanel userPanel = new JPanel(new GridBagLayout());
        // Inside this panel each label sits in column 0 with width 3 and each field in column 3
        // with width 2. Rows 2 to 5 hold the user, password, server and checkbox rows; empty grid
        // rows take no space.
        userPanel.setBorder(BorderFactory.createTitledBorder(" User Information "));
        
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(0, 10, 0, 10);
        
        JLabel userLabel = new JLabel("User Name:");
        userLabel.setForeground(Color.black);
        addToPanel(userPanel, userLabel, c, 0, 2, 3, 1);

        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(4, 10, 4, 10);
        
        userIdField = new JTextField("", 15);
        addToPanel(userPanel, userIdField, c, 3, 2, 2, 1);
        
        //----
        
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(0, 10, 0, 10);
        
        JLabel passwordLabel = new JLabel("Password:");
        passwordLabel.setForeground(Color.black);
        addToPanel(userPanel, passwordLabel, c, 0, 3, 3, 1);

        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(2, 10, 4, 10);
        
        passwordField = new JPasswordField("", 15);
        addToPanel(userPanel, passwordField, c, 3, 3, 2, 1);
        
        //----

        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(0, 10, 0, 10);
        
        JLabel serverLabel = new JLabel("Server:");
        serverLabel.setForeground(Color.black);
        addToPanel(userPanel, serverLabel, c, 0, 4, 3, 1);

        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(2, 10, 2, 10);
        
        serverField = new JTextField("", 15);
        addToPanel(userPanel, serverField, c, 3, 4, 2, 1);
        
        //----

        c.anchor = GridBagConstraints.WEST;
        
        saveServerCheckBox = new JCheckBox("Save Server Name");
        c.insets = new Insets(0, 5, 5, 0);
        addToPanel(userPanel, saveServerCheckBox, c, 3, 5, 2, 1);
        
        //---
        
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(0, 0, 0, 0);  //top padding
        // The user panel takes rows 0 to 2 of the content pane, the remote panel starts at row 5
        // and the buttons at row 9. The unused rows in between collapse.
        addToContentPane(userPanel, c, 0, 0, 5, 3);
        
        //-----------------------------------------------
        
        JPanel remotePanel = new JPanel(new GridBagLayout());
        remotePanel.setBorder(BorderFactory.createTitledBorder(" Remote Location "));
        
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(0, 10, 0, 10);
        
        JLabel queueManagerLabel = new JLabel("Queue Manager:");
        queueManagerLabel.setForeground(Color.black);
        addToPanel(remotePanel, queueManagerLabel, c, 0, 0, 3, 1);

        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(4, 10, 4, 10);
        
        queueManagerField = new JTextField("", 15);
        // Neither remote-location field is editable; they only show the queue manager and
        // connection name of the channel being authenticated.
        queueManagerField.setEditable(false);
        addToPanel(remotePanel, queueManagerField, c, 3, 0, 2, 1);
        
        //----
        
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(0, 10, 0, 10);
        
        JLabel hostLabel = new JLabel("Host:");
        hostLabel.setForeground(Color.black);
        addToPanel(remotePanel, hostLabel, c, 0, 1, 3, 1);

        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(4, 10, 4, 10);
        
        hostField = new JTextField("", 15);
        hostField.setEditable(false);
        addToPanel(remotePanel, hostField, c, 3, 1, 2, 1);
        
        //----
        
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(10, 0, 0, 0); // top padding
        addToContentPane(remotePanel, c, 0, 5, 5, 2);

        //-----------------------------------------------

        JPanel buttonPanel = new JPanel(new GridBagLayout());
        
        //---
        
        c.anchor = GridBagConstraints.CENTER;
        c.insets = new Insets(0,0,0,0);
        okButton = new JButton("Ok");
        okButton.setToolTipText("Ok");
        okButton.setPreferredSize(buttonSize);
        okButton.setBorder(BorderFactory.createRaisedBevelBorder());
        // Both buttons route clicks to actionPerformed on this dialog.
        okButton.addActionListener(this);
        addToPanel(buttonPanel, okButton, c, 0, 0, 1, 1);
        
        //---
        c.insets = new Insets(0, 5, 0, 0);
        cancelButton = new JButton("Cancel");
        cancelButton.setToolTipText("Cancel");
        cancelButton.setPreferredSize(buttonSize);
        cancelButton.setBorder(BorderFactory.createRaisedBevelBorder());
        cancelButton.addActionListener(this);
        addToPanel(buttonPanel, cancelButton, c, 1, 0, 1, 1);

        c.anchor = GridBagConstraints.EAST;
        c.weightx = 0;
        c.weighty = 0;
        c.insets = new Insets(15, 0, 0, 10);  //top padding
        c.fill = GridBagConstraints.NONE;
        // Anchored east from column 2, so the OK and Cancel pair sits toward the right edge.
        addToContentPane(buttonPanel, c, 2, 9, 5, 1); 
        
        //--

        KeyAdapter keyHandler = new KeyAdapter()
        {
            // Escape typed in any listened component, or Enter on the Cancel button, cancels and
            // closes the dialog. VK_ENTER and VK_ESCAPE equal the newline and escape characters
            // that keyTyped reports.
            public void keyTyped(KeyEvent e)
            {
                if ((e.getKeyChar() == KeyEvent.VK_ESCAPE) ||
                    (e.getSource() == cancelButton && e.getKeyChar() == KeyEvent.VK_ENTER))
                {
                    okPressed = false;
                    cancelPressed = true;
                    msg2Sent = false;
                    cleanUpDialog();
                }
                // Enter submits only from the password field, the server field or the OK button;
                // Enter in the user ID field does nothing.
                if ((e.getSource() == passwordField) || (e.getSource() == serverField) || (e.getSource() == okButton))
                {
                    if (e.getKeyChar() == KeyEvent.VK_ENTER)
                    {
                        // When validation fails, handleOkButton leaves the dialog open, so the
                        // user can correct the fields and press Enter again.
                        MQAUSXJE6.this.handleOkButton();
                    }
                }
            }
        };
        // Key events go to the focused component, so the same handler is attached to the dialog
        // and to every button and field.
        this.addKeyListener(keyHandler);
        okButton.addKeyListener(keyHandler);
        cancelButton.addKeyListener(keyHandler);

        queueManagerField.addKeyListener(keyHandler);
        hostField.addKeyListener(keyHandler);
        userIdField.addKeyListener(keyHandler);
        passwordField.addKeyListener(keyHandler);
        serverField.addKeyListener(keyHandler);
        
        WindowAdapter adapter = new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                // Closing the window is handled exactly like Cancel, so the waiting exit rejects
                // the message.
                okPressed = false;
                cancelPressed = true;
                msg2Sent = false;
                cleanUpDialog();
            }
        };
        this.addWindowListener(adapter);
        
        // The owner stays disabled until cleanUpDialog enables it again, which makes the dialog
        // the only active window.
        getOwner().setEnabled(false);
    }

    public void actionPerformed(ActionEvent evt)
    {
        Object src = evt.getSource();

        if (src == okButton)
        {
            // Clears any earlier cancel. okPressed itself is set only when validation passes
            // inside handleOkButton.
            cancelPressed = false;
            handleOkButton();
        }
        else if (src == cancelButton)
        {
            // Cancel also clears msg2Sent, so a later TERM treats the exchange as not finished.
            okPressed = false;
            cancelPressed = true;
            msg2Sent = false;
            cleanUpDialog();
        }
    }

    /**
     * Returns true only when input was valid and the dialog was closed; otherwise nothing changes
     * and the dialog stays open.
     */
    private boolean handleOkButton()
    {
        boolean doneFlag = false;
        
        TraceLogger.log(logMode, logFile, true, ("handleOkButton() - user pressed OK\n").getBytes());
        
        if (validateInput())
        {
            // Stores the user ID, server name and checkbox state before the dialog closes. The
            // password is not passed to the store.
            savePref();
            doneFlag = true;
            okPressed = true;
            cleanUpDialog();
        }
        
        return doneFlag;
    }
    
    /**
     * hide() ends the modal show() that securityExit is blocked in, so the exit resumes and reads
     * the flags. The fields keep their text after dispose().
     */
    private void cleanUpDialog()
    {
        TraceLogger.log(logMode, logFile, true, ("dialogCleanUp() - called\n").getBytes());

        this.getOwner().setEnabled(true);
        this.hide();
        dispose();
    }

    /**
     * Both the trimmed user ID and the trimmed password must be non-empty; the server name is not
     * checked. For example, a password of "  " fails.
     */
    private boolean validateInput()
    {
        boolean doneFlag = false;
        String userId = userIdField.getText().trim();
        if (!("".equals(userId)) &&
            (userId != null))
        {
            String password = new String(passwordField.getPassword()).trim();
            if (!("".equals(password)) &&
                (password != null))
            {
                doneFlag = true;
            }
        }
        return doneFlag;
    }
    
    private void loadPref()
    {
        PreferencesStore ps = new PreferencesStore();

        userIdField.setText(ps.getGuiUserId());
        serverField.setText(ps.getGuiServer());
        saveServerCheckBox.setSelected(ps.isSaveServerName());
        
        // Only logMode is refreshed here; logFile keeps whatever the caller already resolved.
        logMode = ps.getLogMode();
        
        String s = "loadPref() - userID=" + userIdField.getText() +
                   " - serverName=" + serverField.getText() +
                   " saveServerName=" + saveServerCheckBox.isSelected() + " \n";
        TraceLogger.log(logMode, logFile, true, s.getBytes());
    }

    private void savePref()
    {
        PreferencesStore ps = new PreferencesStore();

        // The checkbox value itself is stored along with the server name, so the next dialog
        // restores both.
        ps.setGuiUserId(userIdField.getText());
        ps.setGuiServer(serverField.getText());
        ps.setSaveServerName(saveServerCheckBox.isSelected());
        ps.savePreferences();
    }

    /**
     * Returns the reply bytes for the channel. This is an empty array except after an accepted 'A'
     * message, where SecurityExit supplies the buffer. ex.exitResponse carries the decision: 0 to
     * continue, -1 for each rejection in this method.
     */
    public byte[] securityExit(MQChannelExit ex, MQChannelDefinition cd, byte[] agentBuffer)
    {
        byte [] responseBuffer = new byte[0];
        MQConnectionSecurityParameters mqcsp;
        char password[];
        
        TraceLogger.log(logMode, logFile, true, ("securityExit() -----> in\n").getBytes());

        switch(ex.exitReason)
        {
            // Any reason not handled below is logged and rejected with -1.
            default:
                TraceLogger.log(logMode, logFile, true, ("securityExit() - CMQXC.?OTHER?\n").getBytes());
                TraceLogger.log(logMode, logFile, true, ("OTHER: CMQXC.MQXR_??" + " " + ex.exitReason + "\n").getBytes());
                TraceLogger.log(logMode, logFile, true, ("ERROR!! - Invoked with unexpected reason!!\n").getBytes());
                ex.exitResponse = -1;
                break;

            case MQConstants.MQXR_INIT:
                TraceLogger.log(logMode, logFile, true, ("securityExit() - CMQXC.MQXR_INIT" + "\n").getBytes());
                TraceLogger.log(logMode, logFile, true, ("securityExit() - channelName=" + cd.channelName + "\n").getBytes());
                TraceLogger.log(logMode, logFile, true, ("securityExit() - connectionName=" + cd.connectionName + "\n").getBytes());
                TraceLogger.log(logMode, logFile, true, ("securityExit() - queueManagerName=" + cd.queueManagerName + "\n").getBytes());
                // The password is checked only to log whether one is present; its value is never
                // written.
                password = passwordField.getPassword();
                if ("".equals(new String(password)) || 
                    new String(password) == null)
                {
                    TraceLogger.log(logMode, logFile, true, ("securityExit() - MQXR_INIT - no password set\n").getBytes());
                }
                else
                {
                    TraceLogger.log(logMode, logFile, true, ("securityExit() - MQXR_INIT - YES password set\n").getBytes());
                }

                if (agentBuffer != null)
                    TraceLogger.log(logMode, logFile, true, ("securityExit() - MQXR_INIT - abyte0.length=" + agentBuffer.length + "\n").getBytes());

                // Every new channel start resets the decision flags, except for the credentials
                // given to the constructor. Otherwise an OK or cancel from an earlier connection
                // would carry over.
                okPressed = credentialsGiven;
                cancelPressed = false;
                msg2Sent = false;
                
                ex.exitResponse = 0;
                break;

            // If no 'C' message followed an accepted 'A', the flags are set to cancelled, marking
            // the exchange as not completed.
            case MQConstants.MQXR_TERM:
                TraceLogger.log(logMode, logFile, true, ("securityExit() - CMQXC.MQXR_TERM - done." + "\n").getBytes());

                if (msg2Sent == false)
                {
                    okPressed = false;
                    cancelPressed = true;
                }

                ex.exitResponse = 0;
                break;

            // Credentials are layered: non-blank remoteUserId and remotePassword from the channel
            // definition go in first. Non-blank values from the connection security parameters
            // then replace them. For example, remoteUserId "a" and a CSP user "b" leave "b" in the
            // field.
            case MQConstants.MQXR_INIT_SEC:
                TraceLogger.log(logMode, logFile, true, ("securityExit() - CMQXC.MQXR_INIT_SEC" + "\n").getBytes());
                TraceLogger.log(logMode, logFile, true, ("securityExit() - connectionName=" + cd.connectionName + "\n").getBytes());
                TraceLogger.log(logMode, logFile, true, ("securityExit() - queueManagerName=" + cd.queueManagerName + "\n").getBytes());

                if (agentBuffer != null)
                    TraceLogger.log(logMode, logFile, true, ("securityExit() - MQXR_INIT_SEC - abyte0.length=" + agentBuffer.length + "\n").getBytes());
                
                if ((cd.remoteUserId != null) &&
                    (!"".equals(cd.remoteUserId.trim())))
                {
                    userIdField.setText(cd.remoteUserId.trim());
                }
                
                if ((cd.remotePassword != null) &&
                    (!"".equals(cd.remotePassword.trim())))
                {
                    passwordField.setText(cd.remotePassword.trim());
                }
                
                // Only the length of MQEnvironment.password is logged.
                TraceLogger.log(logMode, logFile, true, ("securityExit() - MQEnvironment.userID: " + MQEnvironment.userID + "\n").getBytes());
                if (MQEnvironment.password != null)
                {
                    TraceLogger.log(logMode, logFile, true, ("securityExit() - MQEnvironment.password.length(): " + MQEnvironment.password.length() + "\n").getBytes());
                }
                else
                {
                    TraceLogger.log(logMode, logFile, true, ("securityExit() - MQEnvironment.password = null " + "\n").getBytes());
                }
                // A failure to read the connection security parameters is logged and ignored,
                // leaving the channel-definition values in place.
                try
                {
                    mqcsp = ex.getMQCSP();
                    if ( mqcsp != null )
                    {
                        TraceLogger.log(logMode, logFile, true, ("securityExit() - MQConnectionSecurityParameters is not NULL. getCSPUserId()=" + mqcsp.getCSPUserId() + "\n").getBytes());

                        if (mqcsp.getCSPUserId() != null && !"".equals(mqcsp.getCSPUserId().trim()))
                        {
                            userIdField.setText(mqcsp.getCSPUserId().trim());
                        }
                       
                        if (mqcsp.getCSPPassword() != null && !"".equals(mqcsp.getCSPPassword().trim()))
                        {
                            passwordField.setText(mqcsp.getCSPPassword().trim());
                        }
                    }
                }
                catch (Exception e)
                {
                    TraceLogger.log(logMode, logFile, true, ("securityExit() - Exception: " + e.getLocalizedMessage() + "\n").getBytes());
                }

                // The connection name is checked before the queue manager name; either match
                // rejects the channel with -1 before any dialog or message handling.
                if (RejectFilter.rejectConName(cd.connectionName, logMode, logFile))
                {
                    TraceLogger.log(logMode, logFile, true, ("securityExit() - Stopped by RejectConName" + "\n").getBytes());

                    ex.exitResponse = -1;
                    break;
                }
                else if (RejectFilter.rejectQMgrName(cd.queueManagerName, logMode, logFile))
                {
                    TraceLogger.log(logMode, logFile, true, ("securityExit() - Stopped by RejectQMgrName" + "\n").getBytes());

                    ex.exitResponse = -1;
                    break;
                }
                
                ex.exitResponse = 0;
                break;

            case MQConstants.MQXR_SEC_MSG:
                TraceLogger.log(logMode, logFile, true, ("securityExit() - CMQXC.MQXR_SEC_MSG" + "\n").getBytes());
                if (agentBuffer != null)
                {
                    TraceLogger.log(logMode, logFile, true, ("securityExit() - received - abyte0.length=" + agentBuffer.length + "\n").getBytes());
                    TraceLogger.logHexDump(logMode, logFile, true, "securityExit() - received - abyte0=>", agentBuffer);
                }
                else
                {
                    TraceLogger.log(logMode, logFile, true, ("securityExit() - received - ERROR: abyte0 is null." + "\n").getBytes());
                }
                
                // At least 16 bytes are needed because the checks below read offsets 0 to 5, 12
                // and 14.
                if ((agentBuffer == null) ||
                    (agentBuffer.length < 16))
                {
                    TraceLogger.log(logMode, logFile, true, ("securityExit() - ERROR: unknown security message" + "\n").getBytes());
                    ex.exitResponse = -1;
                    break;
                }
                // ----------------------------------------------------------------
                // eyecatcher "MQAUSX", then the message type at offset 12:
                // 'A' = request 1 (at least 244 bytes), 'C' = request 2 (at least 32 bytes)
                if (!((agentBuffer[0] == 'M') &&
                      (agentBuffer[1] == 'Q') &&
                      (agentBuffer[2] == 'A') &&
                      (agentBuffer[3] == 'U') &&
                      (agentBuffer[4] == 'S') &&
                      (agentBuffer[5] == 'X') &&
                      (((agentBuffer[12] == 'A') &&
                        (agentBuffer.length >= 244)) ||
                       ((agentBuffer[12] == 'C') &&
                        (agentBuffer.length >= 32)))))
                {
                    TraceLogger.log(logMode, logFile, true, ("securityExit() - ERROR: unknown security message" + "\n").getBytes());
                    ex.exitResponse = -1;
                    break;
                }
                
                // A new handler is made for each message, but only the 'A' branch uses it.
                SecurityExit securityHandler = new SecurityExit(logMode, logFile);
                if (agentBuffer[12] == 'A')
                {
                    TraceLogger.log(logMode, logFile, true, ("securityExit() - received REQUEST_SEC_MSG_1\n").getBytes());
                    
                    // server name follows the 32 byte header
                    byte[] buff1 = new byte[188];
                    // Copies bytes 32 to 219 of the message; the 244-byte minimum checked above
                    // keeps this in range.
                    for (int i=0; i<188; i++)
                    {
                        buff1[i] = agentBuffer[32 + i];
                    }

                    // The channel's user data may hold a password, so it is masked before logging.
                    TraceLogger.log(logMode, logFile, true, ("securityExit() - mqchanneldefinition.securityUserData=" + SecurityUserData.maskPassword(cd.securityUserData) + "***\n").getBytes());

                    // Non-blank channel user data replaces any data given to the constructor.
                    if ((cd.securityUserData != null) &&
                        (!"".equals(cd.securityUserData.trim())))
                    {
                        securityExitData = cd.securityUserData.trim();
                    }

                    boolean serverNameState = false;

                    // server name status flags at offset 14
                    if ((agentBuffer[14] & 0x01) == 0x01)
                    {
                        serverNameState = true;
                        if (saveServerCheckBox.isSelected() == false)
                        {
                            serverField.setText((new String(buff1)).trim());
                        }
                    }
                    else
                    {
                        serverField.setText((new String(buff1)).trim());
                        
                        serverField.setEditable(false);
                        saveServerCheckBox.setEnabled(false);
                        saveServerCheckBox.setSelected(false);
                    }
                 
                    // Bit 0x02 wins over 0x04, and neither bit gives 1. For example, flags 0x06
                    // give nsStatus 2 and 0x04 gives 3.
                    int nsStatus = 1;
                    if ((agentBuffer[14] & 0x02) == 0x02)
                    {
                        nsStatus = 2;
                    }
                    else if ((agentBuffer[14] & 0x04) == 0x04)
                    {
                        nsStatus = 3;
                    }
                    
                    // Exit data or the MQAUSX system properties can decide okPressed here, before
                    // any dialog. A parse failure clears okPressed even when the constructor set
                    // it.
                    loadCredentials(securityExitData, serverNameState);

                    TraceLogger.log(logMode, logFile, true, ("securityExit() - before show()\n").getBytes());
                    // The dialog path runs only while nothing has been decided. A stored single
                    // sign-on entry for the trimmed connection name is tried first and, if found,
                    // replaces the dialog.
                    if ((okPressed == false) &&
                        (cancelPressed == false) &&
                        (msg2Sent == false))
                    {
                        TraceLogger.log(logMode, logFile, true, ("securityExit() - mqchanneldefinition.queueManagerName=" + cd.queueManagerName + 
                                                       " : mqchanneldefinition.connectionName" + cd.connectionName + "\n").getBytes());
                        SsoState ss = new SsoState(logMode, logFile);
                        if (ss.getSsoCredentials(cd.connectionName.trim()) == true)
                        {
                            userIdField.setText(ss.getUserId());
                            passwordField.setText(ss.getPassword());

                            okPressed = true;
                            cancelPressed = false;
                        }
                        else
                        {
                            // Shows the target of this connection so the user can see which queue
                            // manager and host the credentials are for.
                            queueManagerField.setText(cd.queueManagerName.trim());
                            hostField.setText(cd.connectionName.trim());
                            
                            this.setTitle("MQAUSX: " + cd.connectionName.trim());
                            
                            // Puts the cursor in the password field when a user ID is already
                            // filled. invokeLater defers the request until the modal dialog's
                            // event loop is running and the field is visible.
                            if (!"".equals(userIdField.getText()))
                            {
                                SwingUtilities.invokeLater(new Runnable()
                                {
                                    public void run()
                                    {
                                        passwordField.requestFocus();
                                    }
                                });
                            }
                
                            // Modal: blocks until OK, Cancel, Escape or closing the window calls
                            // cleanUpDialog, and those handlers set the flags read below.
                            show();
                            TraceLogger.log(logMode, logFile, true, ("securityExit() - after show()\n").getBytes());
                        }
                    }
                    else 
                    {
                        // Reached when credentials were already settled or the exchange was
                        // cancelled or finished. Blank fields still clear okPressed, for example
                        // exit data that supplied a user ID but no password.
                        if (this.validateInput() == false)
                        {
                            okPressed = false;
                            TraceLogger.log(logMode, logFile, true, ("securityExit() - validation failed." + "\n").getBytes());
                        }
                    }

                    // A reply is built only when credentials were accepted and nothing cancelled
                    // them. SecurityExit sets the exit response and the response buffer from the
                    // message, the credentials, the server name and nsStatus.
                    if ((okPressed == true) &&
                        (cancelPressed == false))
                    {
                        TraceLogger.log(logMode, logFile, true, ("securityExit() - after show() - user pressed OK or Good state\n").getBytes());

                        ex.exitResponse = securityHandler.processSecurityExit(agentBuffer, userIdField.getText(), new String(passwordField.getPassword()), serverField.getText(), nsStatus);
                        responseBuffer = securityHandler.getResponseBuffer();
                        TraceLogger.log(logMode, logFile, true, ("securityExit() - responseBuffer.length=" + responseBuffer.length + "\n").getBytes());
                    }
                    else 
                    {
                        TraceLogger.log(logMode, logFile, true, ("securityExit() - after show() - user pressed CANCEL\n").getBytes());

                        // Break skips nothing needed: responseBuffer is still the empty array, so no
                        // reply bytes are returned.
                        ex.exitResponse = -1;
                        break;
                    }
                }
                else
                {
                    TraceLogger.log(logMode, logFile, true, ("securityExit() - request msg 2" + "\n").getBytes());
                    
                    // The second message is always accepted with no reply bytes. Credentials are
                    // stored for single sign-on only when they were accepted, so the next
                    // connection to the same name skips the dialog.
                    ex.exitResponse = 0;
                    if (okPressed == true)
                    {
                        // Prevents the following TERM from marking this exchange as cancelled.
                        msg2Sent = true;

                        SsoState ss = new SsoState(logMode, logFile);
                        ss.storeSsoCredentials(cd.connectionName.trim(), userIdField.getText().trim(), new String(passwordField.getPassword()));
                    }
                }
                break;

            // Accepted without change; no credentials are placed in the security parameters at
            // this reason.
            case MQConstants.MQXR_SEC_PARMS:
                TraceLogger.log(logMode, logFile, true, ("securityExit() - CMQXC.MQXR_SEC_PARMS" + "\n").getBytes());
                
                ex.exitResponse = 0;
                break;
        }
        
        TraceLogger.log(logMode, logFile, true, ("securityExit() <----- leaving pCXP.exitResponse = " + ex.exitResponse + "\n").getBytes());
        return responseBuffer;
    }
    
    /**
     * Runs when any of the three MQAUSX system properties is set or the exit data is non-empty.
     * Because && binds tighter than ||, null data alone skips the block, but null data can still
     * be passed to the parser when a property is set.
     */
    private void loadCredentials(String secExitData, boolean saveServerName)
    {
        if ((System.getProperty("MQAUSX_UID") != null) ||
            (System.getProperty("MQAUSX_FILE") != null) ||
            (System.getProperty("MQAUSX_ENCFILE") != null) ||
            (!"".equals(secExitData)) && (secExitData != null))
        {
            SecurityUserData sed = new SecurityUserData(logMode, logFile);
            if (sed.parseSecurityUserData(secExitData) == true)
            {
                userIdField.setText(sed.getUserId());
                passwordField.setText(sed.getPassword());
                // The parsed server name is applied only when the message allows an editable
                // server name and the parsed value is non-empty; otherwise the message's name
                // stays.
                if ((saveServerName == true) &&
                    (!"".equals(sed.getServerName())))
                {
                    serverField.setText(sed.getServerName());
                }
                
                okPressed = true;
            }
            else
            {
                // A parse failure also clears msg2Sent, so the dialog path in securityExit stays
                // open unless the user has already cancelled.
                okPressed = false;
                msg2Sent = false;
            }
        }
    }
    
    /**
     * Returns whatever the field holds now, which may come from typing, exit data, channel data or
     * single sign-on.
     */
    public String getUserId()
    {
        return userIdField.getText();
    }

}
