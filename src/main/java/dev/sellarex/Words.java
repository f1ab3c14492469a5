/*
 * Keeps each player's German or English choice in a YAML file and renders plugin messages in that
 * language. Message text may use MiniMessage tags or legacy colour codes; rich turns it into a
 * component, and legacy serializes it to section-sign text for sendMessage.
 */
package dev.sellarex;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import java.util.Set;
import java.util.UUID;

public final class Words {
    private final java.nio.file.Path path;private final org.bukkit.configuration.file.YamlConfiguration preferences=new org.bukkit.configuration.file.YamlConfiguration();
    /**
     * With no file yet, preferences start out empty.
     */
    public Words(java.nio.file.Path path)throws Exception{this.path=path;if(java.nio.file.Files.exists(path))preferences.load(path.toFile());}
    /**
     * Players with no stored choice, and any unrecognised stored code, fall back to "de".
     */
    public String language(UUID id){return canonical(preferences.getString("players."+id,"de"));}
    public static String canonical(String code){if(code==null)return"de";return switch(code.toLowerCase(java.util.Locale.ROOT)){case"en","eng"->"en";default->"de";};}
    /**
     * Senders that are not players, such as the console, always get German.
     */
    public boolean english(org.bukkit.command.CommandSender sender){return sender instanceof org.bukkit.entity.Player player&&language(player.getUniqueId()).equals("en");}
    public String choose(org.bukkit.command.CommandSender sender,String de,String en){return english(sender)?en:de;}
    /**
     * Only de, en or eng are accepted, and a null code throws NullPointerException. If the atomic
     * write fails, the old in-memory value is restored so memory matches the file, and the
     * exception is rethrown.
     */
    public void select(UUID id,String code)throws Exception{if(!Set.of("de","en","eng").contains(code.toLowerCase(java.util.Locale.ROOT)))throw new IllegalArgumentException("Language");String k="players."+id,old=preferences.getString(k);preferences.set(k,canonical(code));try{Archive.atomic(path,preferences.saveToString());}catch(Exception e){preferences.set(k,old);throw e;}}
    public void tell(org.bukkit.command.CommandSender sender,String de,String en){sender.sendMessage("SellaRex » "+legacy(choose(sender,de,en)));}
    public static String legacy(String text){return LegacyComponentSerializer.legacySection().serialize(rich(text));}
    public static Component rich(String text){
        if(text==null||text.isEmpty())return Component.empty();
        // Text with no "<" but with & or § is treated as legacy, and § is turned into & so the
        // ampersand parser reads both. All other text goes to MiniMessage, and italics are
        // switched off in both cases.
        if(!text.contains("<")&&(text.contains("&")||text.contains("§")))return LegacyComponentSerializer.legacyAmpersand().deserialize(text.replace('§','&')).decoration(TextDecoration.ITALIC,false);
        return MiniMessage.miniMessage().deserialize(text).decoration(TextDecoration.ITALIC,false);
    }
    /**
     * Lowercases the name and strips everything outside a-z, 0-9, _ and -, so "My Shop!" becomes
     * "myshop".
     */
    public static String identifier(String name){return name.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9_-]","");}
}
