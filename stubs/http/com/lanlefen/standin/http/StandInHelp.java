/*
 * Stand-in for the online help site the help screen loads in its WebView (www.help-site.example
 * in English, cn.help-site.example in Chinese), served by StandInHttp. It holds the pages a test
 * names, on both sites, each built from its name when asked: the name as title and heading, a
 * link to every other page of the site and the support mail link. Other pages get 404.
 */
package com.lanlefen.standin.http;

import java.util.Arrays;
import java.util.List;

public final class StandInHelp {

    /** The page folders of the English and the Chinese site, "<host>/<path>/". */
    public static final String[] SITES = {
            "www.help-site.example/onlinehelp/ultrastreamhdmi/1.4.0-eng/",
            "cn.help-site.example/onlinehelp/ultrastreamhdmi/1.4.0-chs/"};
    public static final String SUPPORT_MAIL = "support@help-site.example";

    private final List<String> pages;

    /** Serves pages (file names such as "update-firmware.html") on both sites of server. */
    public StandInHelp(StandInHttp server, String... pages) {
        this.pages = Arrays.asList(pages);
        for (String site : SITES) {
            for (String page : pages) {
                server.route("/" + site + page, (method, path, query, body) ->
                        new StandInHttp.Reply(200, "text/html; charset=utf-8", page(page)));
            }
        }
    }

    String page(String name) {
        String title = name.replace(".html", "").replace('-', ' ');
        StringBuilder sb = new StringBuilder("<html><head><title>").append(title)
                .append("</title></head><body><h1>").append(title).append("</h1>");
        for (String other : pages) {
            if (!other.equals(name)) {
                sb.append("<p><a href=\"").append(other).append("\">")
                        .append(other.replace(".html", "").replace('-', ' ')).append("</a></p>");
            }
        }
        return sb.append("<p><a href=\"mailto:").append(SUPPORT_MAIL).append("\">Contact support</a></p>")
                .append("</body></html>").toString();
    }
}
