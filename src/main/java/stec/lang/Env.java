package stec.lang;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * 
 * The Env class is used to get environment variables set as
 * system properties that point to an environent file 
 * (-Denv=<path to file>)
 * 
 */
public class Env {

  /** storage for environent variables */
  private static Hashtable envs = null;

  /**
   * called from the getters to setup the environent variables the first time
   * 
   * @throws Exception
   */
  private static final void init() throws Exception {
    // Loads only once; after the first call the table stays as it is, even if it is empty or the
    // file later changes.
    if (envs != null)
      return;
    // The table is created before anything is read, so a missing property or file leaves it empty
    // and every get returns its default.
    envs = new Hashtable();
    String fileName = System.getProperty("env");
    if (fileName == null)
      return;
    File file = new File(fileName);
    if (!file.exists())
      return;
    BufferedReader is = null;
    try {
      is = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
      String line;
      int offset;
      while ((line = is.readLine()) != null) {
        // Splits at the first "=", so "a=b=c" gives key "a" and value "b=c". Neither side is
        // trimmed.
        offset = line.indexOf("=");
        // Lines with no "=" or starting with "=" are skipped; a repeated key keeps its last value.
        if (offset > 0)
          envs.put(line.substring(0, offset), line.substring(offset + 1));
      }
    } finally {
      if (is != null)
        is.close();
    }
  }

  /** 
   * Get an environment variable from a set of name=value in the property file
   * (which should be set with "-Denv=")
   * @param key name of the environement variable to return
   * @return the value of the environment or null
   * @exception Exception Security Error or IO error
   */
  public static String get(String key) throws Exception {
    return get(key, null);
  }

  /** 
   * Get an environment variable from a set of name=value in the property file
   * (which should be set with "-Denv=")
   * @param key name of the environement variable to return
   * @param value default to return
   * @return the value of the environment or the argument entered
   * @exception Exception Security Error or IO error
   */
  public static synchronized String get(String key, String value) throws Exception {
    if (envs == null)
      init();
    Object obj = null;
    if ((obj = envs.get(key)) == null)
      return value;
    return (String) obj;
  }

  /** 
   * Return the list of environments in the property file (which 
   * should be set with "-Denv=")
   * @return an Enumeration object with all the environment names. 
   * get the key for each element to return the value of each
   * @exception Exception Security Error or IO error
   */
  public static synchronized Enumeration envs() throws Exception {
    if (envs == null)
      init();
    return envs.keys();
  }
}
