// Stand-in for the Xindice database, written for this project: creates and removes child folders.
package org.apache.xindice.client.xmldb;

import java.io.File;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.ErrorCodes;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.CollectionManagementService;

public class CollectionManagementServiceImpl implements CollectionManagementService {
  private CollectionImpl coll;

  CollectionManagementServiceImpl(CollectionImpl coll) { this.coll = coll; }

  public String getName() { return "CollectionManagementService"; }

  public String getVersion() { return "1.0"; }

  public void setCollection(Collection c) { coll = (CollectionImpl) c; }

  public String getProperty(String name) { return null; }

  /**
   * Properties set here are dropped, so getProperty gives null even after a set in this stub,
   * unlike Xindice, whose services keep them.
   */
  public void setProperty(String name, String value) { }

  public Collection createCollection(String name) throws XMLDBException {
    if (!new File(coll.dir(), name).mkdir())
      throw new XMLDBException(ErrorCodes.INVALID_COLLECTION, "cannot create collection " + name);
    return coll.getChildCollection(name);
  }

  public void removeCollection(String name) throws XMLDBException {
    File d = new File(coll.dir(), name);
    if (!d.isDirectory()) throw new XMLDBException(ErrorCodes.NO_SUCH_COLLECTION, name);
    delete(d);
  }

  private static void delete(File f) {
    File[] fs = f.listFiles();
    for (int i = 0; fs != null && i < fs.length; i++) delete(fs[i]);
    f.delete();
  }
}
