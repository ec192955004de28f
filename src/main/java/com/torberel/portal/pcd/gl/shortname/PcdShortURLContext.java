package com.torberel.portal.pcd.gl.shortname;

import com.torberel.portal.pcd.gl.PcdInitialContextFactory;
import com.torberel.portal.pcd.gl.PcdObjectFactory;
import com.torberel.portal.pcd.gl.url.BaseURLContext;

import java.util.Hashtable;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * The "pcdshort:" scheme: "pcdshort:" followed by the escaped short name of a "pcd:" URL (see
 * IPcdUtils.convertUrlToShortName and escapeShortName), optionally followed by "/" and a path
 * below that object.
 */
public class PcdShortURLContext extends BaseURLContext {

  public PcdShortURLContext(Hashtable environment) {
    super(environment);
  }

  protected InitialContextFactory getInitialContextFactory() {
    return new PcdInitialContextFactory();
  }

  protected String getSchemaPrefix() {
    return "pcdshort:";
  }

  /**
   * Turns the short name back into the "pcd:" URL it stands for.
   */
  protected String getPathOfUrl(String url) throws NamingException {
    String rest = super.getPathOfUrl(url);
    // Only the part before the first "/" is the short name. The rest, slash included, is appended
    // unchanged to the resolved path.
    int slash = rest.indexOf('/');
    String shortName = slash < 0 ? rest : rest.substring(0, slash);
    PcdObjectFactory factory = PcdObjectFactory.getInstance();
    String pcdUrl = factory.convertShortNameToUrl(factory.unescapeShortName(shortName));
    // A short name with no mapping, or one that maps to a URL of another scheme, is reported as
    // not found.
    if (pcdUrl == null || !pcdUrl.startsWith("pcd:")) {
      throw new NameNotFoundException("Unknown short name: " + shortName);
    }
    // The path is returned without the "pcd:" scheme, followed by the remainder kept above.
    return pcdUrl.substring("pcd:".length()) + (slash < 0 ? "" : rest.substring(slash));
  }
}
