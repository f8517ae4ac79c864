/*
 * Holds one chat message's fields as public mutable values, with a toString that lists them under
 * snake_case keys.
 */
package com.calnovia.gigiprikol.chat;

public class Message
{
    public int id;
    public int chatId;
    public int userId;
    public long avaTm;
    public String userName;
    public String text;
    public int replyId;
    public String replyText;
    public int type;
    public String link;
    public long date;
    public int state;
    /**
     * Package-private, starts at 0, and is left out of toString.
     */
    int extra = 0;

    @Override
    public String toString()
    {
        return "Message{" +
                "id=" + id +
                ", chat_id=" + chatId +
                ", user_id=" + userId+
                ", ava_tm=" + avaTm +
                ", user_name='" + userName + '\'' +
                ", text='" + text + '\'' +
                ", reply_id=" + replyId +
                ", reply='" + replyText + '\'' +
                ", type="  + type +
                ", link='" + link + '\'' +
                ", date="  + date +
                ", state=" + state +
                '}';
    }
}
