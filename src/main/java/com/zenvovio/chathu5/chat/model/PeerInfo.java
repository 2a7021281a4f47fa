package com.zenvovio.chathu5.chat.model;

public class PeerInfo
{

    public int id;
    public String name;
    public int age;
    public int level;
    public String gender;

    // Megjelölt userek ebben lesznek tárolva.
    public boolean marked = false;

    public void populate(int id, String name, String gender, int age, int level)
    {
        this.id = id;
        this.name = name;
        this.gender = gender;
        this.age = age;
        this.level = level;
    }

    public void populate(int id, String name, String gender, int age, int level, boolean marked)
    {
        this.id = id;
        this.name = name;
        this.gender = gender;
        this.age = age;
        this.level = level;
        this.marked = marked;
    }

    public void setAge(int age)
    {
        this.age = age;
    }
    public void setLevel(int level)
    {
        this.level = level;
    }
    public int getAge()
    {
        return this.age;
    }
    public int getLevel()
    {
        return this.level;
    }
    public String getGender() {return this.gender;}
    public int getId() {return this.id;}
}
