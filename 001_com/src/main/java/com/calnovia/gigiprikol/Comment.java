/*
 * Holds one comment as public fields: author, position in the reply tree, like and report state,
 * and attached content. The constructor sets it to not liked, not disliked, not main and not
 * reported, with zero likes, content_type 0 and an empty link; every other field keeps Java's
 * default of 0 or null.
 */
package com.calnovia.gigiprikol;

public class Comment
{
    public int author_id;
    public String author;
    public int id;
    public int parent_id;
    public int root_id;

    public long date;
    public String text;
    public int state;

    public int deep;
    public int type;

    public int replies;

    public long ava_tm;

    public int post_id;

    public int cnt_likes;
    public boolean isLiked;
    public boolean isDisLiked;

    public boolean isMain;
    public boolean has_report;

    public int content_type;
    public String link;

    // 1 while the comment's replies are shown, else 0.
    public int expandState;

    public Comment()
    {
        has_report = false;

        cnt_likes = 0;
        isLiked = false;
        isDisLiked = false;
        isMain = false;

        content_type = 0;
        link = "";
    }
}
