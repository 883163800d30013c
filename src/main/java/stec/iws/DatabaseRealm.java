/*
 * Authenticates users and client machines against access-control tables in a JDBC database,
 * holding one connection for the realm's lifetime. init opens the connection from the driver, url,
 * user and password parameters, and destroy closes it. authenticateUser first checks the user's
 * name and password against Users, then walks a comma-separated list of ACL entries and lets the
 * first one that applies to the user decide the result. authenticateComputer does the same for a
 * host name or address, with no credential check. Either way the chosen ACL's numeric ID is
 * resolved through Select_ACL and its rights are read from Select_ACLRights.
 */
package stec.iws;

import java.security.Principal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

import stec.lang.DString;

public final class DatabaseRealm extends Realm
{
    /**
     * Single connection shared by every query method; it is null before init succeeds and after
     * destroy.
     */
    private Connection connection = null;

    // public members

    public final void init(Hashtable init_parameters) throws Exception
    {
        // Any failure here, including a missing driver or url parameter, closes whatever was
        // opened and resets the base realm before the exception is rethrown.
        try
        {
            super.init(init_parameters);

            Object obj = init_parameters.get("driver");
            if (obj == null)
            {
                throw new Exception(iws.local_strings.getLocalString("err.field_was_not_found", "driver"));
            }
            // Parameter values arrive as String arrays, and only the first element is used.
            String driver = ((String[]) obj)[0];

            obj = init_parameters.get("url");
            if (obj == null)
            {
                throw new Exception(iws.local_strings.getLocalString("err.field_was_not_found", "url"));
            }
            String url = ((String[]) obj)[0];

            obj = init_parameters.get("user");
            String username, password;

            if (obj == null)
            {
                // A missing user or password parameter becomes an empty string, so drivers that
                // need no credentials still connect.
                username = "";
            }
            else
            {
                username = ((String[]) obj)[0];
            }

            obj = init_parameters.get("password");
            if (obj == null)
            {
                password = "";
            }
            else
            {
                password = ((String[]) obj)[0];
            }

            // Loading the driver class lets DriverManager find it for the url on the next line.
            Class.forName(driver);

            this.connection = DriverManager.getConnection(url, username, password);
            // Auto-commit is on, so each query stands alone and no transaction is ever left open.
            this.connection.setAutoCommit(true);
        }
        catch (Exception ex)
        {
            destroy();
            throw ex;
        }
    }

    public final synchronized void destroy()
    {
        // The finally block makes super.destroy run even if closing the connection throws
        // something that is not an Exception.
        try
        {
            if (this.connection != null)
            {
                try
                {
                    this.connection.close();
                }
                catch (Exception ex)
                {
                    // Ignore
                }

                // Clearing the field lets destroy be called again, as init's error path does,
                // without a second close.
                this.connection = null;
            }
        }
        finally
        {
            super.destroy();
        }
    }

    public final boolean authenticateUser(String _acls, String _username, String _password, String _method) throws Exception
    {
        // Check username and password first.
        if (!isValid(_username, _password))
        {
            return false;
        }

        // Entries are tried in the order listed. The first one that applies decides, so a matching
        // entry without the right returns false even if a later entry would allow it. For
        // "group.admins, user.bob", if bob is in admins, only the rights of group.admins are
        // checked.
        int size = DString.dcount(_acls, ',');
        for (int i = 0; i < size; i++)
        {
            String acl = DString.extract(_acls, ',', i).trim();
            int id = checkACL(acl, _username);
            if (id != -1)
            {
                return canAccess(id, _method);
            }
        }
        return false;
    }

    // private members
    private final boolean isValid(String _username, String _password) throws SQLException
    {
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try
        {
            // The username and password are bound as parameters. Any matching row counts as valid.
            StringBuffer sb = new StringBuffer("SELECT ID FROM Users WHERE Username = ?");
            sb.append(" and Password = ?");

            stmt = this.connection.prepareStatement(sb.toString());
            stmt.setString(1, _username);
            stmt.setString(2, _password);

            rs = stmt.executeQuery();
            if (rs.next())
            {
                return true;
            }
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (Exception ex)
                {
                    // ignore
                }
            }
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                }
                catch (Exception ex)
                {
                    // ignore
                }
            }
        }
        return false;
    }

    /**
     * Returns the ACL's ID from Select_ACL only if the entry is registered and applies to the
     * user; otherwise -1.
     */
    private final int checkACL(String _acl, String _username) throws Exception
    {
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try
        {
            stmt = this.connection.prepareStatement("SELECT ID FROM Select_ACL WHERE ACL = ?");
            stmt.setString(1, _acl);

            rs = stmt.executeQuery();
            if (rs.next())
            {
                int id = rs.getInt(1);

                // The entry is expected in type.value form, split at the first dot: "user.bob"
                // gives type "user" and value "bob".
                int offset = _acl.indexOf('.');
                String type = _acl.substring(0, offset);
                String value = _acl.substring(offset + 1);

                // Type names are compared case-sensitively here. A type other than group or user
                // falls through to -1.
                if (type.equals("group"))
                {
                    if (checkGroup(value, _username))
                    {
                        return id;
                    }
                    return -1;
                }
                else if (type.equals("user"))
                {
                    // User names must match exactly, case included.
                    if (value.equals(_username))
                    {
                        return id;
                    }
                }
            }
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (Exception ex)
                {
                    // ignore
                }
            }
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                }
                catch (Exception ex)
                {
                    // ignore
                }
            }
        }
        return -1;
    }

    /**
     * Looks up the group's ID by name and the user's ID by username, then requires a GroupMembers
     * row pairing the two. A row comes back only if both exist and are linked.
     */
    public final boolean checkGroup(String _groupname, String _username) throws Exception
    {
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try
        {
            StringBuffer sb = new StringBuffer("SELECT Username FROM Users WHERE ID = ");
            sb.append("(SELECT User_ID FROM GroupMembers WHERE Group_ID = ");
            sb.append("(SELECT ID FROM Groups WHERE Groupname = ?");
            sb.append(") and User_ID = ");
            sb.append("(SELECT ID FROM Users WHERE Username = ?");
            sb.append("))");

            stmt = this.connection.prepareStatement(sb.toString());
            stmt.setString(1, _groupname);
            stmt.setString(2, _username);

            rs = stmt.executeQuery();
            if (rs.next())
            {
                return true;
            }
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (Exception ex)
                {
                    // ignore
                }
            }
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                }
                catch (Exception ex)
                {
                    // ignore
                }
            }
        }
        return false;
    }

    /**
     * Reads every right stored for the ACL ID and grants access on the first one that is "*" or
     * that matches the method ignoring case. For example, a right of "get" allows "GET". No rows
     * means no access.
     */
    private final boolean canAccess(int _id, String _method) throws Exception
    {
        ResultSet rs = null;
        Statement stmt = null;

        try
        {
            stmt = this.connection.createStatement();

            // Concatenating is limited to an int ID, so no caller text enters this statement.
            rs = stmt.executeQuery("SELECT Access_Right FROM Select_ACLRights WHERE ID = " + _id);
            while (rs.next())
            {
                String right = rs.getString(1);
                if (right.equals("*") || right.equalsIgnoreCase(_method))
                {
                    return true;
                }
            }
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (Exception ex)
                {
                    // ignore
                }
            }
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                }
                catch (Exception ex)
                {
                    // ignore
                }
            }
        }
        return false;
    }

    /**
     * Like authenticateUser, the first ACL entry that applies decides the result, but no
     * credentials are checked; only the host name or address must match.
     */
    public final boolean authenticateComputer(String _acls, String _hostname, String _ip_address, String _method) throws Exception
    {
        int size = DString.dcount(_acls, ',');
        for (int i = 0; i < size; i++)
        {
            String acl = DString.extract(_acls, ',', i).trim();
            int id = checkACL(acl, _hostname, _ip_address);
            if (id != -1)
            {
                if (canAccess(id, _method))
                {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Unlike the user variant, the entry is matched against the caller before the database is
     * queried, so entries that cannot apply never cost a query.
     */
    private final int checkACL(String _acl, String _host, String _addr) throws Exception
    {
        // As in the user variant, the entry must contain a dot; the text after it is the host
        // name, address or range to compare.
        int offset = _acl.indexOf('.');
        String type = _acl.substring(0, offset);
        String value = _acl.substring(offset + 1);

        // match the ACL entry against the host name, address or address range.
        if (type.equalsIgnoreCase("hostname"))
        {
            if (!value.equalsIgnoreCase(_host))
            {
                return -1;
            }
        }
        else if (type.equalsIgnoreCase("ip_address"))
        {
            if (!value.equalsIgnoreCase(_addr))
            {
                return -1;
            }
        }
        else if (type.equalsIgnoreCase("ip_range"))
        {
            // The range test is delegated to checkRange with the text after the dot and the
            // caller's address.
            if (!checkRange(value, _addr))
            {
                return -1;
            }
        }
        else
        {
            return -1;
        }

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try
        {
            stmt = this.connection.prepareStatement("SELECT ID FROM Select_ACL WHERE ACL = ?");
            stmt.setString(1, _acl);

            rs = stmt.executeQuery();
            // A matching entry still yields -1 if it is not registered in Select_ACL.
            if (rs.next())
            {
                return rs.getInt(1);
            }
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (Exception ex)
                {
                    // ignore
                }
            }
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                }
                catch (Exception ex)
                {
                    // ignore
                }
            }
        }
        return -1;
    }

    /**
     * Wraps the name in a PrincipalImpl without any database lookup, so callers should
     * authenticate first.
     */
    public final Principal getPrincipal(String username)
    {
        return new PrincipalImpl(username);
    }
}
