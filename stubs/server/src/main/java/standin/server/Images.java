// Stand-in for the app's backend server: small generated pictures (seed posts, default avatars, thumbnails).
package standin.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import javax.imageio.ImageIO;

/** Solid-colour pictures with a lighter diagonal band, encoded with javax.imageio. */
public final class Images {
    private Images() {}

    /** A w x h picture in the given colour, as "png", "jpg" or "gif" bytes. */
    public static byte[] solid(int w, int h, Color c, String format) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        g.setColor(c.brighter());
        for (int i = 0; i < Math.max(w, h); i += 2) g.fillRect(i, i * h / Math.max(1, w), w / 8 + 1, 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg".equals(format) ? "jpeg" : format, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** A colour that stays the same for the same number. */
    public static Color colorFor(int n) {
        return Color.getHSBColor((n * 0.161f) % 1f, 0.55f, 0.85f);
    }

    /** Parses "#RRGGBB"; a number-derived colour when blank or bad. */
    public static Color parse(String hex, int fallback) {
        try {
            return Color.decode(hex);
        } catch (RuntimeException e) {
            return colorFor(fallback);
        }
    }

    public static String mimeOf(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".webp")) return "image/webp";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".webm")) return "video/webm";
        return "application/octet-stream";
    }
}
