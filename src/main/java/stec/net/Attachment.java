package stec.net;

/**
 * Attachment holds a file attached to a Message
 */
public final class Attachment {

  /** file name shown to the receiver */
  public String name;
  /** description of the file or null */
  public String description;
  /** content of the file, already as base64 text */
  public byte[] item;

  /**
   * create an attachment
   *
   * @param _name file name shown to the receiver
   * @param _description description of the file or null
   * @param _item content of the file, already as base64 text
   */
  public Attachment(String _name, String _description, byte[] _item) {
    name = _name;
    description = _description;
    item = _item;
  }
}
