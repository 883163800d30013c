package stec.iws;

import java.util.Enumeration;
import java.util.Hashtable;

import stec.lang.Env;

public final class RealmManager
{
    private static final String REALM = "realm.";
    private static final String REALM_MAPPING = "realm_mapping.";

    //
    // uri -> "realm&acls", from the realm_mapping.<uri> keys
    //
    static Hashtable realm_mappings = new Hashtable();

    //
    // name -> loaded and initialised Realm
    //
    static Hashtable realms = new Hashtable();

    public static void init()
        throws Exception
    {
        realm_mappings.clear();

        Enumeration e = Env.envs();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            if (key.startsWith(REALM_MAPPING)) {
                realm_mappings.put(key.substring(REALM_MAPPING.length()), Env.get(key));
            } else if (key.startsWith(REALM)) {
                // each defined realm is loaded at the start
                loadRealm(key.substring(REALM.length()));
            }
        }
    }

    public static void destroy()
    {
        synchronized (realms) {
            Enumeration e = realms.elements();
            while (e.hasMoreElements()) {
                try {
                    ((Realm) e.nextElement()).destroy();
                } catch (Exception ex) {}
            }
            realms.clear();
        }
    }

    //
    // the definition mapped to the longest uri that _uri starts with
    // (a plain string prefix), or null if none
    //
    public static String getRealm(String _uri)
    {
        String found = ServletManager.findLongest(realm_mappings, _uri);
        return (found == null) ? null : (String) realm_mappings.get(found);
    }

    //
    // the realm defined by realm.<name>=class?a=b&c=d, loaded once and
    // initialised with its parameters; null if the name is not defined
    //
    public static Realm loadRealm(String _name)
        throws Exception
    {
        synchronized (realms) {
            Realm realm = (Realm) realms.get(_name);
            if (realm != null)
                return realm;

            String definition = Env.get(REALM + _name);
            if (definition == null)
                return null;

            Object obj = iws.newInstance(definition);
            if (!(obj instanceof Realm))
                throw new ClassNotFoundException(iws.getClassName(definition));

            realm = (Realm) obj;
            realm.init(iws.getParameters(definition));
            realms.put(_name, realm);
            return realm;
        }
    }
}
