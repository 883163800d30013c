package stec.net;

import java.util.Base64;

/**
 * Codecs holds the encoders and decoders used by the network classes
 */
public final class Codecs {

  /**
   * decode base64 data
   *
   * @param _data base64 text as bytes
   * @return the decoded bytes
   * @exception IllegalArgumentException if the data is not valid base64
   */
  public static byte[] base64Decode(byte[] _data) {
    // The MIME decoder skips line breaks and any other character outside the base64 alphabet.
    return Base64.getMimeDecoder().decode(_data);
  }
}
