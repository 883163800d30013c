-- Tables read by stec.iws.DatabaseRealm (MariaDB; also H2 in MariaDB mode).
--
-- Users            a user and the password it logs in with
-- Groups           a group of users
-- GroupMembers     which user is in which group
-- Select_ACL       an ACL entry such as user.bob, group.admins,
--                  hostname.example, ip_address.10.0.0.1 or
--                  ip_range.10.0.0.1-10.0.0.9
-- Select_ACLRights the methods an ACL entry allows (GET, POST, ... or *),
--                  one row per method, ID being the Select_ACL ID
--
-- The realm's queries expect at most one row for a user name, a group
-- name, an ACL and a group/user pair: the keys below keep it so. Names,
-- passwords and ACLs compare case-sensitively (a binary collation), as
-- the realm's own checks do.

CREATE TABLE Users (
    ID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    Username VARCHAR(255) CHARACTER SET utf8mb4 COLLATE utf8mb4_bin NOT NULL UNIQUE,
    Password VARCHAR(255) CHARACTER SET utf8mb4 COLLATE utf8mb4_bin NOT NULL
);

CREATE TABLE Groups (
    ID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    Groupname VARCHAR(255) CHARACTER SET utf8mb4 COLLATE utf8mb4_bin NOT NULL UNIQUE
);

CREATE TABLE GroupMembers (
    Group_ID INT NOT NULL,
    User_ID INT NOT NULL,
    PRIMARY KEY (Group_ID, User_ID),
    FOREIGN KEY (Group_ID) REFERENCES Groups (ID),
    FOREIGN KEY (User_ID) REFERENCES Users (ID)
);

CREATE TABLE Select_ACL (
    ID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    ACL VARCHAR(255) CHARACTER SET utf8mb4 COLLATE utf8mb4_bin NOT NULL UNIQUE
);

CREATE TABLE Select_ACLRights (
    ID INT NOT NULL,
    Access_Right VARCHAR(32) NOT NULL,
    PRIMARY KEY (ID, Access_Right),
    FOREIGN KEY (ID) REFERENCES Select_ACL (ID)
);
