// Stand-in for PlaceholderAPI's PlaceholderExpansion: register() hands the expansion to the
// PlaceholderAPI plugin while it is enabled.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() { return false; }

    /** The text for %identifier_params%, or null to leave the placeholder as it is. */
    public String onRequest(OfflinePlayer player, String params) { return null; }

    public boolean register() { return PlaceholderAPI.registerExpansion(this); }
}
