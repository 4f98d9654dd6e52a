// Stand-in for the Xindice database, written for this project: a list of query results.
package org.apache.xindice.client.xmldb;

import java.util.Vector;
import org.xmldb.api.base.ErrorCodes;
import org.xmldb.api.base.Resource;
import org.xmldb.api.base.ResourceIterator;
import org.xmldb.api.base.ResourceSet;
import org.xmldb.api.base.XMLDBException;

public class ResourceSetImpl implements ResourceSet {
  private final Vector list = new Vector();

  public Resource getResource(long i) { return (Resource) list.get((int) i); }

  public void addResource(Resource r) { list.add(r); }

  public void removeResource(long i) { list.remove((int) i); }

  public long getSize() { return list.size(); }

  public void clear() { list.clear(); }

  public ResourceIterator getIterator() {
    return new ResourceIterator() {
      int i = 0;
      public boolean hasMoreResources() { return i < list.size(); }
      public Resource nextResource() { return (Resource) list.get(i++); }
    };
  }

  /**
   * This stub always throws NOT_IMPLEMENTED, while the XML:DB API defines this call as giving all
   * members joined in one XML resource.
   */
  public Resource getMembersAsResource() throws XMLDBException {
    throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED);
  }
}
