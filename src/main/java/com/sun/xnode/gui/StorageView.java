/*
 * Provides a Swing window for editing XML text, checking that it is well-formed, and storing,
 * fetching, changing, deleting and querying nodes held in collections of an XNodeStore. The
 * constructor must build the window first, then the XmlProcessor, and then, when settings bit 2 is
 * set, connect the store and fill the collection list. Menu items carry names that actionPerformed
 * passes to handleMenuEvent, which reads the collection ID, node ID and owner from the toolbar
 * fields and calls the transaction methods. Each transaction reports a one-line result through
 * setStatus and a timestamped log entry through writeMessage. File reading, file writing and XPath
 * queries run on background threads that share the progress bar, the document view and the node
 * list model.
 */
package com.sun.xnode.gui;

import com.sun.org.apache.xerces.internal.util.XMLChar;
import com.sun.xnode.XNode;
import com.sun.xnode.XNodeException;
import com.sun.xnode.XNodeImpl;
import com.sun.xnode.XNodeStore;
import com.sun.xnode.XNodeStoreImpl;
import com.sun.xnode.util.Constants;
import com.sun.xnode.util.ErrorHandler;
import com.sun.xnode.util.Localizer;
import com.sun.xnode.util.XNodeWriter;
import com.sun.xnode.util.XmlProcessor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.ComboBoxEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.PlainDocument;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xmldb.api.base.Collection;

/**
 * A simple editor for XML documents.
 */

public class StorageView extends JFrame implements Constants,
  ActionListener, ListSelectionListener, ListDataListener { 

  /**
   * Pattern for the log timestamps; getTimeStamp reads it only when it first builds its formatter,
   * so changing it later has no effect on the stamps.
   */
  public static String timeStampFormat = Localizer.localize("R015");
  /**
   * Used with defaultWFHeight to center the frame. For a 1280-pixel-wide screen, x = 640 -
   * (780+10)/2 = 245.
   */
  public int defaultWFWidth = 780;     // default frame width
  public int defaultWFHeight= 580;     // default frame height

  /**
   * initializeGUI puts the first four of these expressions into the query combo box in this order;
   * defaultQueryString5 is not added there.
   */
  public String defaultQueryString1 = "//xnode:Envelope";
  public String defaultQueryString2 = "//xnode:Envelope[@xnode:id=\"examplecorp1\"]";
  public String defaultQueryString3 = "//uddi:businessEntity[@uddi:businessKey=\"examplecorp\"]";
  /**
   * Built from the same localized templates that businessNameSearch (R005) and
   * businessCategorySearch (R006) fill with user input, here with fixed example values.
   */
  public String defaultQueryString4 = Localizer.localize("R005", "Example Corporation");
  public String defaultQueryString5 = Localizer.localize("R006", "name2");

  /**
   * xp is created by initializeXmlProcessor and passed to the store. xns stays null until
   * initializeXDB constructs it, and most transactions test for that null before using it.
   */
  protected XmlProcessor xp          = null;  
  protected XNodeStore xns           = null; 
  /**
   * Holds the DOM from the most recent parse in isWellFormed.
   */
  private Document xdoc              = null;    

  /**
   * Set by getCollection and setDefaultCollection. Both reset it to null before the lookup, so a
   * failed lookup leaves it null.
   */
  private Collection defaultCollection = null;

  /**
   * Starting folder for the file choosers. fileOpen replaces it with the folder the user last
   * browsed.
   */
  protected File defaultDirectory    = null;

  private Container container;

  /**
   * cidField, nidField and ownerField_menu are the editable toolbar inputs from which
   * handleMenuEvent takes its IDs. ownerField, by contrast, is a read-only display of the owner of
   * the fetched node.
   */
  private JTextField cidField;
  private JTextField nidField;
  private JTextField ownerField_menu;
  private JTextField ownerField;
  private JTextArea documentView; 
  /**
   * Vertical scroll bar of the document view. It is reset to the top after a node is fetched or a
   * file is opened.
   */
  private JScrollBar vScroll;
  private JSplitPane colNodeView;

  /**
   * setCollectionList and setNodeList replace these models wholesale. The list listeners compare
   * event sources to the fields by identity, so each field must always hold the model currently
   * shown in its JList.
   */
  private JList collectionList;
  private DefaultListModel collections;
  private JList nodeList;
  private DefaultListModel nodes;

  private JSplitPane messageSplit; 
  private JTextArea messageView; 

  private JLabel statusView;
  /**
   * Shared by the file threads, each of which sets its own maximum and puts the value back to 0
   * when done.
   */
  private JProgressBar progress = null;

  private JTextField nodeIdField;
  private JTextField createdField;
  private JTextField modifiedField;

  private JButton btn_query = null;

  /**
   * Backing list for the paths combo-box model.
   */
  private Vector pathlist;
  private DefaultComboBoxModel paths;
  private JComboBox queryField;

  private Color COLOR_firefly     = Color.decode("#ccff7a");
  private Color COLOR_midgreen    = Color.decode("#5a8400");
  private Color COLOR_darkgreen   = Color.decode("#293d00");

  public static Font editorFont; 
  public static Font headingFont; 
  public static Font smallFont; 

  /**
   * Dialog types for chooseFile; any value other than FILE_SAVE shows an open dialog.
   */
  private static final int FILE_OPEN = 0;
  private static final int FILE_SAVE = 1;

  private ErrorHandler er = null;

  /**
   * Bit flags: bit 1 turns on verbose handler messages and bit 2 turns on database access. The
   * value is also passed to the XmlProcessor and the store. Because the field is static, it holds
   * the value given to the most recently constructed frame.
   */
  private static int settings = 0;

  private boolean useXDB = false;  // flag for XDB database access
  private boolean verbose = false;

  /**
   * errorhandler - a provided error handler
   * title        - text for window title bar
   * settings     - binary oriented runtime settings
   */
  public StorageView(ErrorHandler errorhandler, String title, int settings) 
      throws Exception {
    super(title);
    er = errorhandler;
    frameInit();
    // For example, 3 enables both verbose output and the database, 2 (the default in main) enables
    // only the database, and 0 enables neither.
    this.settings = settings;
    verbose = ((settings & 1) == 1);
    useXDB = ((settings & 2) == 2);
    // The window must exist before the database step, because initializeXDB fills the collections
    // model, selects in collectionList and writes to messageView.
    initializeGUI();     // create the window components
    // The processor is created before the store because XNodeStoreImpl receives xp.
    initializeXmlProcessor();
    if (useXDB) {
      initializeXDB();
    } else {
      setStatus("no request for database");
    }
    pack();
    // Centers the frame on the screen. For a 1280x1024 screen the bounds are (245, 217, 780, 580).
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    setBounds(screenSize.width/2-(defaultWFWidth+10)/2, 
	      screenSize.height/2-(defaultWFHeight+10)/2,
	      defaultWFWidth, defaultWFHeight);
    show();
    // A proportional divider location only takes effect once the split pane has been realized on
    // screen, so it is set after show; 0.9 gives the upper panes 90% of the height.
    messageSplit.setDividerLocation( 0.9 );
  }

  /**
   * args[0] - settings (default 2: database access)
   */
  public static void main(String[] args) throws Exception {
    // A non-numeric first argument makes parseInt throw NumberFormatException before any window is
    // built.
    new StorageView(new ErrorHandler(), "StorageView", 
                    (args.length > 0) ? Integer.parseInt(args[0]) : 2);
  }

  private void initializeGUI() {
    if (verbose) er.message("initializing application window...");
    // The directory the program was started from becomes the first folder shown by the file
    // choosers.
    defaultDirectory = new File(System.getProperties().getProperty("user.dir") + "/");
    editorFont = new java.awt.Font("Courier", Font.PLAIN, 10);
    headingFont = new java.awt.Font("SanSerif", Font.ITALIC, 12);
    smallFont = new java.awt.Font("SanSerif", Font.PLAIN, 9);
    container = getContentPane();
    container.setLayout(new BorderLayout());

    setStorageViewMenus();

    JToolBar dbtools = new JToolBar(SwingConstants.HORIZONTAL);
    dbtools.setFloatable(false);

    JLabel label = new JLabel(" collection ID: ");
    label.setFont(smallFont);
    dbtools.add(label);
    cidField = new JTextField(9);
    cidField.setFont(smallFont);
    cidField.setMaximumSize(new Dimension(40,40));
    // Pressing Enter here only checks the ID as an XML name and reports the result on the status
    // line; it does not open the collection. Unlike the node and owner fields, the check does not
    // trim, so "  " counts as non-empty and fails as an invalid name.
    cidField.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
	String id = cidField.getText();
	if (id.length() == 0) { setStatus("collection ID empty.");
	} else if (! XMLChar.isValidName(id)) {
	  setStatus("invalid collection ID '" + id + "'.");
	} else {
	  setStatus("valid collection ID '" + id + "'.");
	}
      }
    });
    dbtools.add(cidField);

    label = new JLabel(" node ID: ");
    label.setFont(smallFont);
    dbtools.add(label);
    nidField = new JTextField(9);
    nidField.setFont(smallFont);
    nidField.setMaximumSize(new Dimension(40,40));
    nidField.setText("nid");
    // Pressing Enter in the node ID field both checks the name and, when it is valid, fetches that
    // node from the collection named in cidField.
    nidField.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
	String id = nidField.getText();
	if (id.trim().length() == 0) { setStatus("node ID empty.");
	} else if (! XMLChar.isValidName(id)) {
	  setStatus("invalid node ID '" + id + "'.");
	} else {
	  setStatus("valid node ID '" + id + "'.");
	  getNode(cidField.getText(), nidField.getText());
	}
      }
    });
    dbtools.add(nidField);

    label = new JLabel(" owner: ");
    label.setFont(smallFont);
    dbtools.add(label);
    ownerField_menu = new JTextField(9);
    ownerField_menu.setFont(smallFont);
    ownerField_menu.setMaximumSize(new Dimension(40,40));
    ownerField_menu.setText("owner");
    // The owner is only checked as an XML name here; handleMenuEvent passes it on to the create
    // and modify requests.
    ownerField_menu.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
	String owner = ownerField_menu.getText();
	if (owner.trim().length() == 0) { setStatus("owner empty.");
	} else if (! XMLChar.isValidName(owner)) {
	  setStatus("invalid owner '" + owner + "'.");
	} else {
	  setStatus("valid owner '" + owner + "'.");
	}
      }
    });
    dbtools.add(ownerField_menu);

    label = new JLabel(" XPath query: ");
    label.setFont(smallFont);
    dbtools.add(label);
    // Seeds the query history with the default expressions. New expressions are later added at the
    // top by processQueryField.
    pathlist = new java.util.Vector();
    pathlist.add(defaultQueryString1);
    pathlist.add(defaultQueryString2);
    pathlist.add(defaultQueryString3);
    pathlist.add(defaultQueryString4);
    paths = new DefaultComboBoxModel( pathlist );
    // Events from the combo model reach contentsChanged, which acts only for the collections and
    // nodes models, so these events change nothing there.
    paths.addListDataListener(this);
    queryField = new JComboBox( paths ); 
    queryField.setMinimumSize(new Dimension(90,10));
    queryField.setOpaque(true);
    // Editable so that users can type a new XPath expression. Confirming it fires the action
    // listener below, which records it in the list.
    queryField.setEditable(true);
    queryField.setForeground(java.awt.Color.black);
    queryField.setBackground(COLOR_firefly);
    queryField.setFont(smallFont);
    // Shows the first default expression in the editor before anything is selected.
    queryField.configureEditor(queryField.getEditor(), paths.getElementAt(0));
    queryField.setMaximumRowCount(10);
    ComboBoxEditor boxEditor = queryField.getEditor();
    Component editorComp = boxEditor.getEditorComponent();
    editorComp.setForeground(java.awt.Color.black);
    editorComp.setBackground(java.awt.Color.white);
    editorComp.setFont(smallFont);
    queryField.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
	processQueryField();
      }
    });
    // The first default is already in the list, so if this selection reaches processQueryField,
    // nothing is inserted.
    queryField.setSelectedIndex(0);
    dbtools.add(queryField);

    btn_query = new JButton(); 
    btn_query.setForeground(java.awt.Color.white);
    btn_query.setBackground(COLOR_midgreen);
    btn_query.setText(" Find ");
    btn_query.setFont(smallFont);
    // Passing null makes find use the expression currently selected in the combo box.
    btn_query.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent eae) {
	find(null);
      }
    });
    dbtools.add(btn_query);

    container.add(dbtools, "North");

    documentView = new JTextArea(0, 0);
    JPanel scrollDocView = getScrollDocView(documentView, new PlainDocument());
    // getScrollDocView turns editing off, so this call must come after it to leave the document
    // view editable.
    documentView.setEditable(true);
    setDocument("document view ready.");

    colNodeView = getCollectionNodePanel();
    // Layout: the collection and node lists sit left of the document view, that pair sits above
    // the message log, and the status line is at the bottom.
    JSplitPane dbSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
					true, colNodeView, scrollDocView);
    dbSplit.setOneTouchExpandable(true);

    JScrollPane messageScroll = getMessageView();
    messageSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
				       true, dbSplit, messageScroll);
    messageSplit.setOneTouchExpandable(true);

    container.add(messageSplit, "Center");
    container.add(createStatusArea(), "South");

    addWindowListener( new WindowEventHandler( this ));

    // The user wants to exit?
    setDefaultCloseOperation( JFrame.DISPOSE_ON_CLOSE );
  }


  /**
   * Compares the current selection with every item using equals and, when no item matches, inserts
   * it at index 0. For example, typing "//a" when it is absent puts it at the top, while selecting
   * an existing entry adds nothing, so the history holds no duplicates of equal strings.
   */
  public void processQueryField() {
    boolean alreadyExists = false;
    for (int i=0; i<queryField.getItemCount(); i++) {
      if (queryField.getItemAt(i).equals(queryField.getSelectedItem())) {
        alreadyExists = true;
        break;
      }
    }
    if (! alreadyExists) {
      queryField.insertItemAt(queryField.getSelectedItem(), 0);
    }
  }

  /**
   * On failure it reports through the error handler and returns false, leaving xp null.
   */
  protected boolean initializeXmlProcessor() {
    try {
      xp = new XmlProcessor(er, settings);
      return true;
    }
    catch (Exception e) {
     er.error("unable to initialize XML processor: " + e.getMessage());
      return false;
    }
  }

  /**
   * Constructs the store only on the first call; later calls only re-check the connection. Any
   * exception while opening is printed, logged and leaves the result false. On success the
   * collection list is filled and namespace prefixes are registered: the uddi prefix and the empty
   * prefix, which defaultQueryString3 relies on, plus the store's own XNode prefix.
   */
  protected boolean initializeXDB() {
    boolean isConnected = false;
    if (xns == null) {
      writeMessage("looking for database...");
      try {
	xns = new XNodeStoreImpl(er, xp, settings);
	xns.connect(0);
	isConnected = xns.isConnected();
	if (isConnected) {
	  setCollectionList(xns.getCollections());
	  xns.setNamespace("", "urn:uddi-org:api_v2");
	  xns.setNamespace("uddi", "urn:uddi-org:api_v2");
	  xns.setNamespace(XNode.XMLNS_pfx, "http://www.apache.org/xnode/1.0/");
	}
      }
      catch ( Exception e ) { 
	System.err.println("unable to open database: " + NL + e.getMessage());
	e.printStackTrace(System.err);
	writeMessage("unable to open database: " + NL + e.getMessage()); 
      }
    } else { 
      isConnected = xns.isConnected(); 
    }
    if (isConnected) {
      // Selecting the first collection fires valueChanged, which copies its name into cidField,
      // opens it and clears the node list.
      if (collections.getSize() > 0) collectionList.setSelectedIndex(0);
      writeMessage("database available.");
      setStatus("database available."); 
    } else { 
      writeMessage("database unavailable.");
      setStatus("database unavailable."); 
    }
    return isConnected;
  }

  /**
   * Builds the collection list above the node list. Both are single-selection lists, and the frame
   * listens to their selections and to their models. The prototype cell value fixes the cell width
   * to that of the sample string rather than measuring every entry.
   */
  protected JSplitPane getCollectionNodePanel() {
    JPanel cpanel = new JPanel( new BorderLayout());
    JLabel label = new JLabel("  Collection:    ");
    label.setFont(headingFont);
    label.setForeground(Color.white);
    cpanel.add(label, "North");
    cpanel.setBackground(COLOR_darkgreen);
    collections = new DefaultListModel();
    collections.addListDataListener(this);
    collectionList = new JList( collections );  				 
    collectionList.setPrototypeCellValue("abcdefghijklmnop");
    collectionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    collectionList.addListSelectionListener( this );
    collectionList.setSelectionForeground(Color.white);
    collectionList.setSelectionBackground(COLOR_midgreen);
    JScrollPane colScrollPane = new JScrollPane(collectionList,
						JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
						JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    cpanel.add(colScrollPane, "Center");

    JPanel npanel = new JPanel( new BorderLayout());
    label = new JLabel("  XNodes:        ");
    label.setFont(headingFont);
    label.setForeground(Color.white);
    npanel.add(label, "North");
    npanel.setBackground(COLOR_darkgreen);
    nodes = new DefaultListModel();
    nodes.addListDataListener(this);
    nodeList = new JList( nodes ); 				 
    nodeList.setPrototypeCellValue("abcdefghijklmnop");
    nodeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    nodeList.addListSelectionListener( this );
    nodeList.setSelectionForeground(Color.white);
    nodeList.setSelectionBackground(COLOR_midgreen);
    JScrollPane nodeScrollPane = new JScrollPane(nodeList,
						JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
						JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    npanel.add(nodeScrollPane, "Center");

    JSplitPane colNodeSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, 
                                             true, cpanel, npanel);
    colNodeSplit.setOneTouchExpandable(true);
    return colNodeSplit;
  }

  /**
   * Creates the read-only, timestamped message log shown below the work area, wrapped in a scroll
   * pane.
   */
  private JScrollPane getMessageView() {
    messageView = new JTextArea(0, 0);
    messageView.setEditable(false);
    TitledBorder messageBorder = new TitledBorder(new EmptyBorder(1,1,1,1),
						  "messages");
    messageBorder.setBorder(new EmptyBorder(0,3,0,3));
    messageBorder.setTitleFont(smallFont);
    messageView.setBorder(messageBorder);
    messageView.setFont(smallFont);
    messageView.setTabSize(4);
    messageView.setForeground(java.awt.Color.darkGray);
    messageView.setBackground(java.awt.Color.lightGray);
    messageView.setLineWrap(false);

    JScrollPane scrollPane = new JScrollPane( messageView,
                                          JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                                          JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED
                                        );
    return scrollPane;
  }

  /**
   * Replaces the whole log with one line, where writeMessage appends instead. A null message is
   * ignored, and before the log exists the text goes to the error handler.
   */
  public void setMessage( String message ) {
    if (message == null) return;
    if (messageView == null) {
      er.message(message);
    } else {
      messageView.setText( message + NL );
    }
  }

  /**
   * Appends a line of the form "<timestamp>:  message". Before the log exists, the same text goes
   * to the error handler; a null message is ignored.
   */
  public void writeMessage( String message ) {
    if (message == null) return;
    if (messageView == null) {
      er.message( getTimeStamp() + ":  " + message );
    } else {
      messageView.append( getTimeStamp() + ":  " + message + NL );
    }
  }

  /**
   * Sets up the given text area as the node view, with a read-only metadata bar below it. The
   * bar's fields are filled by writeXNodeMetadata. A null doc keeps the area's current document.
   * The area's vertical scroll bar is stored in vScroll.
   */
  private JPanel getScrollDocView( JTextArea textArea, javax.swing.text.Document doc ) {
    JPanel panel = new JPanel( new BorderLayout());
    JLabel label = new JLabel("  Node:");
    label.setFont(headingFont);
    label.setForeground(Color.white);
    panel.add(label, "North");
    panel.setBackground(COLOR_darkgreen);

    if (doc != null ) textArea.setDocument( doc );
    textArea.setEditable( false );
    textArea.setBorder( new EmptyBorder(8, 8, 8, 8 )); 
    textArea.setFont(editorFont);
    textArea.setTabSize(4);
    textArea.setLineWrap(false);
    textArea.setForeground( Color.decode("#273805") );
    textArea.setBackground( Color.decode("#e2e8d7") );

    textArea.setSelectionColor( Color.decode("#a9ff00") );
    JScrollPane scrollPane = new JScrollPane( textArea,
                                          JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                                          JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED
                                        );
    vScroll = scrollPane.getVerticalScrollBar();
    panel.add(scrollPane, "Center");

    // metatools
    JToolBar metatools = new JToolBar(SwingConstants.HORIZONTAL);
    metatools.setBackground(COLOR_darkgreen);
    metatools.setFloatable(false);

    label = new JLabel(" nID: ");
    label.setFont(smallFont);
    label.setForeground(Color.decode("#a9ff00"));
    nodeIdField = new JTextField(14);
    nodeIdField.setForeground(Color.white);
    nodeIdField.setBackground(COLOR_darkgreen);
    nodeIdField.setEditable(false);
    nodeIdField.setFont(smallFont);
    nodeIdField.setText("");
    metatools.add(label);
    metatools.add(nodeIdField);

    label = new JLabel(" owner: ");
    label.setFont(smallFont);
    label.setForeground(Color.decode("#a9ff00"));
    ownerField = new JTextField(14);
    ownerField.setForeground(Color.white);
    ownerField.setBackground(COLOR_darkgreen);
    ownerField.setEditable(false);
    ownerField.setFont(smallFont);
    ownerField.setText("");
    metatools.add(label);
    metatools.add(ownerField);

    label = new JLabel(" created: ");
    label.setFont(smallFont);
    label.setForeground(Color.decode("#a9ff00"));
    createdField = new JTextField(19);
    createdField.setForeground(Color.white);
    createdField.setBackground(COLOR_darkgreen);
    createdField.setEditable(false);
    createdField.setFont(smallFont);
    createdField.setText("");
    metatools.add(label);
    metatools.add(createdField);

    label = new JLabel(" modified: ");
    label.setFont(smallFont);
    label.setForeground(Color.decode("#a9ff00"));
    modifiedField = new JTextField(19);
    modifiedField.setForeground(Color.white);
    modifiedField.setBackground(COLOR_darkgreen);
    modifiedField.setEditable(false);
    modifiedField.setFont(smallFont);
    modifiedField.setText("");
    metatools.add(label);
    metatools.add(modifiedField);

    panel.add(metatools, "South");
    return panel;
  }

  /**
   * Builds the bottom bar: statusView on the left and center, which setStatus writes to, and the
   * shared progress bar on the right.
   */
  private JPanel createStatusArea() {
    JPanel messagePane = new JPanel();
    messagePane.setLayout(new BorderLayout());
    messagePane.setBorder(new EmptyBorder(1,1,1,1));
    progress = new JProgressBar();
    progress.setMinimum(0);
    messagePane.add(progress, "East");
    statusView = new JLabel(" ...", SwingConstants.LEFT);
    statusView.setFont(smallFont);
    statusView.setForeground(java.awt.Color.black);
    statusView.setBackground(COLOR_firefly);
    messagePane.add(statusView, "Center");
    return messagePane;
  }

  /**
   * Ignores null content and any call made before the document view exists.
   */
  public void setDocument( String content ) {
    if ((content != null) && (documentView != null)) {
      documentView.setText( content );
    }
  }

  /**
   * Before the status label exists, messages go to the error handler. A null message clears the
   * label, and other text is shown after one leading space.
   */
  public void setStatus( String message ) {
    if (statusView == null) {
      er.message(message);
      return; 
    }
    if (message == null) {
      statusView.setText("");
    } else {
      statusView.setText( " " + message );
    }
    // Paints the label right away, so the status shows even while the event thread stays busy with
    // a long store call.
    statusView.update(statusView.getGraphics());
  } 

  /**
   * Create storage view top-level menu entries.
   */
  private void setStorageViewMenus() {
    JMenu menu;

    JMenuBar menuBar = new JMenuBar();
    menuBar.setBorder(new BevelBorder(BevelBorder.RAISED));
    setJMenuBar(menuBar);

    menu = new JMenu("File", false);
    menu.setMnemonic(KeyEvent.VK_F);
    menuBar.add(menu);
    menu.add(getMenuItem("file_open",  "Open",  KeyEvent.VK_O));
    menu.add(getMenuItem("file_save", "Save", KeyEvent.VK_S));
    menu.addSeparator();
    // A key of -1 gives the item no accelerator.
    menu.add(getMenuItem("file_exit", "Exit", -1));

    menu = new JMenu("Database", false);
    menu.setMnemonic(KeyEvent.VK_D);
    menuBar.add(menu);
    menu.add(getMenuItem("col_new", "Create Collection", -1));
    menu.add(getMenuItem("col_get", "Get Collection", -1));
    menu.add(getMenuItem("col_del", "Delete Collection", -1));
    menu.add(getMenuItem("col_index", "Index Collection", KeyEvent.VK_I));
    menu.addSeparator();
    menu.add(getMenuItem("col_disconnect",  "Disconnect",  -1));
    menu.addSeparator();
    menu.add(getMenuItem("node_new","Create Node", KeyEvent.VK_N));
    menu.add(getMenuItem("node_mod","Modify Node", KeyEvent.VK_M));
    menu.add(getMenuItem("node_get", "Get Node", KeyEvent.VK_G));
    menu.add(getMenuItem("node_del", "Delete Node", -1));
    menu.addSeparator();
    menu.add(getMenuItem("node_clr", "Clear Text Area", KeyEvent.VK_C));

    menu = new JMenu("Process", false);
    menu.setMnemonic(KeyEvent.VK_P);
    menuBar.add(menu);
    menu.add(getMenuItem("proc_search1",  "Search on Business Name", KeyEvent.VK_1));
    menu.add(getMenuItem("proc_search2",  "Search on Business Category", KeyEvent.VK_2));
    // Ctrl+F runs the query, while the File menu's F mnemonic is reached with Alt, so the two do
    // not collide.
    menu.add(getMenuItem("proc_find",  "Find (XPath)",  KeyEvent.VK_F));
    menu.addSeparator();
    menu.add(getMenuItem("proc_check", "Check Content", KeyEvent.VK_4));

    menu = new JMenu("Help", false);
    menu.setMnemonic(KeyEvent.VK_H);
    menu.add(getMenuItem("help_about", "About...", -1));
    menuBar.add(menu);

  }

  private JMenuItem getMenuItem(String name, String label, int key){
    JMenuItem menuItem;

    // The key is also passed as the item's mnemonic, and the name set next is what actionPerformed
    // later reads.
    menuItem = new JMenuItem (label, key);
    menuItem.setName(name);

    // Accelerators are Ctrl+key, for example Ctrl+O for Open. A key of -1 means the item gets no
    // accelerator.
    if (key != -1) menuItem.setAccelerator(KeyStroke.getKeyStroke(key, InputEvent.CTRL_MASK));
    // Every menu item reports to this frame's actionPerformed; it is the only place that registers
    // the frame as an action listener.
    menuItem.addActionListener( this );

    return menuItem;
  }

  /**
   * Dispatches on the item name. Collection actions use the text of cidField rather than the list
   * selection, and node actions also read nidField and ownerField_menu. Names not listed here only
   * produce a status message.
   */
  protected void handleMenuEvent(String name) {
    if (name.equals("file_open")) {
      fileOpen(documentView.getDocument());
    } else if (name.equals("file_save")) {
      fileSave(documentView.getDocument());
    } else if (name.equals("file_exit")) {
      exit(true);
    } else if (name.equals("col_new")) {
      createCollection(cidField.getText());
    } else if (name.equals("col_get")) {
      getCollection(cidField.getText());
    } else if (name.equals("col_del")) {
      deleteCollection(cidField.getText());
    } else if (name.equals("col_index")) {
      indexCollection(cidField.getText());
    } else if (name.equals("col_disconnect")) {
      disconnect(true);
    } else if (name.equals("node_new")) {
      createNode(cidField.getText(), nidField.getText(), ownerField_menu.getText());
    } else if (name.equals("node_mod")) {
      modifyNode(cidField.getText(), nidField.getText(), ownerField_menu.getText());
    } else if (name.equals("node_get")) {
      getNode(cidField.getText(), nidField.getText());
      // Scrolls the document view back to the top once the fetched node has been written.
      vScroll.setValue(0);
    } else if (name.equals("node_del")) {
      deleteNode(cidField.getText(), nidField.getText());
    } else if (name.equals("node_clr")) {
      documentView.setText("");
    } else if (name.equals("proc_search1")) {
      businessNameSearch();
    } else if (name.equals("proc_search2")) {
      businessCategorySearch();
    } else if (name.equals("proc_find")) {
      find(null);
    } else if (name.equals("proc_check")) {
      isWellFormed();
    } else if (name.equals("help_about")) {
      showAbout();
    } else {
      setStatus("-- UNEXPECTED handleMenuEvent '" + name + "'");
    }
  }

  /**
   * With confirm false there is no dialog, which is how exit calls it. Nothing happens when no
   * store was created, and a store error goes to the error handler. xns keeps its object
   * afterwards, so later checks rely on isConnected.
   */
  private void disconnect(boolean confirm) {
    if (! confirm || JOptionPane.showConfirmDialog(this, 
            "Disconnect from the database?", "Disconnect", JOptionPane.YES_NO_OPTION) 
            == JOptionPane.YES_OPTION) {
      try {
	if ( xns != null ) {
	  System.err.println("-- closing access to database...");
	  xns.disconnect();
	  setStatus("disconnected.");
	}
      }
      catch( XNodeException xne ) { er.error( xne ); }
    }
  }

  /**
   * Answering No leaves the application running. On Yes, the store is disconnected without a
   * second prompt and the process ends with status 0.
   */
  private void exit(boolean confirm) {
    if (! confirm || JOptionPane.showConfirmDialog(this, 
            "Exit the application?", "Exit", JOptionPane.YES_NO_OPTION) 
            == JOptionPane.YES_OPTION) {
      if ( xns != null ) disconnect(false);
      System.exit( 0 );
    }
  }

  private void showAbout() {
    JOptionPane.showMessageDialog(this, Localizer.localize("COPYRIGHT"), "About...", JOptionPane.INFORMATION_MESSAGE);
  }

  /**
   * A cancelled dialog (null) or empty input stops here. Otherwise the value fills the localized
   * search template, and find runs the resulting expression.
   */
  private void businessNameSearch() {
    String value = JOptionPane.showInputDialog("Enter business name:");
    if ((value == null) || (value.length() == 0)) return;
    find(Localizer.localize("R005", value));
  }

  private void businessCategorySearch() {
    String value = JOptionPane.showInputDialog("Enter business category:");
    if ((value == null) || (value.length() == 0)) return;
    find(Localizer.localize("R006", value));
  }

  /** 
   * Handle requests to find element(s) matching an XPath expression.
   * param expr An XPath expression. If null, pass expression from 
   *        the XPath combo box.
   */
  public void find( String pathExpression ) {
    String expr = null;
    if ( ((pathExpression != null) && (pathExpression.length() > 0)) ) {
      expr = pathExpression;
    } else {
      expr = (String ) queryField.getSelectedItem();
    }
    // processQueryField adds the selected expression to the list only when it is not there yet.
    queryField.setSelectedItem( expr );
    processQueryField();
    queryField.setSelectedItem( expr );
    er.message( "Finding \"" + expr + "\"" );
    writeMessage( "Query on XPath expression: \"" + expr + "\"" );
    queryNode( cidField.getText(), expr );
  }

  /**
   * Parses the document view text with xp. Any errors the processor collects, or the text of a
   * thrown exception, count as failure. Blank text returns false without touching the status line.
   * A successful parse leaves its DOM in xdoc.
   */
  public boolean isWellFormed() {
    String errors = null;
    try {
      String source = documentView.getText();  

      if (source == null || source.trim().length() == 0) return false;

      InputSource insrc = xp.getInputSourceFromString( source );
      xdoc = xp.parse( insrc );
      errors = xp.getErrors();
    } catch ( Exception e ) { 
        errors = e.getClass().getName() + ": " + e.getMessage(); 
      }
    if (errors == null) {
      setStatus( "document is well-formed" );
      return true;
    }
    writeMessage(errors );
    setStatus( "document is not well-formed (see messages)");
    return false;
  }

  /**
   * Open a local file selected in a file-chooser dialog.
   * If the file exists, its contents replace any existing 
   * contents of the document view.
   * @param doc - document representation in TextArea, see "documentView"
   */
  private void fileOpen(javax.swing.text.Document doc) {
    // File selection
    JFileChooser chooser = new JFileChooser( defaultDirectory );
    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    // A file chosen in the dialog counts only when the dialog is approved.
    File file = (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) ? chooser.getSelectedFile() : null;

    if (file != null) {
      // Remembers the folder the user browsed so the next chooser starts there.
      defaultDirectory = chooser.getCurrentDirectory();
      if (file.exists()) {
	// FileOpener appends at the end of the document, so the view is emptied first to make the file
	// replace the old text.
	documentView.setText("");
	try {	
	  Thread opener = new FileOpener(this, file, doc);
	  opener.start();
	  // This runs as soon as the thread starts, possibly before all the text has been inserted.
	  vScroll.setValue(0);
	} 
	catch ( java.net.MalformedURLException mfue ) {
	  er.error( "MalformedURLException: " + mfue.getMessage() );
	}
      } else 
	 er.error( "file does not exist." );
    } else 
      er.error("no file specified.");
  }

  /**
   * An empty document only produces a warning. A cancelled save dialog returns null and nothing is
   * written; otherwise the text is written on a FileExporter thread.
   */
  private void fileSave(javax.swing.text.Document doc) {
    if (doc.getLength() == 0) {
      er.warning("empty document.");
      return;
    }
    File file = chooseFile( defaultDirectory, FILE_SAVE );
    if (file != null) {
      if (file.exists()) {
	// Only Yes on the overwrite question replaces the existing file; No or closing the dialog leaves it.
	if (JOptionPane.showConfirmDialog(this, "File "+file.toString()+
              " exists. Overwrite?", "File Save", JOptionPane.YES_NO_OPTION) 
                                  != JOptionPane.YES_OPTION) return;
      }
      Thread exporter = new FileExporter(this, file, doc);
      exporter.start();
    }
  }

  /**
   * Thread to import contents of file OR URL into document.
   */
  private static class FileOpener extends Thread {

    javax.swing.text.Document doc = null;    
    File file = null;                  // to be opened on thread initiation
    URL url = null;
    int BUFSIZE = 4096;
    private final StorageView storageView;

    /**
     * param file The file to be opened (or created)
     * param doc A document representation
     */
    FileOpener(StorageView storageView, File file, javax.swing.text.Document doc) 
        throws java.net.MalformedURLException {
      this.storageView = storageView;
      setPriority( Thread.NORM_PRIORITY - 1);
      this.file = file;
      this.doc = doc;
    }

    FileOpener(StorageView storageView, URL url, javax.swing.text.Document doc) {
      this.storageView = storageView;
      setPriority(Thread.NORM_PRIORITY - 1);
      this.url = url;
      this.doc = doc;
    }

    /**
     * The progress maximum is the file length in bytes, while the value grows by the characters
     * actually read.
     */
    public void run() {
      Reader in = null; 
      boolean useProgress = false;
      if (file != null) useProgress = true;
      if (useProgress) {
	storageView.progress.setMinimum(0);
	storageView.progress.setMaximum((int) file.length());
      }
      try {
	if (file != null) {
	  if ( storageView.verbose ) 
            storageView.er.message("opening file '" + file.toString() + "'");
	  // For files over 1,000,000 bytes both the reader buffer and the chunk array become 32768,
	  // because the array below is sized after this change.
	  if ( file.length() > 1000000) BUFSIZE = 32768;
	  in = new BufferedReader( new FileReader( file ), BUFSIZE );
	} else {
	  if ( storageView.verbose ) 
            storageView.er.message("opening URL '" + url.toString() + "'");
	  in = new BufferedReader( new InputStreamReader(url.openStream()), BUFSIZE );
	}
	char[] buffer = new char[BUFSIZE];
	int read;
	// read returns -1 at end of input, which stops the loop. Each chunk is inserted at the current
	// end, so the text keeps its file order.
	while ((read = in.read(buffer)) > 0) { 
	  doc.insertString(doc.getLength(), new String(buffer, 0, read), null);
	  if (useProgress) { 
	    storageView.progress.setValue(storageView.progress.getValue() + read);
	  }
	}
	in.close();
	storageView.progress.setValue(0);
	storageView.er.message("import complete.");
      } catch (OutOfMemoryError oome) { 
	  storageView.er.fatalError("OutOfMemoryError: exiting..."); 
	  System.exit(1);
        } catch (Exception e) {
          storageView.er.error(e.getClass().getName() + ": " + e.getMessage());
          } finally {
            // Closes the reader when an exception skipped the close in the try block; closing an
            // already closed BufferedReader has no effect.
            try { if (in != null) in.close(); } catch (Exception exp) {}
          }
      }
    }

  /**
   * Thread to export contents of the document into a file.
   */
  private static class FileExporter extends Thread {

    javax.swing.text.Document doc = null;    
    File file;                         // to be opened on thread initiation

    int BUFSIZE = 4096;
    private final StorageView storageView;

    FileExporter(StorageView storageView, File file, javax.swing.text.Document doc) {
      this.storageView = storageView;
      setPriority( Thread.NORM_PRIORITY - 1 );
      this.file = file;
      this.doc = doc;
    }

    /**
     * A read lock is held for the whole copy and released in finally, so the document cannot
     * change between the length snapshot and getText. The cast requires an AbstractDocument, which
     * the PlainDocument used by the view is.
     */
    public void run() {
      Writer out = null;
      Reader in  = null;
      try {
	if (storageView.verbose) storageView.er.message("exporting file '" + file.toString() + "'");

	((javax.swing.text.AbstractDocument) doc).readLock();
	  int off = 0;
	  int len = doc.getLength();             // initial length of the document
	  char[] buffer = new char[BUFSIZE];

	  storageView.progress.setMinimum(0);
	  storageView.progress.setMaximum(len);

	  in = new BufferedReader( new StringReader( doc.getText( 0, len )), BUFSIZE );
	  out = new BufferedWriter( new FileWriter(file), BUFSIZE );
	  // Here off holds the number of characters read, not a position; -1 ends the loop.
	  while ((off = in.read( buffer )) != -1) {
	    out.write(buffer, 0, off); 
	    storageView.progress.setValue(storageView.progress.getValue() + off);
	  }
	  out.flush(); 
	  storageView.progress.setValue(0);
	  if (storageView.verbose) storageView.er.message("export complete.");
      } catch (Exception e) {
          storageView.er.error(e.getClass().getName() + ": " + e.getMessage());
        } finally {
	  ((javax.swing.text.AbstractDocument) doc).readUnlock(); 
	  try { 
	    if (in != null)  in.close();
            if (out != null) out.close(); 
	  } catch (Exception e) {}
	}
      }
    }

  private void unimplemented( String name ) {
    er.warning( "unimplemented '" + name + "'" );
    setStatus( "unimplemented '" + name + "'" );
  }

  /**
   * JMenu action handler.
   */
  public void actionPerformed( ActionEvent e ) {
    JMenuItem source = (JMenuItem) e.getSource();
    handleMenuEvent( source.getName() );   
  }

  /**
   * Window event handler.
   */
  public static class WindowEventHandler extends WindowAdapter {
    private final StorageView storageView;

    public WindowEventHandler(StorageView storageView){
      this.storageView = storageView;
    } 
    
    public void windowClosing( WindowEvent event ) {
      System.exit(0);
    }
  }

  /**
   * Open a file-chooser dialog for file selection.
   *
   * @param defaultDirectory A default directory for the file-chooser.
   * param dialog The type of dialog (save or load).
   */
   public File chooseFile(File defaultDirectory, int dialogType) {

     // A null directory leaves the chooser at its own default folder. FILE_SAVE shows a save
     // dialog and any other type shows an open dialog.
     JFileChooser chooser = null;

     if ( defaultDirectory == null ) {
       chooser = new JFileChooser(); 
     } else {
       chooser = new JFileChooser( defaultDirectory );
     }
     int answer;
     if (dialogType == FILE_SAVE) { 
       answer = chooser.showSaveDialog(this);
     } else {
       answer = chooser.showOpenDialog(this);
     }
     File file = (answer == JFileChooser.APPROVE_OPTION) ? chooser.getSelectedFile() : null;
     // Null unless the user approves a selected file.
     return file;
   }

  /*==============================================================
   * transactions
   *==============================================================*/

  /**
   * Update content of collection list.
   *
   * param Iterator list A list of collections stored in the XNodeStore
   */
  private void setCollectionList( Iterator list ) {
    if (list != null) {
      collections.removeListDataListener(this);
      collections = new DefaultListModel();
      collections.addListDataListener(this);
      while (list.hasNext()) collections.addElement(((String) list.next()).intern());
      collectionList.setModel(collections);
      setStatus( "collection list updated." );
    }
  }

  /**
   * Update content of node list.
   *
   * param list A list of nodes returned for a collection.
   */
  private void setNodeList( Iterator list ) {
    if (list != null) {
      nodes.removeListDataListener(this);
      nodes = new DefaultListModel();
      nodes.addListDataListener(this);
      while (list.hasNext()) nodes.addElement(((String) list.next()).intern());
      nodeList.setModel(nodes);
      setStatus( "node list updated." );
    } else {
      nodes.removeAllElements();
    }
  }

  /**
   * Create new collection.
   *
   * param cid Collection ID.
   */
  public void createCollection(String cid) {
    if ((cid == null) || (cid.length() == 0)) {
      setStatus( "collection ID empty." );
    } else if (xns == null) {
      setStatus( "database is not running." );
    } else {
      try {
	xns.createCollection(cid, true);
	collections.addElement(cid.intern());
	writeMessage( "collection '" + cid + "' created." );
	setStatus( "collection '" + cid + "' created." );
      } 
      catch ( XNodeException xne ) {
	if ( xne.getMessage() != null ) {
	  writeMessage( "ERROR: unable to create collection '" + cid + "';  " + NL + xne.getMessage());
	  setStatus( "unable to create collection '" + cid + "' (see messages)" );
	} else {
	  setStatus( "unable to create collection '" + cid + "'." );
	}
      }
    }
  }

  /**
   * Get a collection for use in subsequent transactions.
   *
   * param cid Collection ID.
   */
  public void getCollection(String cid) {
    // Only null is rejected, so an empty ID is passed to the store, which decides whether it
    // exists.
    if (cid == null) {
      setStatus( "no selected collection." );
    } else if (xns == null) {
      setStatus( "database is not running." );
    } else {
      try {
	defaultCollection = null;
	defaultCollection = xns.getCollection(cid);
	setStatus( "collection '" + cid + "' opened." );
      } 
      catch ( XNodeException xne ) {
	if ( xne.getMessage() != null ) {
	  writeMessage( "ERROR: unable to open collection '" + cid + "';  " + xne.getMessage());
	  setStatus( "unable to open collection '" + cid + "' (see messages)" );
	} else {
	  setStatus( "unable to open collection '" + cid + "'." );
	}
      }
    }
  }

  /**
   * Delete (empty) collection. Must provide the equivalent of a confirm dialog
   * to confirm the request.
   *
   * param cid Collection ID.
   */
  public void deleteCollection(String cid) {
    int i = collectionList.getSelectedIndex();
    // no selection leaves cidMatch null, reported as a mismatch below
    String cidMatch = (i >= 0) ? (String) collections.get(i) : null;

    if (cid == null) {
      setStatus( "no selected collection." );
    } else {
      if (! cid.equals(cidMatch)) {
	writeMessage( "ERROR: selected collection '" + cidMatch + "' and collection ID '" + cid + "' mismatch." );
	setStatus( "selected collection and collection ID field mismatch. (see messages)" );
      } else {
	if (JOptionPane.showConfirmDialog(this, "delete collection '" + cid + "'?",
              "Delete Collection", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
	  try {
	    xns.deleteCollection(cid);
	    // The entry is removed at the index checked above. If an entry is still selected
	    // afterwards, that collection is opened.
	    collections.remove(i);
	    writeMessage( "collection '" + cid + "' deleted." );
	    setStatus( "collection '" + cid + "' deleted." );
	    i = collectionList.getSelectedIndex();
	    if (i >= 0) getCollection((String) collections.get(i));
	  } 
	  catch ( XNodeException xne ) { 
	    if ( xne.getMessage() != null ) {
	      writeMessage( "ERROR: unable to delete collection '" + cid + "';  " + xne.getMessage());
	      setStatus( "unable to delete collection '" + cid + "' (see messages)" );
	    } else {
	      setStatus( "unable to delete collection '" + cid + "'." );
	    }
	  }
	}
      }
    }
  }

  /**
   * Index a collection, updating the node list content.
   *
   * param cid Collection ID.
   */
  public void indexCollection(String cid) {
    // Replaces the node list with the store's index of node IDs for the collection.
    if (cid == null) {
      setStatus( "no selected collection." );
    } else if (xns == null) {
      setStatus( "database is not running." );
    } else {
      try {
	setNodeList( xns.getCollectionIndex( cid ) );
	setStatus( "collection '" + cid + "' indexed." );
      } 
      catch ( XNodeException xne ) {
	if ( xne.getMessage() != null ) {
	  writeMessage( "ERROR: unable to index collection '" + cid + "';  " + xne.getMessage());
	  setStatus( "unable to index collection '" + cid + "' (see messages)" );
	} else {
	  setStatus( "unable to index collection '" + cid + "'." );
	}
      }
    }
  }

  /**
   * Create an XNodeStore XNode instance.
   *
   * param cid   Collection ID
   * param nid   Node ID
   * param owner The owner of the content
   */
  public void createNode(String cid, String nid, String owner) {
    // Parsing comes first and the && short-circuits, so content that is not well-formed never
    // reaches the store checks. The text of the document view becomes the node's content, and the
    // metadata the store returns is displayed.
    if (isWellFormed() && nodeModifyPossible(cid, nid, owner)) {
      try {
	XNode xnode = xns.addXNode(cid, nid, owner, documentView.getText());
	writeXNodeMetadata( xnode );
	writeMessage("node '" + nid + "' in collection '" + cid + "' with owner '" + owner + "' created.");
	setStatus("node '" + nid + "' in collection '" + cid + "' with owner '" + owner + "' created." );
      }
      catch ( XNodeException xne ) {
	if ( xne.getMessage() != null ) {
	  writeMessage( "ERROR: unable to create node '"+nid+"' in collection '"+cid+"';  " + xne.getMessage());
	  setStatus( "unable to create node '" + nid + "' (see messages)" );
	} else {
	  setStatus( "unable to create node '" + nid + "'." );
	}
      }
    }
  }

  /**
   * Modify an XNode in storage.
   *
   * param cid   Collection ID
   * param nid   Node ID
   * param owner The owner of the content
   */
  public void modifyNode(String cid, String nid, String owner) {
    // Unlike createNode, this reports failed well-formedness explicitly on the status line.
    if (! isWellFormed()) {
      setStatus("cannot add node: source content is not well formed.");
    } else {
      if (nodeModifyPossible(cid, nid, owner)) {
	try {
	  XNode xnode = xns.modifyXNode(cid, nid, owner, documentView.getText());
	  writeXNodeMetadata( xnode );
	  writeMessage("node '" + nid + "' in collection '" + cid + "' with owner '" + owner + "' modified.");
	  setStatus("node '" + nid + "' in collection '" + cid + "' with owner '" + owner + "' modified." );
	}
	catch ( XNodeException xne ) {
	  if ( xne.getMessage() != null ) {
	    writeMessage( "ERROR: unable to create node '"+nid+"' in collection '"+cid+"':" + NL + xne.getMessage());
	    setStatus( "unable to create node '" + nid + "' (see messages)" );
	  } else {
	    setStatus( "unable to create node '" + nid + "'." );
	  }
	}
      }
    }
  }

  /**
   * Retrieve an XNode from storage.
   *
   * param cid  Collection ID.
   * param nid  Node ID.
   */
  public void getNode(String cid, String nid) {
    // Fetching needs no owner, so the placeholder "owner" is passed only to satisfy that check in
    // nodeModifyPossible.
    if (nodeModifyPossible(cid, nid, "owner")) {
      try {
	XNode xnode = xns.getXNode(cid, nid);
	// A null result is reported as a failure to retrieve. Store exceptions and any other exception
	// are reported separately below.
	if ( xnode != null ) {
	  writeXNode( xnode ); // write xnode and metadata
	  writeMessage( "node '" + nid + "' in collection '" + cid + "' retrieved." );
	  setStatus( "node '" + nid + "' in collection '" + cid + "' retrieved." );
	} else { 
	  writeMessage( "unable to retrieve node '" + nid + "' in collection '" + cid + "'." );
	  setStatus( "unable to retrieve node '" + nid + "' in collection '" + cid + "'." );
	}
      }
      catch ( XNodeException xne ) { 
	if ( xne.getMessage() != null ) {
	  writeMessage( "error while retrieving node '"+nid+"' in collection '"+cid+"': " + xne.getMessage());
	  setStatus( "error while retrieving node (see messages)." );
	} else {
	  setStatus( "error while retrieving node '"+nid+"' in collection '"+cid+"'." );
	}
      }
      catch ( Exception e ) { 
	writeMessage( e.getClass().getName() + ": in retrieving node:  " + e.getMessage());
	setStatus( "error retrieving node (see messages)." );
      }
    }
  }

  /**
   * Write XNode data and content. If node instanceof XNodeImpl, it may
   * also have metadata, and it is serialized and written to the 
   * document window; otherwise it is an XML instance document and this
   * is serialized simply. 
   */
  private void writeXNode( Object node ) {
    // Clears the view and serializes the node into a string. XNodeImpl instances are written as
    // XNodes and also update the metadata bar; anything else is cast to a DOM Node, so other types
    // fail here with a reported exception. The text is then inserted at position 0 of the now
    // empty document.
    try {
      documentView.setText("");
      StringWriter writer = new StringWriter();
      XNodeWriter xnw = new XNodeWriter(writer);
      if (node instanceof XNodeImpl) {
        xnw.serialize((XNode ) node);
	writeXNodeMetadata( (XNode ) node );
      } else {
        xnw.serialize((Node ) node);
      }
      documentView.getDocument().insertString(0, writer.getBuffer().toString(), null);
      writer.flush();
      writer.close();
    }
    catch ( Exception e ) {
      writeMessage( e.getClass().getName() + " in serializing node: " + e.getMessage());
      setStatus( "error serializing node (see messages)." );
    }
  }

  /**
   * Update metadata display from an XNode instance.
   * param xnode An XNode instance
   */
  public void writeXNodeMetadata( XNode xnode ) {
    // Also copies the node's ID into the toolbar node field, so the next menu action targets this
    // node.
    nidField.setText(xnode.getId());
    nodeIdField.setText(xnode.getId());
    ownerField.setText(xnode.getOwner());
    createdField.setText(xnode.getCreated());
    modifiedField.setText(xnode.getModified());
  }

  /**
   * Delete node. Warning! -- this method does not check for usage; 
   * if the node is in use, processes could be disrupted.
   *
   * param cid  Collection ID.
   * param nid  Node ID.
   */
  public void deleteNode(String cid, String nid) {
    // Uses the same placeholder owner as getNode and asks for confirmation before deleting from
    // the store.
    if (nodeModifyPossible(cid, nid, "owner")) {
      if (JOptionPane.showConfirmDialog(this, "delete node '" + nid + "'?",
            "Delete Node", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
	try {
	  xns.deleteXNode(cid, nid);
	  writeMessage("node '" + nid + "' of collection '" + cid + "' deleted." );
	  setStatus("node '" + nid + "' of collection '" + cid + "' deleted.");
	} 
	catch ( XNodeException xne ) {
	  if (xne.getMessage() != null) {
	    writeMessage( "ERROR in deleting node '"+nid+"' of collection '"+cid+"':  " + xne.getMessage());
	    setStatus( "unable to delete node '" + nid + "' of collection '" + cid + "'." );
	  } else {
	    setStatus( "unable to delete node '" + nid + "' (see messages)." );
	  }
        }
      }
    }
  }

  /**
   * Query for an XNode. Complements getNode() by serving as
   * a front-end for the many-return processing. The results list is 
   * updated for further examination, and a selected entry will be provided
   * to getNode() upon user selection.
   *
   * param cid Collection ID.
   * param path The XPath 'query' expression.
   */
  public void queryNode(String cid, String path) {
    // A collection ID of only blanks stops the query, as does a missing store. Otherwise a status
    // message is posted and the query runs on a NodeQueryProcess thread, so the window stays
    // responsive.
    if (cid.trim().length() == 0) { 
      setStatus( "no selected Collection." ); 
      return; 
    }
    if (xns == null) { setStatus( "database is not running." ); return; }
    setStatus("querying collection '" + cid + "' path='" + path + "'...");
    writeMessage("querying collection '" + cid + "' path='" + path + "'...");
    Thread nqp = new NodeQueryProcess(this, cid, path);
    nqp.start();
  }

  /**
   * Thread running an XPath query on a collection and updating the node list.
   */
  private static class NodeQueryProcess extends Thread {

    String cid;
    String path;
    private final StorageView storageView;

    NodeQueryProcess(StorageView storageView, String cid, String path) {
      this.storageView = storageView;
      setPriority( Thread.NORM_PRIORITY - 1 );
      this.cid = cid;
      this.path = path;
    }

    public void run() {
      try {
	if ( storageView.verbose ) storageView.er.message("query path '" + path + "'...");
	// Declared final so that the Runnable below can capture the iterator.
	final Iterator idList = storageView.xns.queryXNode(cid, path);
	// The lists and the status line belong to the event thread, so the result is shown there.
	SwingUtilities.invokeLater(new Runnable() { public void run() {
	if ( idList != null ) {
	  storageView.setNodeList( idList );
	  if ( storageView.verbose ) storageView.er.message("query complete: " + storageView.nodes.getSize() + " matches.");
	  storageView.setStatus("query complete: " + storageView.nodes.getSize() + " matches.");
	} else 
	  { 
	    // A null result empties the node list through setNodeList(null) and reports no matches.
	    storageView.setNodeList( idList );
	    if ( storageView.verbose ) storageView.er.message("query complete: NO matches.");
	    storageView.setStatus("query complete: NO matches."); 
	  }
	}});
      } catch (OutOfMemoryError oome) { 
	  // Running out of memory during a query ends the process with status 1. Store exceptions are
	  // sent to the error handler from this worker thread.
	  storageView.er.fatalError("OutOfMemoryError: exiting..."); 
	  System.exit(1);
        }  catch ( XNodeException xne ) { storageView.er.error( "XNodeException: " + xne.getMessage() ); }
    }
  }

  /**
   * Preparation and validity testing private method.
   */
  private boolean nodeModifyPossible(String cid, String nid, String owner) {
    if ((xns == null) || ! xns.isConnected()) {
      setStatus("database is not running.");
    } else if (! setDefaultCollection()) {
      setStatus("no default collection.");
    } else if (cid == null) {
      setStatus("no selected collection.");
    } else if ((nid == null) || (nid.length()==0)) {
      setStatus("node name empty.");
    } else if ((owner == null) || (owner.length()==0)) {
      setStatus("owner empty.");
    } else if (! XMLChar.isValidName(nid)) {
      setStatus("'" + nid + "' is not a valid node name.");
    } else {
      return true;
    }
    return false;
  }

  /**
   * Obtain collection corresponding to the collection that is currently
   * selected. Sets class variable defaultCollection.
   *
   * returns status of the setting i.e. true = default collection set.
   * 
   */
  private boolean setDefaultCollection() {

    // The collection comes from the list selection. A store error goes to the error handler, and
    // the return value reports whether a collection was obtained.
    int i = collectionList.getSelectedIndex();
    if (i < 0) {
      setStatus("no specified Collection.");
      return false;
    }
    defaultCollection = null;
    try {
      defaultCollection = xns.getCollection((String) collections.get(i));
    } catch (XNodeException xne) { er.error( xne ); }
    return defaultCollection != null;
  }

  /*==============================================================
   * ListModel Events
   *==============================================================*/

  public void contentsChanged( ListDataEvent e ) {
    // Reacts only to changes in the collection and node models, by showing the selected entry's
    // name. Events from the query combo model fall through both branches.
    Object list = e.getSource();
    if (list == collections) {
      int i = collectionList.getSelectedIndex();
      if (i >= 0) {
	String cid = (String) collections.get(i);
	setStatus("collection '" + cid + "'");
      }
    } else if (list == nodes) {
      int i = nodeList.getSelectedIndex();
      if (i >= 0) {
	String nid = (String) nodes.get(i);
	setStatus("node '" + nid + "'");
      }
    }
  }

  /*==============================================================
   * ListSelection Event
   *==============================================================*/

  /**
   * Handle selection changes in the collection and node lists.
   */
  public void valueChanged( ListSelectionEvent e ) {
    // Events fired while a selection is still changing are ignored. Selecting a collection copies
    // its name into cidField, opens it and clears the node list. Selecting a node copies its ID
    // into nidField and fetches it from the collection named in cidField. Clearing a list leaves
    // no selection (index -1), which does nothing here.
    String cid=null, nid=null;
    JList list = (JList) e.getSource();
    if (list == collectionList) {
      if (! e.getValueIsAdjusting()) {
	int i = collectionList.getSelectedIndex();
	if (i >= 0) {
	  cid = (String) collections.get(i);
	  cidField.setText(cid);
	  getCollection(cid);
	  setNodeList(null);
	}
      }
    } else if (list == nodeList) {
      if (! e.getValueIsAdjusting()) {
	int i = nodeList.getSelectedIndex();
	if (i >= 0) {
	  nid = (String) nodes.get(i);
	  nidField.setText(nid);
	  cid = cidField.getText();
	  if ((cid != null) && (nid != null)) getNode(cid, nid);
	}
      }
    }
  }

  /*==============================================================
   * ListDataEvents -- empty
   *==============================================================*/

  public void intervalAdded( ListDataEvent e ){ }
  public void intervalRemoved( ListDataEvent e ){ }

  /*==============================================================
   * UTC Date formatting methods
   *==============================================================*/

  private static java.util.Calendar calendar = null;    // initialized on first timestamp request
  private static java.text.SimpleDateFormat formatter = null;

  public static String getTimeStamp() {
    if (calendar == null) {
      // Lists time-zone IDs whose raw offset is zero. The first one names a SimpleTimeZone of
      // offset 0, so stamps are in UTC whichever ID comes first, and the process exits when none
      // exist.
      String[] ids = java.util.TimeZone.getAvailableIDs(0); //UTC
      if (ids.length == 0) {
        System.err.println("FATAL ERROR: no TimeZones available; cannot continue.");
        System.exit(1);
      }
      calendar = new java.util.GregorianCalendar(new java.util.SimpleTimeZone(0, ids[0]));
      formatter = new java.text.SimpleDateFormat(timeStampFormat);
      formatter.setTimeZone(calendar.getTimeZone());
    }
    // The shared calendar is set to the current time on each call and formatted with the pattern
    // in timeStampFormat.
    calendar.setTime(new java.util.Date());
    return formatter.format(calendar.getTime());
  }


}
