/*
 * Stores one chat user's profile data together with a search-normalized copy of the name and a
 * local marked flag.
 */
package com.zenvovio.chathu5.chat.model;

import com.zenvovio.chathu5.util.TextNormalizer;

public class UserRecord
{
    public int id;
    public int group;
    /**
     * Age and badge level are stored as bytes, so values outside -128..127 do not fit.
     */
    public byte age;
    public String colorHex;
    public int profileId;
    public int flags;
    public String name;
    /** Normalized copy of {@link #name}, used for name lookups. */
    private String lowerName;
    public byte badgeLevel;
    public String gender;
    public String regStatus;

    // Megjelölt userek ebben lesznek tárolva.
    private boolean marked = false;

    public void populate(int id, int group, byte age, String colorHex, int profileId, int flags, String name, byte badgeLevel, String gender, String regStatus)
    {
        this.id = id;
        this.group = group;
        this.age = age;
        this.colorHex = colorHex;
        this.profileId = profileId;
        this.flags = flags;
        this.name = name;
        // populate and setName are the only places that refresh lowerName. Assigning the public
        // name field directly leaves lowerName stale for lookups.
        this.lowerName = TextNormalizer.normalizeForSearch(name);
        this.badgeLevel = badgeLevel;
        this.gender = gender;
        this.regStatus = regStatus;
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

    public byte getAge()
    {
        return age;
    }

    /**
     * Returns the value that TextNormalizer.normalizeForSearch produced at the last populate or
     * setName. It is null before either of them is called.
     */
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

    public void setFlags(int flags)
    {
        this.flags = flags;
    }
    public void setName(String name)
    {
        this.name = name;
        this.lowerName = TextNormalizer.normalizeForSearch(name);
    }

    /**
     * populate never resets this flag, so a reused record keeps its previous marking until
     * setMarked is called again.
     */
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

    /**
     * The Integer is unboxed into the int field, so passing null throws NullPointerException.
     */
    public void setGroup(Integer group) {this.group = group; }

    public int getGroup() { return this.group; }

}
