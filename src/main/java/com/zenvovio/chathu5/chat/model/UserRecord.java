package com.zenvovio.chathu5.chat.model;

import com.zenvovio.chathu5.util.TextNormalizer;

public class UserRecord
{
    public int id;
    public int group;
    public byte level;
    public String colorHex;
    public int profileId;
    public int points;
    public String name;
    /** Normalized copy of {@link #name}, used for name lookups. */
    private String lowerName;
    public byte flags;
    public String gender;
    public String info;

    // Megjelölt userek ebben lesznek tárolva.
    private boolean marked = false;

    public void populate(int id, int group, byte level, String colorHex, int profileId, int points, String name, byte flags, String gender, String info)
    {
        this.id = id;
        this.group = group;
        this.level = level;
        this.colorHex = colorHex;
        this.profileId = profileId;
        this.points = points;
        this.name = name;
        this.lowerName = TextNormalizer.normalizeForSearch(name);
        this.flags = flags;
        this.gender = gender;
        this.info = info;
    }

    public String getColorHex()
    {
        return colorHex;
    }

    public int getId()
    {
        return id;
    }

    public int getProfileId()
    {
        return profileId;
    }

    public byte getLevel()
    {
        return level;
    }

    public String getLowerName()
    {
        return lowerName;
    }

    public String getName()
    {
        return name;
    }
    public String getGender()
    {
        return gender;
    }

    public void setId(int id)
    {
        this.id = id;
    }
    public void setProfileId(int profileId)
    {
        this.profileId = profileId;
    }

    public void setPoints(int points)
    {
        this.points = points;
    }
    public void setName(String name)
    {
        this.name = name;
        this.lowerName = TextNormalizer.normalizeForSearch(name);
    }

    public void setMarked(boolean flag)
    {
        this.marked = flag;
    }
    public boolean isMarked()
    {
        return this.marked;
    }

    public void setColorHex(String ch)
    {
        this.colorHex = ch;
    }

    public void setGroup(Integer group) {this.group = group; }

    public int getGroup() { return this.group; }

}
