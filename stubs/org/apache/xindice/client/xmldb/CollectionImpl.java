// Stand-in for the Xindice database, written for this project: a collection is a folder.
package org.apache.xindice.client.xmldb;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.UUID;
import java.util.Vector;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.ErrorCodes;
import org.xmldb.api.base.Resource;
import org.xmldb.api.base.Service;
import org.xmldb.api.base.XMLDBException;

public class CollectionImpl implements Collection {
  final String path;
  private boolean open = true;

  CollectionImpl(String path) { this.path = path; }

  File dir() { return DatabaseImpl.file(path); }

  static XMLDBException error(Exception e) {
    return new XMLDBException(ErrorCodes.VENDOR_ERROR, e.toString(), e);
  }

  private String[] list(boolean dirs) {
    Vector v = new Vector();
    File[] fs = dir().listFiles();
    for (int i = 0; fs != null && i < fs.length; i++)
      if (dirs ? fs[i].isDirectory() : fs[i].isFile() && !fs[i].getName().startsWith(".")) v.add(fs[i].getName());
    String[] a = (String[]) v.toArray(new String[v.size()]);
    Arrays.sort(a);
    return a;
  }

  public String getName() { return dir().getName(); }

  public Collection getParentCollection() {
    int i = path.lastIndexOf('/');
    return i > 0 ? new CollectionImpl(path.substring(0, i)) : null;
  }

  public Service[] getServices() {
    return new Service[] {new XPathQueryServiceImpl(this), new CollectionManagementServiceImpl(this)};
  }

  public Service getService(String name, String version) {
    if (name.equals("XPathQueryService")) return new XPathQueryServiceImpl(this);
    return name.equals("CollectionManagementService") ? new CollectionManagementServiceImpl(this) : null;
  }

  public int getChildCollectionCount() { return list(true).length; }

  public String[] listChildCollections() { return list(true); }

  public Collection getChildCollection(String name) {
    return new File(dir(), name).isDirectory() ? new CollectionImpl(path + "/" + name) : null;
  }

  public int getResourceCount() { return list(false).length; }

  public String[] listResources() { return list(false); }

  /**
   * The type argument is ignored, so this stub always gives an XML resource; the XML:DB API also
   * defines binary resources, which this stub cannot create.
   */
  public Resource createResource(String id, String type) {
    return new XMLResourceImpl(this, id == null ? createId() : id, null);
  }

  public void storeResource(Resource r) throws XMLDBException {
    try {
      Files.write(new File(dir(), r.getId()).toPath(), ((String) r.getContent()).getBytes("UTF-8"));
    } catch (java.io.IOException e) {
      throw error(e);
    }
  }

  public void removeResource(Resource r) throws XMLDBException {
    if (!new File(dir(), r.getId()).delete()) throw new XMLDBException(ErrorCodes.NO_SUCH_RESOURCE, r.getId());
  }

  public Resource getResource(String id) throws XMLDBException {
    File f = new File(dir(), id);
    if (!f.isFile()) return null;
    try {
      return new XMLResourceImpl(this, id, new String(Files.readAllBytes(f.toPath()), "UTF-8"));
    } catch (java.io.IOException e) {
      throw error(e);
    }
  }

  public String createId() { return UUID.randomUUID().toString(); }

  public boolean isOpen() { return open; }

  /**
   * Only a flag is cleared here, and every other method keeps working after close; the XML:DB API
   * defines COLLECTION_CLOSED for calls on a closed collection.
   */
  public void close() { open = false; }

  public String getProperty(String name) { return null; }

  public void setProperty(String name, String value) { }
}
