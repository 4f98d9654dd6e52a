package com.sun.xnode.gui;

import static org.junit.Assert.*;

import com.sun.xnode.XNode;
import com.sun.xnode.util.ErrorHandler;
import com.sun.xnode.util.Localizer;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

/** Needs a display (xvfb-run). Tests run on the event thread; components are found by walking the frame. */
public class StorageViewTest {

  static final String BE = "<businessEntity xmlns=\"urn:uddi-org:api_v2\"><name>{0}</name>"
    + "<categoryBag><keyedReference keyName=\"k\" keyValue=\"{1}\"/></categoryBag></businessEntity>";
  static StorageView sv;
  static String opened;

  static void edt(final Statement s) throws Throwable {
    final Throwable[] t = new Throwable[1];
    SwingUtilities.invokeAndWait(new Runnable() { public void run() {
      try { s.evaluate(); } catch (Throwable e) { t[0] = e; }
    }});
    if (t[0] != null) throw t[0];
  }

  @Rule public TestRule onEdt = new TestRule() {
    public Statement apply(final Statement s, Description d) {
      return new Statement() { public void evaluate() throws Throwable { edt(s); } };
    }
  };

  @BeforeClass public static void start() throws Throwable {
    File home = Files.createTempDirectory("xdb").toFile();
    new File(home, "db/auth").mkdirs();
    new File(home, "db/uddi").mkdirs();
    System.setProperty("xindice.db.home", home.getPath());
    edt(new Statement() { public void evaluate() throws Exception {
      sv = new StorageView(new ErrorHandler(), "test", 2);
      opened = ((JTextField) comp(JTextField.class, 0)).getText();
    }});
  }

  @AfterClass public static void stop() { sv.dispose(); }

  static Vector all(Component c, Class k, Vector v) {
    if (k.isInstance(c)) v.add(c);
    if (c instanceof Container)
      for (int i = 0; i < ((Container) c).getComponentCount(); i++) all(((Container) c).getComponent(i), k, v);
    return v;
  }

  static Object comp(Class k, int i) { return all(sv.getContentPane(), k, new Vector()).get(i); }
  static String status() { Vector v = all(sv.getContentPane(), JLabel.class, new Vector()); return ((JLabel) v.lastElement()).getText().trim(); }
  static JList list(int i) { return (JList) comp(JList.class, i); }
  static String doc() { return ((JTextArea) comp(JTextArea.class, 0)).getText(); }

  static String items(JList l) {
    ListModel m = l.getModel();
    String s = "";
    for (int i = 0; i < m.getSize(); i++) s += m.getElementAt(i) + " ";
    return s.trim();
  }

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
    for (int i = 0; i < 100 && ! status().startsWith("query complete"); i++) Thread.sleep(100);
    return (status() + " " + items(list(1))).trim();
  }

  @Test public void g1StartListsAndOpensFirst() {
    assertTrue(sv.xns.isConnected());
    assertEquals("auth uddi", items(list(0)).substring(0, 9));
    assertEquals("auth", opened);
  }

  @Test public void g5CreateCollectionTwice() throws Exception {
    sv.createCollection("g5");
    assertNotNull(sv.xns.getCollection("g5"));
    sv.createCollection("g5");
    assertEquals("unable to create collection 'g5' (see messages)", status());
  }

  @Test public void g8IndexCollection() throws Exception {
    collection("g8");
    node("g8", "b", "B", "x");
    node("g8", "a", "A", "x");
    sv.indexCollection("g8");
    assertEquals("a b", items(list(1)));
  }

  @Test public void g10to12CreateModifyGetNode() throws Exception {
    collection("g10");
    node("g10", "n", "First", "x");
    XNode x = sv.xns.getXNode("g10", "n");
    assertEquals("me", x.getOwner());
    sv.getNode("g10", "n");
    assertTrue(doc().startsWith("<xnode:Envelope"));
    sv.setDocument(doc().replace("First", "Second"));
    Thread.sleep(1100);
    sv.modifyNode("g10", "n", "you");
    XNode m = sv.xns.getXNode("g10", "n");
    assertEquals("Second", m.getContent().getFirstChild().getTextContent());
    assertEquals(x.getCreated(), m.getCreated());
    assertFalse(x.getModified().equals(m.getModified()));
    sv.handleMenuEvent("node_clr");
    assertEquals("", doc());
  }

  @Test public void g15to17Find() throws Exception {
    collection("g15");
    node("g15", "e1", "Example Corporation", "name2");
    node("g15", "e2", "Other", "name3");
    assertEquals("query complete: 1 matches. e1", find(Localizer.localize("R005", "Example Corporation")));
    assertEquals("query complete: 1 matches. e2", find(Localizer.localize("R006", "name3")));
    assertEquals("query complete: 2 matches. e1 e2", find("//xnode:Envelope[@xnode:owner=\"me\"]"));
    assertEquals("query complete: NO matches.", find("//uddi:nothing"));
  }

  @Test public void g18CheckContent() {
    sv.setDocument("<a><b></a>");
    assertFalse(sv.isWellFormed());
    sv.setDocument("<a><b/></a>");
    assertTrue(sv.isWellFormed());
  }

  @Test public void g20FieldChecks() {
    JTextField nid = (JTextField) comp(JTextField.class, 1);
    nid.setText(" ");
    nid.postActionEvent();
    assertEquals("node ID empty.", status());
    nid.setText("1x");
    nid.postActionEvent();
    assertEquals("invalid node ID '1x'.", status());
  }
}
