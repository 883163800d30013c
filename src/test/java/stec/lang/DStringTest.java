/*
 * Checks counting and extracting delimited fields with a one-character and a multi-character
 * delimiter.
 */
package stec.lang;

import static org.junit.Assert.*;

import org.junit.Test;

public class DStringTest {

  @Test
  public void countsAndExtractsFields() {
    // An empty string has no fields, and extracting field 0 gives null.
    assertEquals(0, DString.dcount("", ','));
    assertNull(DString.extract("", ',', 0));
    // Adjacent delimiters make an empty middle field, so "a,,b" has three fields.
    assertEquals(3, DString.dcount("a,,b", ','));
    assertEquals("a", DString.extract("a,,b", ',', 0));
    assertEquals("", DString.extract("a,,b", ',', 1));
    assertEquals("b", DString.extract("a,,b", ',', 2));
    assertNull(DString.extract("a,,b", ',', 3));
    // A string without the delimiter is one field.
    assertEquals(1, DString.dcount("abc", ","));
    assertEquals(0, DString.dcount("", "<>"));
    // "a<>b<><>c" splits into a, b, "", c: four fields; index 4 is past the end and gives null.
    assertEquals(4, DString.dcount("a<>b<><>c", "<>"));
    assertEquals("b", DString.extract("a<>b<><>c", "<>", 1));
    assertEquals("", DString.extract("a<>b<><>c", "<>", 2));
    assertEquals("c", DString.extract("a<>b<><>c", "<>", 3));
    assertNull(DString.extract("a<>b<><>c", "<>", 4));
  }
}
