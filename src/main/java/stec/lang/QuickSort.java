package stec.lang;

/**
 * QuickSort implements quick sort algorithm
 */
public abstract class QuickSort {

  /**
   * compare two elements in list
   *
   * @param one one element of list to compare
   * @param two two element of list to compare
   * @return compare value as (one - two)
   */
  public abstract int compare(Object one, Object two);

  /**
   * get size of list to sort
   *
   * @return size of list
   */
  public abstract int count(Object results);

  /**
   * get pos element value
   *
   * @param results list of data
   * @param pos pos element of list
   * @return pos element value
   */
  public abstract Object extract(Object results, int pos);

  /**
   * set new value for element at pos position
   *
   * @param results list of data
   * @param pos pos element of list
   * @param newValue new element value
   */
  public abstract void replace(Object results, int pos, Object newValue);

  /**
   * sort list
   *
   * @return sorted list
   */
  public Object sort(Object results) {
    if (results == null) {
      return null;
    }
    int size = count(results);
    // A list of 0 or 1 element is returned untouched.
    if (size < 2) {
      return results;
    }
    return sort(results, 0, size - 1);
  }

  /**
   * sort list
   *
   * @return sorted list
   */
  private Object sort(Object results, int sOffset, int eOffset) {
    int i = sOffset;
    int j = eOffset;
    // The pivot is held as a value, not a position, so swaps can't move it. A range of 0..4 takes
    // element 2.
    Object pivot = extract(results, (sOffset + eOffset) / 2);

    while (true) {
      // Both scans stop at an element equal to the pivot, so compare must return 0 for equal
      // elements or the indexes run past the range.
      while (compare(extract(results, i), pivot) < 0) {
        i++;
      }

      while (compare(pivot, extract(results, j)) < 0) {
        j--;
      }

      if (i <= j) {
        Object tObject;

        tObject = extract(results, i);
        replace(results, i, extract(results, j));
        replace(results, j, tObject);
        i++;
        j--;
      }

      if (i > j) {
        break;
      }
    }
    // Sorts in place; the same list object is returned.
    if (sOffset < j)
      results = sort(results, sOffset, j);
    if (i < eOffset)
      results = sort(results, i, eOffset);
    return results;
  }
}
