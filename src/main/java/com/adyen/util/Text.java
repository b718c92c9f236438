package com.adyen.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Small string helpers.
 */
public class Text {

    public static boolean isEmptyOrNull(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Splits on a plain character (no regex). Empty fields are kept, so "a||c" gives three
     * entries. A null string gives null.
     */
    public static List<String> stringToList(String s, char delimiter) {
        if (s == null) {
            return null;
        }
        List<String> result = new ArrayList<String>();
        int start = 0;
        int i;
        while ((i = s.indexOf(delimiter, start)) >= 0) {
            result.add(s.substring(start, i));
            start = i + 1;
        }
        result.add(s.substring(start));
        return result;
    }

    /**
     * Breaks every line longer than width into several, at the last space that fits or else hard
     * at width. A trailing newline of a line is kept on each of its parts; null lines stay null.
     */
    public static List<String> rewrapLines(List<String> lines, int width) {
        List<String> result = new ArrayList<String>();
        if (lines == null) {
            return result;
        }
        for (String line : lines) {
            if (line == null || width <= 0) {
                result.add(line);
                continue;
            }
            String end = line.endsWith("\n") ? "\n" : "";
            String rest = line.substring(0, line.length() - end.length());
            while (rest.length() > width) {
                int cut = rest.lastIndexOf(' ', width);
                if (cut <= 0) {
                    result.add(rest.substring(0, width) + end);
                    rest = rest.substring(width);
                } else {
                    result.add(rest.substring(0, cut) + end);
                    rest = rest.substring(cut + 1);
                }
            }
            result.add(rest + end);
        }
        return result;
    }
}
