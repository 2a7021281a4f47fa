/*
 * Holds one listed peer or room, filled in place through populate and partly updated through
 * setters.
 */
package com.zenvovio.chathu5.chat.model;

public class PeerInfo
{

    public int id;
    public String name;
    public int userCount;
    public int level;
    public String title;

    // Set for conference rooms.
    public boolean conferenceRoom = false;

    /**
     * Leaves conferenceRoom as it was, so a reused instance keeps the flag from an earlier
     * six-argument populate.
     */
    public void populate(int id, String name, String title, int userCount, int level)
    {
        this.id = id;
        this.name = name;
        this.title = title;
        this.userCount = userCount;
        this.level = level;
    }

    public void populate(int id, String name, String title, int userCount, int level, boolean conferenceRoom)
    {
        this.id = id;
        this.name = name;
        this.title = title;
        this.userCount = userCount;
        this.level = level;
        this.conferenceRoom = conferenceRoom;
    }

    /**
     * Only user count and level have setters; the other fields change only through populate or
     * direct field access.
     */
    public void setUserCount(int userCount)
    {
        this.userCount = userCount;
    }
    public void setLevel(int level)
    {
        this.level = level;
    }
    public int getUserCount()
    {
        return this.userCount;
    }
    public int getLevel()
    {
        return this.level;
    }
    public String getTitle() {return this.title;}
    public int getId() {return this.id;}
}
