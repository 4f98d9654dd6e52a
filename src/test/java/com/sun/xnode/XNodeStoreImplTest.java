package com.sun.xnode;

import static org.junit.Assert.*;

import com.sun.xnode.util.ErrorHandler;
import com.sun.xnode.util.Localizer;
import com.sun.xnode.util.XNodeWriter;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Iterator;

import org.junit.Before;
import org.junit.Test;

public class XNodeStoreImplTest {

  static final String BE = "<businessEntity xmlns=\"urn:uddi-org:api_v2\"><name>{0}</name></businessEntity>";
  XNodeStoreImpl xns;

  @Before public void setUp() throws Exception {
    File home = Files.createTempDirectory("xdb").toFile();
    new File(home, "db").mkdir();
    System.setProperty("xindice.db.home", home.getPath());
    xns = new XNodeStoreImpl(new ErrorHandler(), null, 0);
    xns.connect(0);
    xns.createCollection("c", true);
  }

  @Test(expected = XNodeException.class) public void duplicateId() throws Exception {
    xns.addXNode("c", "n", "o", "<a/>");
    xns.addXNode("c", "n", "o", "<b/>");
  }

  @Test(expected = XNodeException.class) public void modifyMissing() throws Exception {
    xns.modifyXNode("c", "n", "o", "<a/>");
  }

  @Test public void envelopeIsUnwrappedAndCreatedKept() throws Exception {
    XNode x = xns.addXNode("c", "n", "o", "<u:a xmlns:u=\"urn:u\"><u:b/></u:a>");
    StringWriter w = new StringWriter();
    new XNodeWriter(w).serialize(xns.getXNode("c", "n"));
    Thread.sleep(1100);
    XNode m = xns.modifyXNode("c", "n", "p", w.toString());
    XNode g = xns.getXNode("c", "n");
    assertEquals(x.getCreated(), g.getCreated());
    assertEquals(m.getModified(), g.getModified());
    assertFalse(g.getCreated().equals(g.getModified()));
    assertEquals("p", g.getOwner());
    assertEquals("urn:u", g.getContent().getNamespaceURI());
    assertEquals("a", g.getContent().getLocalName());
    assertNull(xns.getXNode("c", "none"));
  }

  @Test public void queryWithNamespaces() throws Exception {
    xns.setNamespace("uddi", "urn:uddi-org:api_v2");
    xns.setNamespace(XNode.XMLNS_pfx, XNode.XMLNS_uri);
    xns.addXNode("c", "k1", "o", BE.replace("{0}", "Acme"));
    xns.addXNode("c", "k2", "o", BE.replace("{0}", "Other"));
    Iterator ids = xns.queryXNode("c", Localizer.localize("R005", "Acme"));
    assertEquals("k1", ids.next());
    assertFalse(ids.hasNext());
    ids = xns.queryXNode("c", "//xnode:Envelope");
    assertEquals("k1", ids.next());
    assertEquals("k2", ids.next());
    assertNull(xns.queryXNode("c", Localizer.localize("R005", "None")));
  }
}
