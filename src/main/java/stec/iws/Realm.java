/*
 * Base for realms that authenticate users and computers and check group membership. init keeps the
 * realm's definition parameters for subclasses. checkRange, with toNumber, lets a subclass test an
 * IPv4 address against a range.
 */
package stec.iws;

import java.security.Principal;
import java.util.Hashtable;

public abstract class Realm
{
    //
    // the parameters given in the realm.<name> definition
    //
    protected Hashtable init_parameters;

    public void init(Hashtable _parameters)
        throws Exception
    {
        init_parameters = _parameters;
    }

    public void destroy()
    {
    }

    //
    // true if _address lies in _range, given as "a.b.c.d-e.f.g.h"
    // (both ends included); false for anything that is not IPv4
    //
    protected boolean checkRange(String _range, String _address)
    {
        if (_range == null || _address == null)
            return false;

        int offset = _range.indexOf('-');
        if (offset == -1)
            return false;

        long low = toNumber(_range.substring(0, offset).trim());
        long high = toNumber(_range.substring(offset + 1).trim());
        // The address is trimmed like the two ends, so surrounding spaces do not make it fail.
        long address = toNumber(_address.trim());
        if (low == -1 || high == -1 || address == -1)
            return false;

        return address >= low && address <= high;
    }

    //
    // the IPv4 address "a.b.c.d" as a number, or -1 if it is not one
    //
    private static long toNumber(String _address)
    {
        long result = 0;
        // -1 means no digit yet in the current octet, so an empty octet such as the one in
        // "1..2.3" is rejected.
        int part = -1;
        int parts = 0;

        for (int i = 0; i <= _address.length(); i++) {
            // A virtual '.' after the last character closes the final octet.
            char c = (i < _address.length()) ? _address.charAt(i) : '.';
            if (c == '.') {
                if (part == -1)
                    return -1;
                // Each octet shifts the result left 8 bits; four octets fill 32 bits, which a long
                // holds without going negative.
                result = (result << 8) | part;
                parts++;
                part = -1;
            } else if (c >= '0' && c <= '9') {
                part = (part == -1) ? (c - '0') : (part * 10 + (c - '0'));
                if (part > 255)
                    return -1;
            } else {
                return -1;
            }
        }

        // "1.2.3" or "1.2.3.4.5" gives -1.
        return (parts == 4) ? result : -1;
    }

    public abstract boolean authenticateUser(String _acls, String _username, String _password, String _method)
        throws Exception;

    public abstract boolean authenticateComputer(String _acls, String _hostname, String _ip_address, String _method)
        throws Exception;

    public abstract boolean checkGroup(String _groupname, String _username)
        throws Exception;

    public abstract Principal getPrincipal(String _username);
}
