// Stand-in for Paper's org.bukkit.command.CommandMap: commands by name and alias.
package org.bukkit.command;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class CommandMap {
    private final Map<String, Command> known = new LinkedHashMap<>();

    /** Files the command under its name and each alias; a name already taken is kept. */
    public void register(Command command) {
        known.putIfAbsent(command.getName().toLowerCase(Locale.ROOT), command);
        for (String alias : command.getAliases()) known.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
    }

    public Command getCommand(String name) {
        return known.get(name.toLowerCase(Locale.ROOT));
    }
}
