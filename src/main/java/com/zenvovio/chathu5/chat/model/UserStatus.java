/*
 * Holds the pieces of the user's own status and joins them back into one string. toString puts
 * value and the eleven flags together with no separator, then adds each of the three arguments
 * after a space. With every field empty the result is three spaces.
 */
package com.zenvovio.chathu5.chat.model;

/**
 * The own status as the server sends it: "m userinfo -1 status A" + eleven flags, then three
 * arguments. toString gives the token that "m userinfo statall A..." sends back, value first.
 */
public class UserStatus
{
    public String value = "";
    public String statusFlag1 = "", statusFlag2 = "", statusFlag3 = "", statusFlag4 = "", statusFlag5 = "", statusFlag6 = "",
            statusFlag7 = "", statusFlag8 = "", statusFlag9 = "", statusFlag10 = "", statusFlag11 = "";
    public String statusArg1 = "", statusArg2 = "", statusArg3 = "";

    @Override
    public String toString()
    {
        return value + statusFlag1 + statusFlag2 + statusFlag3 + statusFlag4 + statusFlag5 + statusFlag6 + statusFlag7
                + statusFlag8 + statusFlag9 + statusFlag10 + statusFlag11 + " " + statusArg1 + " " + statusArg2 + " " + statusArg3;
    }
}
