/*
 * Runs a server process with security on and checks that realm mappings let requests in or refuse
 * them by user, group, client address and the methods each entry lists. Tests either fill the
 * object stores under the server's databases directory or build an H2 database in MariaDB mode
 * from the shipped schema script, then send requests with Basic credentials. The server sits in a
 * field so the @After method stops it even when an assertion fails first. checkUsers is shared by
 * the object-store realm and the database realm, so both must give the same answers for the same
 * users.
 */
package stec.iws;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Base64;

import org.junit.After;
import org.junit.Test;

import stec.xpos.ObjectStore;

public class SecurityTest
{
	/**
	 * Null until a test starts a server; stop() skips a null value so a test that fails before
	 * starting does not throw a second time.
	 */
	TestServer server;

	@After
	public void stop() throws Exception
	{
		if (server != null) server.stop();
	}

	/**
	 * Builds a Basic Authorization header from "user:password"; getBytes uses the platform
	 * charset, which is enough for the ASCII credentials used here.
	 */
	static String auth(String _user)
	{
		return "Authorization: Basic " + Base64.getEncoder().encodeToString(_user.getBytes());
	}

	String post(String _path, String _user) throws Exception
	{
		// The zero Content-Length and Connection: close let the server answer an empty POST and
		// then close, which send waits for.
		return server.send("POST " + _path + " HTTP/1.1\r\nHost: x\r\nConnection: close\r\nContent-Length: 0\r\n" + auth(_user) + "\r\n\r\n");
	}

	void put(String _store, String _key, String _value) throws Exception
	{
		// Writes one key and value into the named store file under the server's directory while
		// the server runs; the checks after these puts expect the running server to see the
		// entries.
		ObjectStore.open(new File(server.dir, "databases/" + _store + ".store").getPath(), false).put(_key, _value);
	}

	// bob may GET, carol (group staff, a ':' in her password) may GET and POST
	void checkUsers(String _realm) throws Exception
	{
		// bob's ACL entry lists only GET, so this GET succeeds and isUserInRole("staff") reports
		// false.
		String bob = server.get("/test", auth("bob:secret"));
		assertTrue(bob, bob.contains("user=bob") && bob.contains("principal=bob") && bob.contains("staff=false"));
		String wrong = server.get("/test", auth("bob:nope"));
		// A wrong password gives 401 with a Basic challenge naming the realm from the mapping;
		// toLowerCase makes the header-name match case-insensitive.
		assertTrue(wrong, wrong.startsWith("HTTP/1.1 401") && wrong.toLowerCase().contains("www-authenticate: basic realm=\"" + _realm + "\""));
		// POST is refused for bob because his rights list holds no POST.
		assertTrue(post("/test", "bob:secret").startsWith("HTTP/1.1 401"));
		// The credentials "carol:p:w" must split at the first colon only, giving user carol and
		// password "p:w".
		String carol = post("/test", "carol:p:w");
		// carol gets POST through her group staff, whose ACL entry lists GET,POST.
		assertTrue(carol, carol.contains("user=carol") && carol.contains("principal=carol") && carol.contains("staff=true"));
	}

	@Test
	public void posRealmChecksUsersGroupsAndRights() throws Exception
	{
		// /test maps to realm pos with the entries user.bob and group.staff; /test/undefined names
		// a realm none that no setting declares; /test/bare has no "&" entry list.
		server = new TestServer("security=y", "realm.pos=stec.iws.PosRealm", "realm_mapping./test=pos&user.bob,group.staff",
			"realm_mapping./test/undefined=none&user.bob", "realm_mapping./test/bare=pos");
		// Starting with security on must create each of these five store files.
		for (String store : new String[] {"acls", "users", "groups", "computers", "rights"})
			assertTrue(store, new File(server.dir, "databases/" + store + ".store").isFile());
		put("users", "bob", "secret");
		put("users", "carol", "p:w");
		// The groups store maps a group name to its members.
		put("groups", "staff", "carol");
		put("acls", "user.bob", "GET");
		put("acls", "group.staff", "GET,POST");
		checkUsers("pos");
		// a mapping to an undefined realm, and one without "&"
		assertTrue(server.get("/test/undefined", auth("bob:secret")).startsWith("HTTP/1.1 401"));
		assertTrue(server.get("/test/bare", auth("bob:secret")).startsWith("HTTP/1.1 401"));
	}

	@Test
	public void computerAclsLetLocalClientsInWithTheirRights() throws Exception
	{
		// Each mapping lets clients in by one kind of computer entry: an exact address, an address
		// range, or a host name.
		server = new TestServer("security=y", "realm.pos=stec.iws.PosRealm", "realm_mapping./test/a=pos&ip_address.127.0.0.1",
			"realm_mapping./test/r=pos&ip_range.127.0.0.0-127.255.255.255", "realm_mapping./test/h=pos&hostname.localhost");
		put("acls", "ip_address.127.0.0.1", "GET");
		put("acls", "ip_range.127.0.0.0-127.255.255.255", "GET,POST");
		put("acls", "hostname.localhost", "GET");
		assertTrue(server.get("/test/a").startsWith("HTTP/1.1 200"));
		assertTrue(post("/test/a", "").startsWith("HTTP/1.1 401"));
		String get = " HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n";
		assertTrue(SessionsTest.sendFrom2(server.port, "GET /test/a" + get).startsWith("HTTP/1.1 401"));
		assertTrue(SessionsTest.sendFrom2(server.port, "POST /test/r" + get).startsWith("HTTP/1.1 200"));
		assertTrue(server.get("/test/h").startsWith("HTTP/1.1 200"));
		// The test expects the host-name entry not to match a client at 127.0.0.2.
		assertTrue(SessionsTest.sendFrom2(server.port, "GET /test/h" + get).startsWith("HTTP/1.1 401"));
	}

	@Test
	public void databaseRealmReadsTheSchemaTables() throws Exception
	{
		File dir = Files.createTempDirectory("iws").toFile();
		// An H2 file database in the temp directory, in MariaDB compatibility mode so the shipped
		// schema script runs.
		String url = "jdbc:h2:" + new File(dir, "realm") + ";MODE=MariaDB";
		Connection connection = DriverManager.getConnection(url, "sa", "");
		// Line comments are stripped before the split on ";" so a semicolon inside a comment
		// cannot cut a statement; the rows give ACL 1 (user.bob) GET and ACL 2 (group.staff) GET
		// and POST, and make carol (user 2) a member of group 1.
		String sql = new String(Files.readAllBytes(Paths.get("conf/database_realm.sql")), "UTF-8").replaceAll("--.*", "")
			+ "INSERT INTO Users VALUES (1, 'bob', 'secret'), (2, 'carol', 'p:w');"
			+ "INSERT INTO Groups VALUES (1, 'staff'); INSERT INTO GroupMembers VALUES (1, 2);"
			+ "INSERT INTO Select_ACL VALUES (1, 'user.bob'), (2, 'group.staff');"
			+ "INSERT INTO Select_ACLRights VALUES (1, 'GET'), (2, 'GET'), (2, 'POST')";
		// Each piece is run as one statement, so no string literal in the script may hold a
		// semicolon.
		for (String statement : sql.split(";")) connection.createStatement().execute(statement);
		connection.close();
		// The realm takes its driver, URL, user and empty password from the part after '?'; the
		// server runs in the database's own temp directory.
		server = new TestServer(dir, "security=y", "realm.db=stec.iws.DatabaseRealm?driver=org.h2.Driver&url=" + url
			+ "&user=sa&password=", "realm_mapping./test=db&user.bob,group.staff");
		checkUsers("db");
	}
}
