// Stand-in for Paper's org.bukkit.inventory.meta.BookMeta.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

public interface BookMeta extends ItemMeta {
    void setTitle(String title);

    String getTitle();

    void setAuthor(String author);

    void addPages(Component... pages);

    List<Component> pages();
}
