// Stand-in for Paper's org.bukkit.command.Command: a named command with aliases and a usage text.
package org.bukkit.command;

import java.util.List;

public abstract class Command {
    private final String name;
    private final List<String> aliases;
    private final String usage;

    protected Command(String name, List<String> aliases, String usage) {
        this.name = name;
        this.aliases = List.copyOf(aliases);
        this.usage = usage == null ? "" : usage;
    }

    public String getName() { return name; }

    public List<String> getAliases() { return aliases; }

    public String getUsage() { return usage; }

    public abstract boolean execute(CommandSender sender, String label, String[] args);

    /** Null lets the server offer the online players' names. */
    public abstract List<String> tabComplete(CommandSender sender, String alias, String[] args);
}
