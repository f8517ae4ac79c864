/*
 * Turns a Throwable's stack trace into a String and checks exception text for one fixed substring.
 * formatThrowable does the formatting for currentStackTrace, sampleStackTrace and
 * formatThrowableWithContext, which reads its limits from SettingsStore. All strings come from one
 * byte table through decode, so the static block must fill that table before LINE_PATTERN is
 * compiled.
 */
package com.facebook.ads.redexgen.util;

import android.content.Context;
import android.support.annotation.Nullable;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ExceptionFormatter {
    public static byte[] encodedStrings;
    public static final Pattern LINE_PATTERN;

    static {
        // This must run first, because LINE_PATTERN and every decode call read encodedStrings,
        // which is null until initStrings sets it.
        initStrings();
        LINE_PATTERN = Pattern.compile(decode(19, 24, 108));
    }

    public static String currentStackTrace() {
        return formatThrowable(new Exception(decode(0, 19, 28)), -1, -1, false);
    }

    public static String sampleStackTrace(int i) {
        // Returns a trace with chance 1/i and null otherwise. For example, i=4 gives about 25%,
        // i=1 always returns a trace because nextFloat is below 1.0, and i<=0 always returns null.
        return i > 0 && new Random().nextFloat() < 1.0f / i ? currentStackTrace() : null;
    }

    // Decodes a slice of the encoded string table.
    public static String decode(int i, int i2, int i3) {
        // The slice is copied, so the shared table stays unchanged, and an offset or length past
        // the table's end throws.
        byte[] bArr = Arrays.copyOfRange(encodedStrings, i, i + i2);
        for (int i4 = 0; i4 < bArr.length; i4++) {
            bArr[i4] = (byte) (bArr[i4] ^ i3 ^ 0x44);
        }
        return new String(bArr);
    }

    public static String formatThrowableWithContext(Context context, @Nullable Throwable th) {
        return formatThrowable(th, SettingsStore.getStackTraceWindow(context),
                SettingsStore.getStackTraceMaxLength(context), SettingsStore.isStackTraceFilterEnabled(context));
    }

    public static String unwrapLine(String str) {
        Matcher matcher = LINE_PATTERN.matcher(str);
        // matches() needs the whole string to fit the pattern; any other input is returned
        // unchanged.
        if (matcher.matches()) {
            return matcher.group(1);
        }
        return str;
    }

    public static String unwrapText(String str) {
        return unwrapLine(str);
    }

    public static String formatThrowable(@Nullable Throwable th, int i, int i2, boolean z) {
        // Null input and any exception during formatting both return the same decode(0, 0, 62)
        // result instead of throwing.
        if (th == null) {
            return decode(0, 0, 62);
        }
        try {
            TextBuffer textBuffer = new TextBuffer(null);
            TextSink textSink = textBuffer;
            // The stages wrap from the inside out: the length limit is next to textBuffer, the
            // window goes around it, and the filter is outermost. A negative i2 or i, or a false
            // z, leaves that stage out.
            if (i2 >= 0) {
                textSink = new LimitedSink(textSink, i2);
            }
            TextSink textSink2 = textSink;
            if (i >= 0) {
                textSink2 = new WindowedSink(textSink2, i, i);
            }
            TextSink textSink3 = textSink2;
            if (z) {
                textSink3 = new FilteringSink(textSink2);
            }
            // Everything printStackTrace writes goes in through this sink, and the sink is flushed
            // before textBuffer is read.
            TextSink textSink4 = new LineWrapSink(textBuffer, 1, textSink3);
            th.printStackTrace(new PrintWriter(new WriterAdapter(textSink4)));
            textSink4.flush();
            return textBuffer.toString();
        } catch (Exception unused) {
            return decode(0, 0, 62);
        }
    }

    public static void initStrings() {
        encodedStrings = new byte[]{27, 45, 42, 42, 61, 54, 44, 120, 43, 44, 57, 59, 51, 120, 44, 42, 57, 59, 61, 0,
                116, 91, 3, 73, 92, 116, 91, 3, 115, 73, 5, 82, 6, 117, 3, 1, 115, 105, 5, 114, 117, 6, 2, 33, 45, 47,
                108, 36, 35, 33, 39, 32, 45, 45, 41, 108, 35, 38, 49};
    }

    public static boolean mentionsTarget(ThrowableDetails throwableDetails) {
        String text = throwableDetails.getText();
        // A null text returns false without checking any lines.
        if (text == null) {
            return false;
        }
        if (containsTarget(text)) {
            return true;
        }
        for (String str : throwableDetails.getPrimaryLines()) {
            if (containsTarget(str)) {
                return true;
            }
        }
        for (String str2 : throwableDetails.getSecondaryLines()) {
            if (containsTarget(str2)) {
                return true;
            }
        }
        return false;
    }

    public static boolean matchesTarget(ThrowableDetails throwableDetails) {
        return mentionsTarget(throwableDetails);
    }

    public static boolean containsTarget(String str) {
        // The needle is decoded again on every call, and str must be non-null.
        return str.contains(decode(43, 16, 6));
    }

    public static boolean isTargetText(String str) {
        return containsTarget(str);
    }
}
