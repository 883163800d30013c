package stec.lang;

/**
 * DString works on delimited strings: a string seen as fields separated by
 * a delimiter, such as "a,b,c"
 */
public final class DString {

  /**
   * count the fields of a delimited string
   *
   * @param _string delimited string
   * @param _delimiter field separator
   * @return 0 for an empty (or null) string, else number of delimiters + 1
   */
  public static int dcount(String _string, char _delimiter) {
    return dcount(_string, String.valueOf(_delimiter));
  }

  /**
   * count the fields of a delimited string
   *
   * @param _string delimited string
   * @param _delimiter field separator
   * @return 0 for an empty (or null) string, else number of delimiters + 1
   */
  public static int dcount(String _string, String _delimiter) {
    if (_string == null || _string.length() == 0)
      return 0;
    // An empty delimiter separates nothing, so the whole string is one field.
    if (_delimiter == null || _delimiter.length() == 0)
      return 1;
    int count = 1;
    int offset = 0;
    // Delimiters are counted without overlap, left to right.
    while ((offset = _string.indexOf(_delimiter, offset)) >= 0) {
      count++;
      offset += _delimiter.length();
    }
    return count;
  }

  /**
   * extract a field of a delimited string
   *
   * @param _string delimited string
   * @param _delimiter field separator
   * @param _field 0-based number of the field
   * @return the field, "" for an empty field, or null past the last field
   */
  public static String extract(String _string, char _delimiter, int _field) {
    return extract(_string, String.valueOf(_delimiter), _field);
  }

  /**
   * extract a field of a delimited string
   *
   * @param _string delimited string
   * @param _delimiter field separator
   * @param _field 0-based number of the field
   * @return the field, "" for an empty field, or null past the last field
   */
  public static String extract(String _string, String _delimiter, int _field) {
    // An empty string has no field at all, so even field 0 is past the last.
    if (_field < 0 || _field >= dcount(_string, _delimiter))
      return null;
    if (_delimiter == null || _delimiter.length() == 0)
      return _string;
    int start = 0;
    for (int i = 0; i < _field; i++)
      start = _string.indexOf(_delimiter, start) + _delimiter.length();
    int end = _string.indexOf(_delimiter, start);
    // The last field runs to the end of the string.
    if (end < 0)
      end = _string.length();
    return _string.substring(start, end);
  }
}
