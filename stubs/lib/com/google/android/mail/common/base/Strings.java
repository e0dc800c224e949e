// Stand-in for com.google.android.mail.common.base.Strings (served by no public registry): plain
// text to HTML, each line in its own <p>, with HTML's special characters escaped.
package com.google.android.mail.common.base;

public final class Strings {
    private Strings() {
    }

    public static String textToHtmlUsingPTag(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder html = new StringBuilder();
        for (String line : text.split("\r?\n", -1)) {
            html.append("<p>");
            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                switch (c) {
                    case '<': html.append("&lt;"); break;
                    case '>': html.append("&gt;"); break;
                    case '&': html.append("&amp;"); break;
                    case '"': html.append("&quot;"); break;
                    case '\'': html.append("&#39;"); break;
                    default: html.append(c);
                }
            }
            html.append("</p>");
        }
        return html.toString();
    }
}
