package stec.lang;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;

import org.junit.Test;

public class EnvTest {

  /** Env caches its file once per JVM, so every assertion is in this one method. */
  @Test
  public void readsNameValueLinesFromTheEnvFile() throws Exception {
    File file = File.createTempFile("env", ".properties");
    file.deleteOnExit();
    FileWriter w = new FileWriter(file);
    w.write("port=8080\na=b=c\nno equals sign\n");
    w.close();
    // Another test class may have loaded Env already in this JVM: empty its cache and put it back.
    Field cache = Env.class.getDeclaredField("envs");
    cache.setAccessible(true);
    Object saved = cache.get(null);
    String savedProperty = System.getProperty("env");
    cache.set(null, null);
    System.setProperty("env", file.getPath());
    try {
      assertEquals("8080", Env.get("port"));
      assertEquals("b=c", Env.get("a"));
      assertNull(Env.get("missing"));
      assertEquals("x", Env.get("missing", "x"));
      assertEquals("8080", Env.get("port", "x"));
      assertEquals(new HashSet(java.util.Arrays.asList(new String[] {"port", "a"})),
          new HashSet(Collections.list(Env.envs())));
    } finally {
      cache.set(null, saved);
      if (savedProperty == null)
        System.clearProperty("env");
      else
        System.setProperty("env", savedProperty);
    }
  }
}
