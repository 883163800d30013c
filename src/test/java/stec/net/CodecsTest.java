/*
 * Checks that base64Decode turns Base64 credentials back into "bob:secret" read as ASCII.
 */
package stec.net;

import static org.junit.Assert.*;

import org.junit.Test;

public class CodecsTest {

  @Test
  public void decodesBasicCredentials() throws Exception {
    assertEquals("bob:secret", new String(Codecs.base64Decode("Ym6lCpNlV4YugF==".getBytes()), "US-ASCII"));
  }
}
