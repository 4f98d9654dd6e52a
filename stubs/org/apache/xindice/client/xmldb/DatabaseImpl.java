// Stand-in for the Xindice database, written for this project: XML:DB on plain folders and files.
package org.apache.xindice.client.xmldb;

import java.io.File;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.Database;
import org.xmldb.api.base.XMLDBException;

public class DatabaseImpl implements Database {

  public static File file(String path) {
    return new File(System.getProperty("xindice.db.home", "db"), path);
  }

  /** "[xmldb:]xindice-embed:///db/uddi" or "xindice://host:port/db/uddi" -> "/db/uddi". */
  public static String path(String uri) {
    String s = uri.substring(uri.indexOf(':', uri.startsWith("xmldb:") ? 6 : 0) + 1);
    if (s.startsWith("//")) {
      int i = s.indexOf('/', 2);
      s = i < 0 ? "" : s.substring(i);
    }
    while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
    return s;
  }

  public String getName() { return "xindice,xindice-embed"; }

  public boolean acceptsURI(String uri) {
    return uri.startsWith("xmldb:xindice") || uri.startsWith("xindice");
  }

  public Collection getCollection(String uri, String user, String password) throws XMLDBException {
    String path = path(uri);
    // the database's root collection, such as /db, always exists, as in an embedded database
    if (path.lastIndexOf('/') == 0) file(path).mkdirs();
    return file(path).isDirectory() ? new CollectionImpl(path) : null;
  }

  public String getConformanceLevel() { return "0"; }

  public String getProperty(String name) { return null; }

  public void setProperty(String name, String value) { }
}
