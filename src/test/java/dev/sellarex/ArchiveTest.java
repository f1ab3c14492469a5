/*
 * Checks Archive against a fresh temporary folder. It covers the id rules on create, a full round
 * trip of home, route and item data through save and a second Archive reading the same file, and
 * atomic replacement.
 */
package dev.sellarex;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchiveTest {
    @TempDir Path folder;

    @Test
    void createRefusesAnEmptyOrTakenId() throws Exception {
        Archive archive = new Archive(folder.resolve("actors.yml"));
        Spot home = new Spot("world", 1, 64, 2, 90F, 0F);
        archive.create("gate", "ZOMBIE", home);
        assertThrows(IllegalArgumentException.class, () -> archive.create("", "ZOMBIE", home));
        assertThrows(IllegalArgumentException.class, () -> archive.create("gate", "SKELETON", home));
        // Both refused calls left only the first record.
        assertEquals(1, archive.all().size());
        assertNull(archive.find(null));
    }

    @Test
    void recordKeepsHomeRouteAndItemThroughSaveAndReload() throws Exception {
        Path file = folder.resolve("actors.yml");
        Archive archive = new Archive(file);
        ActorRecord gate = archive.create("gate", "SKELETON", new Spot("world", 1.5, 64, 2.5, 90F, 0F));
        // aboveBlock turns block 5,63,5 into the standing point 5.5, 64, 5.5 with pitch 0, which
        // is what the reload must give back.
        gate.route(List.of(Spot.aboveBlock("world", 5, 63, 5, 0F)));
        ItemStack bow = new ItemStack(Material.BOW);
        bow.addUnsafeEnchantment(Enchantment.POWER, 3);
        gate.item("ranged-weapon", bow);
        archive.save();

        // A new Archive reads the file from disk, so the asserts check what was written and not
        // the live sections.
        ActorRecord loaded = new Archive(file).find("gate");
        assertEquals(new Spot("world", 1.5, 64, 2.5, 90F, 0F), loaded.home());
        assertEquals(List.of(new Spot("world", 5.5, 64, 5.5, 0F, 0F)), loaded.route());
        // The POWER level of 3 surviving shows that the item's enchantments pass through YAML.
        assertEquals(3, Actors.bow(loaded).getEnchantmentLevel(Enchantment.POWER));
        assertEquals("SKELETON", loaded.kind());
    }

    @Test
    void atomicReplacesTheFile() throws Exception {
        Path file = folder.resolve("actor-languages.yml");
        Files.writeString(file, "old");
        Archive.atomic(file, "new");
        assertEquals("new", Files.readString(file));
        // Only the target is listed, so the move left no .tmp file behind.
        assertEquals(List.of(file), Files.list(folder).toList());
    }
}
