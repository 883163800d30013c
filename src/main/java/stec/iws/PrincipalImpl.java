/*
 * A Principal that is only a name; two instances are equal when their names are equal or both
 * null.
 */
package stec.iws;

import java.security.Principal;

public final class PrincipalImpl implements Principal
{
    private String name;

    public PrincipalImpl(String _name)
    {
        name = _name;
    }

    public final String getName()
    {
        return name;
    }

    public final boolean equals(Object _obj)
    {
        if (!(_obj instanceof PrincipalImpl))
            return false;
        String other = ((PrincipalImpl) _obj).name;
        // The null-aware comparison matches hashCode, which gives 0 for a null name.
        return (name == null) ? (other == null) : name.equals(other);
    }

    public final int hashCode()
    {
        return (name == null) ? 0 : name.hashCode();
    }

    public final String toString()
    {
        return name;
    }
}
