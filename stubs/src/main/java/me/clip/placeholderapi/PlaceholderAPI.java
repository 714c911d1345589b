// Stand-in for PlaceholderAPI's PlaceholderAPI: keeps registered expansions (in the enabled
// PlaceholderAPI plugin) and replaces %<identifier>_<params>% through them.
package me.clip.placeholderapi;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

import standin.plugins.PlaceholderApiStandIn;

public final class PlaceholderAPI {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]+)%");

    private PlaceholderAPI() {}

    private static Map<String, PlaceholderExpansion> expansions() {
        return Bukkit.getPluginManager().getPlugin("PlaceholderAPI") instanceof PlaceholderApiStandIn p && p.isEnabled()
                ? p.expansions() : null;
    }

    /** False when PlaceholderAPI is not enabled or the identifier is taken. */
    public static boolean registerExpansion(PlaceholderExpansion expansion) {
        Map<String, PlaceholderExpansion> all = expansions();
        return all != null && all.putIfAbsent(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion) == null;
    }

    public static String setPlaceholders(OfflinePlayer player, String text) {
        Map<String, PlaceholderExpansion> all = expansions();
        if (all == null) return text;
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            PlaceholderExpansion e = all.get(m.group(1).toLowerCase(Locale.ROOT));
            String value = e == null ? null : e.onRequest(player, m.group(2));
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
