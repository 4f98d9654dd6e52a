// Stand-in for the Xindice database, written for this project: imports a folder tree as collections.
package org.apache.xindice.tools.command;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import org.apache.xindice.client.xmldb.DatabaseImpl;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.Resource;
import org.xmldb.api.modules.CollectionManagementService;
import org.xmldb.api.modules.XMLResource;

public class ImportTree {

  public boolean execute(Hashtable table) throws Exception {
    File dir = new File((String) table.get("filePath"));
    if (!dir.isDirectory()) return false;
    String uri = "xmldb:" + table.get("collection");
    String ext = (String) table.get("extension");
    load(new DatabaseImpl().getCollection(uri, null, null), dir, ext == null ? "" : ext);
    return true;
  }

  private void load(Collection parent, File dir, String ext) throws Exception {
    Collection c = parent.getChildCollection(dir.getName());
    if (c == null)
      c = ((CollectionManagementService) parent.getService("CollectionManagementService", "1.0")).createCollection(dir.getName());
    File[] fs = dir.listFiles();
    for (int i = 0; i < fs.length; i++) {
      String name = fs[i].getName();
      if (name.startsWith(".")) continue;
      if (fs[i].isDirectory()) {
        load(c, fs[i], ext);
      } else if (name.endsWith(ext)) {
        Resource r = c.createResource(name, XMLResource.RESOURCE_TYPE);
        r.setContent(new String(Files.readAllBytes(fs[i].toPath()), "UTF-8"));
        c.storeResource(r);
      }
    }
  }
}
