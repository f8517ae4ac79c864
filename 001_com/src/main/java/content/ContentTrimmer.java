package content;

/**
 * Reduces a post's post_content (the media URL) to its file name, so that the same media under
 * another host, scheme or path counts as a repeat: a new post is a duplicate when its post_content
 * ends with the result.
 */
public class ContentTrimmer {

    public static String trim(String postContent) {
        String s = postContent;
        int cut = s.indexOf('?');
        if (cut >= 0) s = s.substring(0, cut);
        cut = s.indexOf('#');
        if (cut >= 0) s = s.substring(0, cut);
        // The tail keeps its slash, so "/a.jpg" does not match "/ba.jpg".
        String tail = s.substring(Math.max(0, s.lastIndexOf('/')));
        // Never "", since every string ends with "": without a file name the whole content is kept.
        if (tail.isEmpty() || tail.equals("/")) return postContent;
        return tail;
    }
}
