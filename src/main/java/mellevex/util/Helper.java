/*
 * Static utilities used by the layout and lock code: timestamped logging to standard error,
 * reading and writing UTF-8 text files, literal string replacement, running an external command
 * and collecting its output, case-insensitive sorting, HTML encoding and a process-wide counter.
 * Every log method goes through log, so each entry is one line of time, level and message.
 */
package mellevex.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Helper {
    private static final AtomicLong COUNTER = new AtomicLong();

    public static void DEBUG(String msg) {
        log("DEBUG", msg);
    }

    public static void DEBUG(String where, String msg) {
        log("DEBUG", where + ": " + msg);
    }

    public static void ERRORLOG(String where, String msg) {
        log("ERROR", where + ": " + msg);
    }

    public static void INFOLOG(String msg) {
        log("INFO", msg);
    }

    private static void log(String level, String msg) {
        System.err.println(getTimeDate() + " " + level + " " + msg);
    }

    public static String throwable2String(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /** Writes <code>text</code> to <code>path</code>; null text deletes the file. */
    public static void writeTextFile(String path, String text) {
        try {
            if (text == null)
                Files.deleteIfExists(new File(path).toPath());
            else
                Files.write(new File(path).toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Failures are only logged, so a caller can't tell a write or delete that failed from
            // one that worked.
            ERRORLOG("Helper.writeTextFile", path + ": " + e);
        }
    }

    /** @return the file's text, null if it can't be read */
    public static String readTextFile(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Any read error, such as a missing file, yields null rather than an exception.
            return null;
        }
    }

    /** @return the current time as "yyyy-MM-dd HH:mm:ss" */
    public static String getTimeDate() {
        // A new formatter is made on each call because a SimpleDateFormat can't be shared between
        // threads.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    public static String replace(String s, String from, String to) {
        return s.replace(from, to);
    }

    public static String replaceCaseInsensitively(String s, String from, String to) {
        // Both strings are quoted, so regex characters in from and $ or backslash in to are taken
        // literally.
        return Pattern.compile(Pattern.quote(from), Pattern.CASE_INSENSITIVE).matcher(s).replaceAll(Matcher.quoteReplacement(to));
    }

    /** Runs cmd with envp (null: this process' environment) and waits for it. */
    public static RunCommandResult runCommandEx(String[] cmd, String[] envp) throws IOException, InterruptedException {
        Process p = Runtime.getRuntime().exec(cmd, envp);
        // Closing the child's standard input means it sees end of input instead of waiting for
        // data.
        p.getOutputStream().close();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // Standard error is drained on its own thread while standard output is read here, so a
        // full pipe can't stall the child.
        Thread t = new Thread(() -> copy(p.getErrorStream(), err));
        t.start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int code = p.waitFor();
        // Joining after waitFor makes sure err holds all of the child's error output before it is
        // turned into text.
        t.join();
        return new RunCommandResult(code, output, err.toString(StandardCharsets.UTF_8));
    }

    private static void copy(InputStream in, ByteArrayOutputStream to) {
        try {
            in.transferTo(to);
        } catch (IOException e) {
            // the process is gone
        }
    }

    public static String[] sortCaseInSensitive(String[] values) {
        // Sorts a copy, leaving the caller's array in its original order.
        String[] sorted = values.clone();
        Arrays.sort(sorted, String.CASE_INSENSITIVE_ORDER);
        return sorted;
    }

    /**
     * @param keepTags   whether markup is left as it is
     * @param lineBreaks whether line breaks become &lt;BR&gt;
     */
    public static String htmlEncode(String s, boolean keepTags, boolean lineBreaks) {
        // A null string encodes to the empty string.
        if (s == null)
            return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // With keepTags false, less-than, greater-than, ampersand and double quote are
            // escaped; with lineBreaks, a newline becomes <BR> and a carriage return is dropped.
            // For example, htmlEncode("a<b\r\n", false, true) gives a&lt;b<BR>.
            if (!keepTags && c == '<') sb.append("&lt;");
            else if (!keepTags && c == '>') sb.append("&gt;");
            else if (!keepTags && c == '&') sb.append("&amp;");
            else if (!keepTags && c == '"') sb.append("&quot;");
            else if (lineBreaks && c == '\n') sb.append("<BR>");
            else if (!(lineBreaks && c == '\r')) sb.append(c);
        }
        return sb.toString();
    }

    /** @return a number unique in this process */
    public static long getCounter() {
        // The increment is atomic, so concurrent callers get distinct values; the first value is
        // 1.
        return COUNTER.incrementAndGet();
    }
}
