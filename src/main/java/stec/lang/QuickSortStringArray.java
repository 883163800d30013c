package stec.lang;

/**
 * QuickSortStringArray sorts String arrays with the quick sort algorithm
 */
public final class QuickSortStringArray extends QuickSort {

  /**
   * Each sort call sets this before sorting, so one instance shared by concurrent sorts can mix
   * the two modes.
   */
  boolean ignoreCase;

  /**
   * sort a string array
   * @param results string array to sort
   * @return sorted array
   */
  public final String[] sort(String[] results) {
    ignoreCase = false;
    // The array is sorted in place and returned itself.
    return (String[]) super.sort(results);
  }

  /**
   * sort a string array
   * @param results string array to sort
   * @return sorted array
   */
  public final String[] sortIgnoreCase(String[] results) {
    ignoreCase = true;
    return (String[]) super.sort(results);
  }

  /* (non-Javadoc)
   * @see stec.lang.QuickSort#compare(java.lang.Object, java.lang.Object)
   */
  public final int compare(Object one, Object two) {
    if (ignoreCase) {
      // Lowercases with the default locale; a null element throws NullPointerException here and in
      // the plain compare.
      return ((String)one).toLowerCase().compareTo(((String)two).toLowerCase());
    } else {
      return ((String)one).compareTo((String)two);
    }
  }

  /* (non-Javadoc)
   * @see stec.lang.QuickSort#count(java.lang.Object)
   */
  public final int count(Object results) {
    return ((String[])results).length;
  }

  /* (non-Javadoc)
   * @see stec.lang.QuickSort#extract(java.lang.Object, int)
   */
  public final Object extract(Object results, int pos) {
    return ((String[])results)[pos];
  }

  /* (non-Javadoc)
   * @see stec.lang.QuickSort#replace(java.lang.Object, int, java.lang.Object)
   */
  public final void replace(Object results, int pos, Object newValue) {
    ((String[])results)[pos] = (String)newValue;
  }
  
}
