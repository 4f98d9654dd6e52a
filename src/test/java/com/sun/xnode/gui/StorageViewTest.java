/*
 * Drives the StorageView window directly. A class-level setup builds the view on the event thread
 * over a temp database that holds auth and uddi folders, and a rule runs every test on that thread
 * too. Widgets are found by walking the component tree in order, and the store is read back
 * through sv.xns. Modal dialogs block the event thread, so answer() starts a thread that replies
 * to them before the command runs, and complete() keeps pumping events until a query reports
 * completion. Tests share one view, except those that build their own and dispose it.
 */
package com.sun.xnode.gui;

import static org.junit.Assert.*;

import com.sun.xnode.XNode;
import com.sun.xnode.util.ErrorHandler;
import com.sun.xnode.util.Localizer;

import java.awt.Component;
import java.awt.Container;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

/** Needs a display (xvfb-run). Tests run on the event thread; components are found by walking the frame. */
public class StorageViewTest {

  /**
   * node() fills {0} with the business name and {1} with the category keyValue using plain
   * String.replace.
   */
  static final String BE = "<businessEntity xmlns=\"urn:uddi-org:api_v2\"><name>{0}</name>"
    + "<categoryBag><keyedReference keyName=\"k\" keyValue=\"{1}\"/></categoryBag></businessEntity>";
  static StorageView sv;
  /**
   * Captured right after the view is built, before any test changes fields or collections.
   */
  static String opened, listed;

  /**
   * A Throwable is caught on the event thread and rethrown here, so an assertion failure reaches
   * JUnit as it was thrown. invokeAndWait cannot be called from the event thread itself.
   */
  static void edt(final Statement s) throws Throwable {
    final Throwable[] t = new Throwable[1];
    SwingUtilities.invokeAndWait(new Runnable() { public void run() {
      try { s.evaluate(); } catch (Throwable e) { t[0] = e; }
    }});
    if (t[0] != null) throw t[0];
  }

  /**
   * Wraps every test so its body runs on the event thread.
   */
  @Rule public TestRule onEdt = new TestRule() {
    public Statement apply(final Statement s, Description d) {
      return new Statement() { public void evaluate() throws Throwable { edt(s); } };
    }
  };

  @BeforeClass public static void start() throws Throwable {
    File home = Files.createTempDirectory("xdb").toFile();
    // The folders exist before the view starts, so the collection list shows auth and uddi.
    new File(home, "db/auth").mkdirs();
    new File(home, "db/uddi").mkdirs();
    System.setProperty("xindice.db.home", home.getPath());
    edt(new Statement() { public void evaluate() throws Exception {
      sv = new StorageView(new ErrorHandler(), "test", 2);
      opened = ((JTextField) comp(JTextField.class, 0)).getText();
      listed = items(list(0));
    }});
  }

  @AfterClass public static void stop() { sv.dispose(); }

  /**
   * Depth-first, parent before children, so the indexes used by comp() follow component order.
   */
  static Vector all(Component c, Class k, Vector v) {
    if (k.isInstance(c)) v.add(c);
    if (c instanceof Container)
      for (int i = 0; i < ((Container) c).getComponentCount(); i++) all(((Container) c).getComponent(i), k, v);
    return v;
  }

  /**
   * Answers the next modal dialogs in turn from another thread: a file chooser picks the reply as
   * its file (a reply "Cancel FILE" picks FILE and cancels), an input field gets the reply typed
   * and OK, "close" closes the dialog, else the button named by the reply is pressed. The dialogs'
   * labels are collected.
   */
  static StringBuffer answer(final String... replies) {
    final StringBuffer labels = new StringBuffer();
    new Thread() { public void run() {
      try {
        // r moves on only when a dialog is answered; otherwise the thread polls every 100 ms.
        for (int r = 0; r < replies.length; ) {
          Thread.sleep(100);
          for (final Window w : Window.getWindows()) {
            if (! (w instanceof JDialog) || ! w.isShowing()) continue;
            final String reply = replies[r++];
            SwingUtilities.invokeAndWait(new Runnable() { public void run() {
              for (Object l : all(w, JLabel.class, new Vector())) labels.append(((JLabel) l).getText());
              Vector fc = all(w, JFileChooser.class, new Vector());
              if (! fc.isEmpty()) {
                JFileChooser c = (JFileChooser) fc.get(0);
                // The file is the text after the first space; for a reply with no space, indexOf
                // gives -1 and the whole reply is used. For example, "Cancel /tmp/x" gives /tmp/x.
                c.setSelectedFile(new File(reply.substring(reply.indexOf(' ') + 1)));
                if (reply.startsWith("Cancel ")) c.cancelSelection(); else c.approveSelection();
                return;
              }
              if (reply.equals("close")) { w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)); return; }
              Vector in = all(w, JTextField.class, new Vector());
              // When the dialog has a text field the reply is typed and OK is clicked; otherwise
              // the button whose text equals the reply is clicked.
              if (! in.isEmpty()) ((JTextField) in.get(0)).setText(reply);
              for (Object b : all(w, JButton.class, new Vector()))
                if (((JButton) b).getText().equals(in.isEmpty() ? reply : "OK")) ((JButton) b).doClick();
            }});
            while (w.isShowing()) Thread.sleep(50);
            break;
          }
        }
      } catch (Exception e) { e.printStackTrace(); }
    }}.start();
    // The buffer is filled later by the helper thread, once each dialog is shown.
    return labels;
  }

  static Object comp(Class k, int i) { return all(sv.getContentPane(), k, new Vector()).get(i); }
  /**
   * The status is taken to be the last JLabel in component order.
   */
  static String status() { Vector v = all(sv.getContentPane(), JLabel.class, new Vector()); return ((JLabel) v.lastElement()).getText().trim(); }
  static JList list(int i) { return (JList) comp(JList.class, i); }
  static String doc() { return ((JTextArea) comp(JTextArea.class, 0)).getText(); }

  static String items(JList l) {
    ListModel m = l.getModel();
    String s = "";
    for (int i = 0; i < m.getSize(); i++) s += m.getElementAt(i) + " ";
    return s.trim();
  }

  /**
   * Selects the new collection in the first list, as some actions act on the selection.
   */
  static void collection(String cid) {
    sv.createCollection(cid);
    list(0).setSelectedValue(cid, false);
  }

  static void node(String cid, String nid, String name, String key) {
    sv.setDocument(BE.replace("{0}", name).replace("{1}", key));
    sv.createNode(cid, nid, "me");
  }

  static String find(String xpath) throws Exception {
    sv.find(xpath);
    return complete();
  }

  /** Waits on the event thread while it goes on handling events, such as a query's result. */
  static void pump(int ms) {
    // The secondary loop keeps dispatching events while the test waits on the event thread, where
    // a sleep would block the query's result; the one-shot Timer ends the loop.
    final SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
    Timer t = new Timer(ms, new ActionListener() { public void actionPerformed(ActionEvent e) { loop.exit(); } });
    t.setRepeats(false);
    t.start();
    loop.enter();
  }

  static String complete() throws Exception {
    // Waits at most 100 pumps of 100 ms; the answer is the status followed by the result list's
    // items.
    for (int i = 0; i < 100 && ! status().startsWith("query complete"); i++) pump(100);
    return (status() + " " + items(list(1))).trim();
  }

  static String read(File f) throws Exception { return new String(Files.readAllBytes(f.toPath()), "UTF-8"); }

  @Test public void startListsAndOpensFirst() {
    assertTrue(sv.xns.isConnected());
    assertEquals("auth uddi", listed);
    assertEquals("auth", opened);
  }

  @Test public void createCollectionRefusesAnExistingOne() throws Exception {
    sv.createCollection("g5");
    assertNotNull(sv.xns.getCollection("g5"));
    sv.createCollection("g5");
    assertEquals("unable to create collection 'g5' (see messages)", status());
  }

  @Test public void indexListsTheNodes() throws Exception {
    collection("g8");
    node("g8", "b", "B", "x");
    node("g8", "a", "A", "x");
    sv.indexCollection("g8");
    assertEquals("a b", items(list(1)));
  }

  @Test public void nodeIsCreatedGotAndModifiedKeepingCreated() throws Exception {
    collection("g10");
    node("g10", "n", "First", "x");
    XNode x = sv.xns.getXNode("g10", "n");
    assertEquals("me", x.getOwner());
    sv.getNode("g10", "n");
    // getNode shows the node wrapped in its xnode envelope, not the bare content.
    assertTrue(doc().startsWith("<xnode:Envelope"));
    sv.setDocument(doc().replace("First", "Second"));
    // Waits over a second before modifying; the test then expects the created time to stay the
    // same while the modified time changes.
    Thread.sleep(1100);
    sv.modifyNode("g10", "n", "you");
    XNode m = sv.xns.getXNode("g10", "n");
    assertEquals("Second", m.getContent().getFirstChild().getTextContent());
    assertEquals(x.getCreated(), m.getCreated());
    assertFalse(x.getModified().equals(m.getModified()));
    sv.handleMenuEvent("node_clr");
    assertEquals("", doc());
  }

  @Test public void findListsMatchesOrNone() throws Exception {
    collection("g15");
    node("g15", "e1", "Example Corporation", "name2");
    node("g15", "e2", "Other", "name3");
    // Both nodes have owner "me"; the expected form is the match count and then the node IDs in
    // order.
    assertEquals("query complete: 2 matches. e1 e2", find("//xnode:Envelope[@xnode:owner=\"me\"]"));
    assertEquals("query complete: NO matches.", find("//uddi:nothing"));
  }

  @Test public void searchesOnBusinessNameAndCategory() throws Exception {
    collection("search");
    node("search", "s1", "Example Corporation", "name2");
    node("search", "s2", "Other", "name3");
    // The reply is queued before the menu command, because the command blocks on its modal input
    // dialog.
    answer("Example Corporation");
    sv.handleMenuEvent("proc_search1");
    assertEquals("query complete: 1 matches. s1", complete());
    answer("name3");
    sv.handleMenuEvent("proc_search2");
    assertEquals("query complete: 1 matches. s2", complete());
  }

  @Test public void fileOpenLoadsTheFileIntoTheView() throws Exception {
    File f = File.createTempFile("open", ".xml");
    Files.write(f.toPath(), "<opened/>".getBytes("UTF-8"));
    sv.setDocument("<kept/>");
    // Cancelling the chooser must leave the view's text as it was.
    answer("Cancel " + f.getPath());
    sv.handleMenuEvent("file_open");
    Thread.sleep(500);
    assertEquals("<kept/>", doc());
    answer(f.getPath());
    sv.handleMenuEvent("file_open");
    for (int i = 0; i < 100 && doc().length() == 0; i++) Thread.sleep(100);
    assertEquals("<opened/>", doc());
  }

  @Test public void fileSaveWritesTheViewAndAsksBeforeOverwriting() throws Exception {
    File dir = Files.createTempDirectory("save").toFile(), f = new File(dir, "new.xml"), old = new File(dir, "old.xml");
    sv.setDocument("<saved/>");
    answer("Cancel " + f.getPath());
    sv.handleMenuEvent("file_save");
    Thread.sleep(500);
    assertFalse(f.exists());
    answer(f.getPath());
    sv.handleMenuEvent("file_save");
    for (int i = 0; i < 100 && f.length() == 0; i++) Thread.sleep(100);
    assertEquals("<saved/>", read(f));
    Files.write(old.toPath(), "old".getBytes("UTF-8"));
    // An existing file must keep its content whether the overwrite question is answered No or
    // closed; reply doubles as the assertion message.
    for (String reply : new String[] { "No", "close" }) {
      answer(old.getPath(), reply);
      sv.handleMenuEvent("file_save");
      Thread.sleep(500);
      assertEquals(reply, "old", read(old));
    }
  }

  @Test public void deleteCollectionOnlyWhenItIsTheSelectedOne() throws Exception {
    JTextField cid = (JTextField) comp(JTextField.class, 0);
    collection("gone");
    cid.setText("other");
    // Only one "Yes" is queued; the first col_del is expected to be refused on the mismatch before
    // asking, so the queued reply answers the second one.
    answer("Yes");
    sv.handleMenuEvent("col_del");
    assertEquals("selected collection and collection ID field mismatch. (see messages)", status());
    assertNotNull(sv.xns.getCollection("gone"));
    cid.setText("gone");
    sv.handleMenuEvent("col_del");
    assertNull(sv.xns.getCollection("gone"));
    assertFalse((" " + items(list(0)) + " ").contains(" gone "));
  }

  @Test public void deleteNodeRemovesItFromTheStore() throws Exception {
    collection("dn");
    node("dn", "n", "N", "x");
    ((JTextField) comp(JTextField.class, 0)).setText("dn");
    ((JTextField) comp(JTextField.class, 1)).setText("n");
    answer("Yes");
    sv.handleMenuEvent("node_del");
    assertNull(sv.xns.getXNode("dn", "n"));
  }

  @Test public void disconnectClosesTheStore() throws Exception {
    // A second view over the same folder; disconnecting after "Yes" must leave its store
    // disconnected.
    StorageView other = new StorageView(new ErrorHandler(), "test", 2);
    answer("Yes");
    other.handleMenuEvent("col_disconnect");
    assertFalse(other.xns.isConnected());
    other.dispose();
  }

  @Test public void withoutTheDatabaseActionsSayItIsNotRunning() throws Exception {
    StorageView shared = sv;
    // Built with 0 as the last argument, for which every listed action is expected to report that
    // the database is not running; the shared view is restored in finally.
    sv = new StorageView(new ErrorHandler(), "test", 0);
    try {
      ((JTextField) comp(JTextField.class, 0)).setText("auth");
      for (String action : new String[] { "col_new", "col_get", "col_index", "node_get", "proc_find" }) {
        sv.handleMenuEvent(action);
        assertEquals(action, "database is not running.", status());
      }
    } finally { sv.dispose(); sv = shared; }
  }

  @Test public void aboutShowsTheCopyright() {
    StringBuffer labels = answer("OK");
    sv.handleMenuEvent("help_about");
    assertTrue(labels.toString().contains(Localizer.localize("COPYRIGHT")));
  }

  @Test public void checkContentTellsWellFormed() {
    sv.setDocument("<a><b></a>");
    assertFalse(sv.isWellFormed());
    sv.setDocument("<a><b/></a>");
    assertTrue(sv.isWellFormed());
  }

  @Test public void fieldsReportEmptyAndInvalid() {
    JTextField nid = (JTextField) comp(JTextField.class, 1);
    nid.setText(" ");
    // postActionEvent fires the field's action: a blank ID and "1x" each give their own status
    // message.
    nid.postActionEvent();
    assertEquals("node ID empty.", status());
    nid.setText("1x");
    nid.postActionEvent();
    assertEquals("invalid node ID '1x'.", status());
  }
}
