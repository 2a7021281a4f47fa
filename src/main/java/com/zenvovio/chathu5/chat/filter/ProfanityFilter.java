/*
 * Censors a fixed list of words by replacing one randomly chosen character of each with a dot,
 * using a single shared instance.
 */
package com.zenvovio.chathu5.chat.filter;

/**
 * Replaces profane words in chat messages.
 */
public class ProfanityFilter
{
    private static ProfanityFilter instance = null;
    private static String[] badWords = new String[] { "fasz", "pina", "kurva", "baszo", "bassza", "baszd", "ribanc", "geci",
            "szop", "rohad", "anyad", "picsa", "anyád", "bazd", "buzi", "csicska", "ringy", "basz", "dug", "kur"};

    private ProfanityFilter()
    {

    }

    public static ProfanityFilter getInstance()
    {
        if (instance == null)
        {
            instance = new ProfanityFilter();
        }
        return instance;
    }

    public String censor(String input)
    {
        String newString = input;
        for (String badWord : badWords)
        {
            char[] chars = badWord.toCharArray();
            chars[(int) (Math.random() * badWord.length())] = '.';
            String censored = new String(chars);
            // Matching is case-sensitive and also hits the word inside longer words. A fresh
            // random position is picked for every word on every call, so the same input can give
            // different output.
            newString = newString.replaceAll(badWord, censored);
        }
        return newString;
    }
}
