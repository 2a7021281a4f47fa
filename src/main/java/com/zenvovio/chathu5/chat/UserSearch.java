/*
 * Looks users up in the itemsById map inherited from UserDirectory, by internal id, by profile id
 * or by normalized name. searchUsers is the heavy path: it tests every record against a name
 * substring and the filter spinners on ChatScreen, adds one ChatMessageAdapter row per match, and
 * returns the matching nicks. It then hands the adapter to the search list on the UI thread. The
 * instance lookups swallow failures and fall back to fixed defaults, so callers get "-unknown-",
 * 0, "secret" or "ffffff" instead of an exception. Name lookups compare
 * TextNormalizer.normalizeForSearch output with each record's getLowerName.
 */
package com.zenvovio.chathu5.chat;

import android.app.Activity;
import android.graphics.Color;

import com.zenvovio.chathu5.ChathuStartActivity;
import com.zenvovio.chathu5.R;
import com.zenvovio.chathu5.chat.model.UserRecord;
import com.zenvovio.chathu5.items.ChatMessage;
import com.zenvovio.chathu5.items.adapters.ChatMessageAdapter;
import com.zenvovio.chathu5.util.TextNormalizer;
import com.twotoasters.jazzylistview.JazzyListView;

import java.util.ArrayList;
import java.util.Map;

public class UserSearch extends UserDirectory{
    public static ArrayList<String> searchUsers(String text)
    {
        ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();
        // The adapter starts from the empty messages list and gains one row per match through
        // addMessage.
        final ChatMessageAdapter adapter = new ChatMessageAdapter(null, ChathuStartActivity.context, R.layout.rtbs_list_adapter, R.id.label, R.id.age, messages ,true);

        final ArrayList<String> searchUsers = new ArrayList<String>();
        // The list is only looked up here; it is touched only inside the Runnable posted to the UI
        // thread below.
        final JazzyListView listView = (JazzyListView) ((Activity)ChathuStartActivity.context).findViewById(R.id.listViewSearch);
        listView.setTransitionEffect(new com.twotoasters.jazzylistview.a.c());

        // Spinner positions are compared directly with ages, so the range is inclusive: positions
        // 18 and 30 keep ages 18 through 30.
        int start = ChatScreen.ageFromSpinner.getSelectedItemPosition();
        int end = ChatScreen.ageToSpinner.getSelectedItemPosition();
        int type = ChatScreen.showInListSpinner.getSelectedItemPosition();

        // The selected position picks an entry of ChatConfig.accessLevels. The value "moder"
        // switches to a nick-based mode that ignores the age and gender filters.
        final String sex = ChatConfig.accessLevels[type];
        // In the age branch below, the label of the selected entry is compared with fixed literals
        // to decide which genders pass.
        final String sexTitleString = ChatScreen.showInListSpinner.getSelectedItem().toString();

        for (Map.Entry<Integer, UserRecord> entry : itemsById.entrySet()) {
            UserRecord ue = entry.getValue();
            // text is compared unchanged with the normalized name, so a match is a plain substring
            // test, and an empty text matches every user.
            String lowerUN = TextNormalizer.normalizeForSearch(ue.getName());

            if(lowerUN.indexOf(text)>-1)
            {
                String nick = ue.getName();
                String sex2 = ue.getGender();

                int group = ue.getGroup();
                byte age = ue.getAge();

                boolean marked = ue.isMarked();

                // In "moder" mode a user is listed only if the nick contains "moder" in any letter
                // case, whatever the user's age or gender.
                if(sex.equals("moder"))
                {
                    if(nick.toLowerCase().contains("moder"))
                    {
                        // Groups 0 to 3 each get a fixed highlight colour; any other group keeps
                        // 0.
                        int highlightColor = 0;
                        if(group==0) highlightColor = Color.rgb(153, 189, 226);
                        if(group==1) highlightColor = Color.rgb(238,238,238);
                        if(group==2) highlightColor = Color.rgb(134,169,205);
                        if(group==3) highlightColor = Color.rgb(184, 179, 150);

                        // The gender values "female", "male" and "secret" each pick a text colour;
                        // any other value leaves 0.
                        int textColor = 0;
                        if(sex2.equals("female")) textColor = Color.rgb(255, 0, 0);
                        if(sex2.equals("male")) textColor = Color.parseColor("#00b4ff");
                        if(sex2.equals("secret")) textColor = Color.rgb(155, 155, 155);
                        // The friend check comes first, so a nick that is in both lists is shown
                        // as a friend.
                        ChatMessage.MessageKind userType = ChatMessage.MessageKind.USER_TYPE_NORMAL;
                        if(ChatConnection.friendNicks.contains(nick)) userType = ChatMessage.MessageKind.USER_TYPE_FRIEND;
                        else if(ChatConnection.mutedNicks.contains(nick)) userType = ChatMessage.MessageKind.USER_TYPE_BANNED;

                        adapter.addMessage(nick, textColor, highlightColor, Integer.valueOf(age), sex2, marked, userType, 0L);

                        searchUsers.add(nick);

                    }
                }
                else if(age>=start && age<=end)
                {
                    // Reached only when the age lies in the inclusive spinner range. Colours and
                    // user type are chosen exactly as in the "moder" branch.
                    int highlightColor = 0;
                    if(group==0) highlightColor = Color.rgb(153, 189, 226);
                    if(group==1) highlightColor = Color.rgb(238,238,238);
                    if(group==2) highlightColor = Color.rgb(134,169,205);
                    if(group==3) highlightColor = Color.rgb(184, 179, 150);

                    int textColor = 0;
                    if(sex2.equals("female")) textColor = Color.rgb(255, 0, 0);
                    if(sex2.equals("male")) textColor = Color.parseColor("#00b4ff");
                    if(sex2.equals("secret")) textColor = Color.rgb(155, 155, 155);
                    ChatMessage.MessageKind userType = ChatMessage.MessageKind.USER_TYPE_NORMAL;
                    if(ChatConnection.friendNicks.contains(nick)) userType = ChatMessage.MessageKind.USER_TYPE_FRIEND;
                    else if(ChatConnection.mutedNicks.contains(nick)) userType = ChatMessage.MessageKind.USER_TYPE_BANNED;

                    // The label decides which genders pass: "mindenki" takes everyone, the
                    // combined labels take two genders and the single labels one. An unknown label
                    // adds nobody.
                    if(sexTitleString.equals("mindenki"))
                    {
                        adapter.addMessage(nick, textColor, highlightColor, Integer.valueOf(age), sex2, marked, userType, 0L);
                        searchUsers.add(nick);
                    }
                    else if(sexTitleString.equals("nő") && sex2.equals("female"))
                    {
                        adapter.addMessage(nick, textColor, highlightColor, Integer.valueOf(age), sex2, marked, userType, 0L);
                        searchUsers.add(nick);
                    }
                    else if(sexTitleString.equals("nő+titkos") && (sex2.equals("female") || sex2.equals("secret")))
                    {
                        adapter.addMessage(nick, textColor, highlightColor, Integer.valueOf(age), sex2, marked, userType, 0L);
                        searchUsers.add(nick);
                    }
                    else if(sexTitleString.equals("titkos") && sex2.equals("secret"))
                    {
                        adapter.addMessage(nick, textColor, highlightColor, Integer.valueOf(age), sex2, marked, userType, 0L);
                        searchUsers.add(nick);
                    }
                    else if(sexTitleString.equals("férfi+titkos") && (sex2.equals("male") || sex2.equals("secret")))
                    {
                        adapter.addMessage(nick, textColor, highlightColor, Integer.valueOf(age), sex2, marked, userType, 0L);
                        searchUsers.add(nick);
                    }
                    else if(sexTitleString.equals("férfi") && sex2.equals("male"))
                    {
                        adapter.addMessage(nick, textColor, highlightColor, Integer.valueOf(age), sex2, marked, userType, 0L);
                        searchUsers.add(nick);
                    }

                }
            }
        }

        ((Activity)ChathuStartActivity.context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // the list is only shown when the result stays below 3500 entries
                if(adapter.getCount()<3500)
                {
                    // This Runnable may run after searchUsers has already returned, so callers get
                    // the nicks before the list shows them. The returned nicks are not limited by
                    // the row count.
                    listView.setAdapter(adapter);
                    adapter.autoSort = true;
                    adapter.sortBy(ChatMessage.SortOrder.SORT_ABC);
                    adapter.notifyDataSetChanged();
                }
            }
        });


        // The nicks come in map iteration order, while the adapter rows are sorted by name when
        // shown.
        return searchUsers;
    }


    /**
     * Returns the record for the id, or null when the map has none; the catch only keeps any
     * lookup failure from escaping.
     */
    public UserRecord getUser(int uId)
    {
        UserRecord ue = null;
        try
        {
            ue = itemsById.get(uId);
            return ue;
        }
        catch(Exception e)
        {

        }
        return ue;
    }

    /**
     * For an unknown id, get returns null and the chained call throws, so the catch returns
     * "ffffff".
     */
    public String getColorHex(int uId)
    {
        String colorHex = "ffffff";
        try
        {
            colorHex = itemsById.get(uId).getColorHex();
        }
        catch(Exception e)
        {
            colorHex = "ffffff";
        }

        return colorHex;
    }

    /**
     * Linear scan over all users; the first record with a matching profile id wins, and no match
     * gives "-unknown-".
     */
    public String findNameByProfileId(int profileId)
    {

        for (Map.Entry<Integer, UserRecord> entry : itemsById.entrySet()) {
            UserRecord ue = entry.getValue();

            if(ue.getProfileId()==profileId)
            {
                return ue.getName();
            }
        }
        return "-unknown-";
    }

    /**
     * For an unknown id the failed call leaves the "-unknown-" default in place.
     */
    public String getName(int uId)
    {
        String name = "-unknown-";
        try
        {
            name = itemsById.get(uId).getName();
        }
        catch(Exception e)
        {

        }

        return name;
    }

    /**
     * Gives 0 for an unknown id, which callers can't tell apart from a stored age of 0.
     */
    public byte getAge(int uId)
    {
        byte age = 0;
        try
        {
            age = itemsById.get(uId).getAge();
        }
        catch(Exception e)
        {

        }

        return age;
    }

    /**
     * Compares the normalized name exactly with each record's getLowerName and skips null records.
     * Returns the first matching id, or -1; every entry may be scanned, so the cost grows with the
     * user count.
     */
    public static int findIdByName(String name)
    {
        UserRecord ue = null;
        String lowerUN = TextNormalizer.normalizeForSearch(name);
        for (Map.Entry<Integer, UserRecord> entry : itemsById.entrySet()) {
            ue = entry.getValue();
            if(ue!=null)
            {
                if(ue.getLowerName().equals(lowerUN)) return ue.getId();
            }
        }

        return -1;
    }

    /**
     * Uses the same exact normalized match as findIdByName but returns the profile id, or -1 when
     * nothing matches.
     */
    public static int findProfileIdByName(String name)
    {
        UserRecord ue = null;
        String lowerUN = TextNormalizer.normalizeForSearch(name);
        for (Map.Entry<Integer, UserRecord> entry : itemsById.entrySet()) {
            ue = entry.getValue();
            if(ue!=null)
            {
                if(ue.getLowerName().equals(lowerUN)) return ue.getProfileId();
            }
        }

        return -1;
    }

    /**
     * Defaults to "secret" for an unknown id.
     */
    public String getGender(int uId)
    {

        String gender = "secret";
        try
        {
            gender = itemsById.get(uId).getGender();
        }
        catch(Exception e)
        {

        }

        return gender;
    }

    /**
     * Joins two defaulted lookups, so an unknown id gives "secret, 0".
     */
    public String getUserDetails(int uId)
    {
        return getGender(uId) + ", " + getAge(uId);
    }

    /**
     * Returns 1 when some record carries the name and 0 otherwise; being present in the map is
     * what counts as online.
     */
    public int checkUserOnline(String name)
    {
        return findIdByName(name) == -1 ? 0 : 1;
    }

    /**
     * No match returns 0, the same value a user in group 0 gets.
     */
    public int findGroupByName(String uName)
    {
        String lowerUN = TextNormalizer.normalizeForSearch(uName);
        for(Map.Entry<Integer, UserRecord> entry : itemsById.entrySet())
        {
            UserRecord ue = entry.getValue();

            if(ue.getLowerName().equals(lowerUN))
            {
                return ue.getGroup();
            }
        }

        return 0;
    }
}
