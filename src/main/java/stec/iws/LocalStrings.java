package stec.iws;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

//
// The server's messages, from stec/iws/LocalStrings.properties.
//
public final class LocalStrings
{
    private ResourceBundle bundle;

    public LocalStrings()
    {
        bundle = ResourceBundle.getBundle("stec.iws.LocalStrings");
    }

    //
    // the message for _key with its {n} filled from _args (MessageFormat);
    // the key itself if there is no such message
    //
    public String getLocalString(String _key, Object... _args)
    {
        String pattern;
        try {
            pattern = bundle.getString(_key);
        } catch (MissingResourceException ex) {
            return _key;
        }
        return MessageFormat.format(pattern, _args);
    }
}
