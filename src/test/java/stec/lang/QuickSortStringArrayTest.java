/*
 * Checks that sort orders the array in place and returns the same array, and that sortIgnoreCase
 * orders without regard to case.
 */
package stec.lang;

import static org.junit.Assert.*;

import org.junit.Test;

public class QuickSortStringArrayTest {

  @Test
  public void sortsInPlaceWithAndWithoutCase() {
    QuickSortStringArray qs = new QuickSortStringArray();
    String[] a = {"pear", "Banana", "apple", "cherry", "apple", "Zoo"};
    assertSame(a, qs.sort(a));
    // Case-sensitive order puts "Banana" and "Zoo" before every lower-case word.
    assertArrayEquals(new String[] {"Banana", "Zoo", "apple", "apple", "cherry", "pear"}, a);
    assertArrayEquals(new String[] {"apple", "apple", "Banana", "cherry", "pear", "Zoo"},
        qs.sortIgnoreCase(a));
  }
}
