/*
 * Checks on a new temp database for each test that XNodeStoreImpl throws XNodeException when a
 * node ID is added twice and when a missing node is modified.
 */
package com.sun.xnode;

import com.sun.xnode.util.ErrorHandler;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

public class XNodeStoreImplTest {

  XNodeStoreImpl xns;

  /**
   * Each test gets a new folder, connects and creates collection c before the test body runs.
   */
  @Before public void setUp() throws Exception {
    File home = Files.createTempDirectory("xdb").toFile();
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
}
