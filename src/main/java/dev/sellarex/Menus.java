/*
 * Builds chest-style menus through which an administrator edits NPC records, and handles every
 * click and drag made while one of them is open. Each menu is a Screen: the inventory's holder, a
 * map from slot to click action, and an optional picker. The click handler cancels the event,
 * checks the owner, admin rights and that the record is still current, then runs the action one
 * tick later. Actions change the ActorRecord, report it through app.changed, then rebuild the same
 * or a parent screen so that labels show the new values. Typed input goes through
 * app.prompts().ask, whose callbacks recheck the record before writing.
 */
package dev.sellarex;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Bedienflächen mit serverseitigen Aktionen. */
public final class Menus implements Listener {
	private final SellaRexPlugin app;
	public Menus(SellaRexPlugin app) { this.app = app; }
	/**
	 * Returns the German or the English text, as words().choose decides for this player.
	 */
	private String w(Player p, String de, String en) { return app.words().choose(p, de, en); }
	/**
	 * Snapshot of a click, taken while the event is live, because the action runs only on the next
	 * tick. The cursor item is a clone, or null when the cursor is empty.
	 */
	private record Click(boolean right, boolean shift, ItemStack cursor) {}
	/**
	 * Being the inventory's holder is how click, drag and closeAll recognise these menus: they
	 * test the top inventory's holder with instanceof Screen. The inventory is set after
	 * construction by screen(), because createInventory needs the holder first.
	 */
	private static final class Screen implements InventoryHolder {
		private Inventory inventory;
		final UUID owner;
		final String actor;
		final ActorRecord record;
		/**
		 * Keyed by raw slot. Only slots of the top inventory are ever registered, so clicks in the
		 * player's own inventory find no action.
		 */
		final Map<Integer, Consumer<Click>> actions = new HashMap<>();
		/**
		 * Set by a template slot's action and read by the click handler. Every reopen builds a new
		 * Screen, so a picker never carries over to the next menu.
		 */
		Consumer<ItemStack> picker;
		/**
		 * actor stays null for menus that belong to no record (main, list). Those menus skip the
		 * stale-record checks.
		 */
		Screen(Player p, ActorRecord a) { owner = p.getUniqueId(); record = a; actor = a == null ? null : a.id; }
		@Override public Inventory getInventory() { return inventory; }
	}
	/**
	 * The holder is made first and passed to createInventory. The title is chosen by language and
	 * converted with Words.legacy. Sizes used here are 27, 36 and 54, all multiples of nine as
	 * chest inventories require.
	 */
	private Screen screen(Player p, ActorRecord a, int size, String de, String en) {
		Screen s = new Screen(p, a);
		s.inventory = Bukkit.createInventory(s, size, Words.legacy(w(p, de, en)));
		return s;
	}
	/**
	 * The name and each lore line pass through Words.legacy, so tags such as "<aqua>" in them are
	 * converted.
	 */
	private ItemStack icon(Material m, String name, String... lore) {
		ItemStack i = new ItemStack(m); ItemMeta meta = i.getItemMeta();
		meta.setDisplayName(Words.legacy(name));
		meta.setLore(java.util.Arrays.stream(lore).map(Words::legacy).toList());
		i.setItemMeta(meta); return i;
	}
	/**
	 * Puts the icon and its action on the same slot. A later call for that slot replaces both,
	 * which equipment() relies on.
	 */
	private void button(Screen s,int slot,Material m,String name,Consumer<Click> action,String... lore) {
		s.inventory.setItem(slot, icon(m,"<aqua>"+name,lore)); s.actions.put(slot,action);
	}
	/**
	 * The flag is read with default d both for the label and again at click time, so the action
	 * inverts the current stored value. Example: "gravity" with default false shows OFF while
	 * unset; a click stores true, saves, and back reopens the menu showing ON.
	 */
	private void toggle(Screen s,Player p,ActorRecord a,int slot,Material m,String de,String en,String k,boolean d,Runnable back){
		button(s,slot,m,w(p,de,en)+": "+w(p,a.flag(k,d)?"AN":"AUS",a.flag(k,d)?"ON":"OFF"),c->{a.put(k,!a.flag(k,d));app.changed(a,true);back.run();},w(p,"Klicken zum Umschalten","Click to toggle"));
	}
	/**
	 * Places the button at size minus 5, the middle of the bottom row: slot 49 in 54 slots, 31 in
	 * 36, 22 in 27.
	 */
	private void back(Screen s,Player p,Runnable action){button(s,s.inventory.getSize()-5,Material.ARROW,w(p,"Zurück","Back"),c->action.run());}
	private void show(Player p,Screen s){p.openInventory(s.inventory);}

	/**
	 * A reply of "none", in any case, stores an empty string. The callback does nothing if the
	 * registry no longer holds this very object under a.id, for example after a deletion. The
	 * check compares identity, not equality.
	 */
	private void editText(Player p,ActorRecord a,String key,String de,String en,Runnable reopen){
		app.prompts().ask(p,de,en,value->{ if(app.records().find(a.id)!=a)return;a.put(key,value.equalsIgnoreCase("none")?"":value);app.changed(a,true);reopen.run();});
	}

	/**
	 * Closes the view of each online player whose top inventory belongs to a Screen.
	 */
	public void closeAll(){for(Player p:Bukkit.getOnlinePlayers()) if(p.getOpenInventory().getTopInventory().getHolder()instanceof Screen)p.closeInventory();}

	/**
	 * Runs at HIGHEST priority and also for events already cancelled. It cancels every click in
	 * such a view, including clicks in the player's own inventory, so no item ever moves. Only the
	 * opening player, while still admin, goes on; if the record was replaced or removed, the menu
	 * is closed.
	 */
	@org.bukkit.event.EventHandler(priority=org.bukkit.event.EventPriority.HIGHEST,ignoreCancelled=false)
	public void click(InventoryClickEvent e){if(!(e.getView().getTopInventory().getHolder()instanceof Screen s))return;e.setCancelled(true);if(!(e.getWhoClicked()instanceof Player p)||!s.owner.equals(p.getUniqueId())||!app.admin(p))return;if(s.actor!=null&&app.records().find(s.actor)!=s.record){p.closeInventory();return;}int slot=e.getRawSlot();
		// Null for any unregistered slot and for every slot of the lower inventory, whose raw
		// slots start at the top inventory's size.
		Consumer<Click> action=s.actions.get(slot);
		// Cloned now because the event's cursor is not available on the later tick. An empty
		// cursor becomes null, which template() treats as "no item on cursor".
		ItemStack cursor=ActorRecord.empty(e.getCursor())?null:e.getCursor().clone();
		// Klick ins eigene Inventar liefert die Vorlage an einen wartenden Ausrüstungsplatz
		if(slot>=s.inventory.getSize()&&e.getClickedInventory()==p.getInventory()&&s.picker!=null){ItemStack item=e.getCurrentItem();if(ActorRecord.empty(item))return;ItemStack copy=item.clone();Bukkit.getScheduler().runTask(app,()->{if(p.isOnline()&&app.admin(p)&&p.getOpenInventory().getTopInventory().getHolder()==s)s.picker.accept(copy);});return;}
		// The action is deferred with runTask, so inventories are opened or closed outside the
		// click event. On that tick, the player must still be online, still admin, still viewing
		// this same Screen, and the record must still be current. Exceptions are logged and
		// reported to the player instead of being thrown.
		if(action==null)return;Click click=new Click(e.isRightClick(),e.isShiftClick(),cursor);Bukkit.getScheduler().runTask(app,()->{if(p.isOnline()&&app.admin(p)&&p.getOpenInventory().getTopInventory().getHolder()==s){if(s.actor!=null&&app.records().find(s.actor)!=s.record){p.closeInventory();return;}try{action.accept(click);}catch(Exception x){app.getLogger().warning("GUI: "+x);app.words().tell(p,"Aktion fehlgeschlagen.","Action failed.");}}});
	}
	/**
	 * Any drag is cancelled while a Screen is the top inventory, even one that only touches the
	 * player's own slots.
	 */
	@org.bukkit.event.EventHandler(priority=org.bukkit.event.EventPriority.HIGHEST,ignoreCancelled=false)public void drag(InventoryDragEvent e){if(e.getView().getTopInventory().getHolder()instanceof Screen)e.setCancelled(true);}

	/**
	 * Top-level menu of 36 slots, tied to no record. Each button either opens another menu or
	 * reopens this one after a change.
	 */
	public void main(Player p){
		Screen s=screen(p,null,36,"SellaRex — Verwaltung","SellaRex — management");
		button(s,10,Material.SKELETON_SKULL,w(p,"Skelettwache erstellen","Create skeleton guard"),c->create(p,"SKELETON"));
		button(s,12,Material.ZOMBIE_HEAD,w(p,"Zombiewache erstellen","Create zombie guard"),c->create(p,"ZOMBIE"));
		button(s,20,Material.BOOK,w(p,"NPCs verwalten","Manage NPCs"),c->list(p,0));
		// Requires the sellarex.language permission. The choice flips to "de" when the player
		// currently sees English, and to "en" otherwise; a failure while storing goes to
		// storageProblem. The label shows the current language, not the target.
		button(s,22,Material.LIME_DYE,w(p,"Sprache: Deutsch","Language: English"),c->{if(!p.hasPermission("sellarex.language")){app.words().tell(p,"Keine Sprachberechtigung.","No language permission.");return;}try{app.words().select(p.getUniqueId(),app.words().english(p)?"de":"en");main(p);}catch(Exception x){app.storageProblem(x);}},w(p,"Nur deine eigene Sprache ändern","Change your own language only"));
		button(s,24,Material.PAPER,w(p,"Hilfe und Diagnose","Help and diagnostics"),c->p.performCommand("mg help"));
		// Shown only when updates() is non-null. Toggling reopens main so that the label shows ON
		// or OFF.
		if(app.updates()!=null)button(s,30,Material.COMPASS,w(p,"Update-Hinweise: "+(app.updates().enabled()?"AN":"AUS"),"Update notices: "+(app.updates().enabled()?"ON":"OFF")),c->{app.updates().toggle();main(p);},w(p,"Nur Hinweise; keine automatischen Downloads","Notices only; no automatic downloads"));
		show(p,s);
	}

	private void create(Player p,String kind){createGuard(p,kind);}

	/**
	 * On success, the new record starts at the player's current location, is spawned with spawn(a,
	 * true), and its detail menu opens.
	 */
	private void createGuard(Player p,String kind){
		// An unusable id or a duplicate is reported as the same message; a failure after the record
		// was made reaches the prompt's own report and log.
		app.prompts().ask(p,"Kennung für den neuen NPC eingeben:","Enter an ID for the new NPC:",value->{ActorRecord a;try{a=app.records().create(Words.identifier(value),kind,Spot.at(p.getLocation()));}catch(Exception x){app.words().tell(p,"Kennung ungültig oder bereits vorhanden.","Invalid or existing ID.");return;}app.actors().spawn(a,true);actor(p,a);});
	}
	/**
	 * Records are sorted by id, 45 per page, in slots 0–44. maxP = (count−1)/45: 46 records give
	 * maxP 1, and 0 records give −1/45, which Java truncates to 0. The requested page is clamped,
	 * so "previous" on page 0 simply reopens page 0.
	 */
	public void list(Player p,int page){List<ActorRecord>ids=app.records().all().stream().sorted(Comparator.comparing(a->a.id)).toList();int maxP=Math.max(0,(ids.size()-1)/45);int current=Math.clamp(page,0,maxP);Screen s=screen(p,null,54,"NPC-Verzeichnis — Seite "+(current+1),"NPC directory — page "+(current+1));for(int i=0;i<45&&current*45+i<ids.size();i++){ActorRecord a=ids.get(current*45+i);button(s,i,a.kind().equals("ZOMBIE")?Material.ZOMBIE_HEAD:Material.SKELETON_SKULL,a.id,c->actor(p,a),a.name(),a.kind(),a.home().world());}
		// Both arrows are always shown. Going past the last page clamps back to it.
		button(s,45,Material.ARROW,w(p,"Vorherige Seite","Previous page"),c->list(p,current-1));button(s,53,Material.ARROW,w(p,"Nächste Seite","Next page"),c->list(p,current+1));back(s,p,()->main(p));show(p,s);}

	/**
	 * Detail menu for one record. Every button here opens a submenu or acts on this record and
	 * rebuilds this menu.
	 */
	public void actor(Player p,ActorRecord a){Screen s=screen(p,a,54,"NPC verwalten: "+a.id,"Manage NPC: "+a.id);
		button(s,10,Material.NAME_TAG,w(p,"Name ändern","Edit name"),c->editText(p,a,"name","Anzeigename mit optionalen Farbcodes:","Display name with optional formatting:",()->actor(p,a)),a.name());
		button(s,12,Material.ARMOR_STAND,w(p,"Modell / NPC-Typ","Model / NPC type"),c->types(p,a),a.kind());
		// Writes the player's current spot into the record's document and empties the route before
		// saving.
		button(s,14,Material.ENDER_PEARL,w(p,"NPC hier aufstellen","Move NPC here"),c->{Spot.at(p.getLocation()).write(a.document);a.route(List.of());app.changed(a,true);actor(p,a);});
		// Teleports only when home().resolve() returns a location; otherwise nothing happens.
		button(s,16,Material.COMPASS,w(p,"Zum Standplatz teleportieren","Teleport to post"),c->{var l=a.home().resolve();if(l!=null){p.closeInventory();p.teleport(l);}});
		button(s,23,Material.REPEATER,w(p,"Eigenschaften","Properties"),c->settings(p,a));
		button(s,25,Material.WRITABLE_BOOK,w(p,"Dialog / Annäherung","Dialog / approaching"),c->speech(p,a));
		button(s,28,Material.OAK_SIGN,w(p,"Hologramm","Hologram"),c->lines(p,a,"hologram",0));
		button(s,30,Material.BLAZE_POWDER,w(p,"Partikel","Particles"),c->particles(p,a,0));
		button(s,32,Material.IRON_CHESTPLATE,w(p,"Ausrüstung","Equipment"),c->equipment(p,a));
		// The combat button appears only for guard records, and guard() itself redirects here if
		// the record is not a guard.
		if(a.guard())button(s,34,Material.SHIELD,w(p,"Kampf und Route","Combat and route"),c->guard(p,a));
		button(s,46,Material.REDSTONE_TORCH,w(p,"Speichern und neu aufstellen","Save and respawn"),c->{app.changed(a,true);actor(p,a);});
		// A plain click does nothing. Only a shift-click erases the record and returns to page 0
		// of the list.
		button(s,52,Material.TNT,w(p,"NPC löschen","Delete NPC"),c->{if(c.shift){app.erase(a);list(p,0);}},w(p,"Nur Umschalt-Klick bestätigt","Shift-click to confirm"));
		back(s,p,()->list(p,0));show(p,s);}

	/**
	 * Each kind gets its spawn egg by name: "ZOMBIE" looks up ZOMBIE_SPAWN_EGG. If matchMaterial
	 * returns null, an armor stand is shown instead. Choosing calls a.model(kind) and saves.
	 */
	private void types(Player p,ActorRecord a){Screen s=screen(p,a,36,"Modell auswählen","Choose model");String[] kinds={"SKELETON","ZOMBIE"};for(int i=0;i<kinds.length;i++){var kind=kinds[i];Material egg=Material.matchMaterial(kind+"_SPAWN_EGG");if(egg==null)egg=Material.ARMOR_STAND;button(s,i,egg,w(p,kind.equals("ZOMBIE")?"Zombiewache":"Skelettwache",kind.equals("ZOMBIE")?"Zombie guard":"Skeleton guard"),c->{a.model(kind);app.changed(a,true);actor(p,a);});}back(s,p,()->actor(p,a));show(p,s);}

	/**
	 * Each toggle and adjuster gets r, so after a change this same properties menu is rebuilt.
	 */
	private void settings(Player p,ActorRecord a){Screen s=screen(p,a,36,"NPC-Eigenschaften","NPC properties");Runnable r=()->settings(p,a);
		toggle(s,p,a,10,Material.NAME_TAG,"Name sichtbar","Visible name","show-name",true,r);
		toggle(s,p,a,11,Material.SHIELD,"Unverwundbar","Invulnerable","invulnerable",true,r);
		toggle(s,p,a,12,Material.ANVIL,"Schwerkraft","Gravity","gravity",false,r);
		toggle(s,p,a,13,Material.NOTE_BLOCK,"Geräuschlos","Silent","silent",true,r);
		toggle(s,p,a,14,Material.GLOWSTONE_DUST,"Leuchten","Glow","glowing",false,r);
		toggle(s,p,a,15,Material.SPYGLASS,"Spieler ansehen","Look at players","look-at-players",true,r);
		toggle(s,p,a,16,Material.SLIME_BALL,"Kollision","Collision","collidable",false,r);
		toggle(s,p,a,19,Material.EGG,"Jungtier / Baby","Baby","baby",false,r);
		// Cooldown is stored as a whole number in the range 0–600; look range keeps decimals.
		adjust(s,p,a,20,Material.CLOCK,"Abklingzeit","Cooldown","cooldown",0.0,0.0,600.0,1.0,true,r);
		adjust(s,p,a,21,Material.COMPASS,"Blickreichweite","Look distance","look-range",8.0,1.0,32.0,1.0,false,r);
		button(s,23,Material.TRIPWIRE_HOOK,w(p,"Benötigte Berechtigung","Required permission"),c->editText(p,a,"permission","Berechtigung eingeben (none zum Leeren):","Enter permission (none to clear):",r),a.text("permission",""));
		back(s,p,()->actor(p,a));show(p,s);}

	/**
	 * The step is negative on right-click and multiplied by 5 on shift. The sum is rounded to two
	 * decimals, then clamped. Example: a cooldown of 598 with shift-left gives 603, which is
	 * clamped to 600 and stored as int 600. A speed of 1.0 with right-click becomes 0.8. The label
	 * uses Locale.ROOT, so it always shows a dot.
	 */
	private void adjust(Screen s,Player p,ActorRecord a,int slot,Material m,String de,String en,String k,double d,double min,double max,double step,boolean whole,Runnable back){button(s,slot,m,w(p,de,en)+": "+String.format(java.util.Locale.ROOT,"%.1f",a.number(k,d)),c->{double value=Math.clamp(Math.round((a.number(k,d)+(c.right?-step:step)*(c.shift?5:1))*100)/100.0,min,max);a.put(k,whole?(Object)(int)value:value);app.changed(a,true);back.run();},w(p,"Links + / rechts − / Umschalt ×5","Left + / right − / shift ×5"));}

	/**
	 * Combat and route menu of 54 slots. It returns to the detail menu when the record is not a
	 * guard.
	 */
	private void guard(Player p,ActorRecord a){if(!a.guard()){actor(p,a);return;}Screen s=screen(p,a,54,"Wachauftrag und Laufweg","Guard assignment and route");Runnable r=()->guard(p,a);
		toggle(s,p,a,10,Material.SHIELD,"Wachauftrag aktiv","Guard enabled","sentinel.enabled",true,r);
		toggle(s,p,a,12,Material.ZOMBIE_HEAD,"Feindliche Mobs angreifen","Attack hostile mobs","sentinel.attack-monsters",true,r);
		toggle(s,p,a,14,Material.PLAYER_HEAD,"Spieler angreifen","Attack players","sentinel.attack-players",false,r);
		toggle(s,p,a,16,Material.LEAD,"Patrouillieren","Patrol","sentinel.patrol",false,r);
		// The default speed depends on the kind: 1.2 for zombies, 1.0 otherwise.
		adjust(s,p,a,19,Material.FEATHER,"Lauftempo","Movement speed","sentinel.speed",a.kind().equals("ZOMBIE")?1.2:1.0,0.2,3.0,0.2,false,r);
		adjust(s,p,a,21,Material.IRON_SWORD,"Nahkampfabstand","Melee distance","sentinel.melee-range",3.0,1.0,6.0,.5,false,r);
		if(a.kind().equals("SKELETON"))adjust(s,p,a,23,Material.BOW,"Bogen ab Entfernung","Bow switch distance","sentinel.bow-switch-distance",7.0,1.0,10.0,1.0,false,r);
		toggle(s,p,a,37,Material.IRON_SWORD,"Nahkampf erlaubt","Allow melee","sentinel.melee-enabled",true,r);
		if(a.kind().equals("SKELETON"))toggle(s,p,a,39,Material.BOW,"Fernkampf erlaubt","Allow ranged","sentinel.ranged-enabled",true,r);
		// Status comes from the live actor and shows "—" when none exists for this id. Clicking it
		// does nothing.
		Actors.Live live=app.actors().get(a.id);button(s,25,Material.PAPER,w(p,"Status","Status")+": "+(live==null?"—":mode(p,live.brain.state)),c->{},w(p,"Fester Kampfradius: 10 Blöcke","Fixed engagement radius: 10 blocks"));
		// Starts waypoint selection by block click through routes(). The lore shows the stored
		// count against 32.
		button(s,28,Material.LIME_BANNER,w(p,"Wegpunkte per Blockklick","Select waypoint blocks"),c->app.routes().begin(p,a),w(p,"Punkte","Points")+": "+a.route().size()+"/32");
		// Silently ignored at 32 points or when the player's world differs from the home world.
		// Adding a point also switches patrol on.
		button(s,30,Material.OAK_SIGN,w(p,"Deine Position als Punkt","Add your position"),c->{var list=new ArrayList<>(a.route());if(list.size()>=32)return;if(!p.getWorld().getName().equals(a.home().world()))return;list.add(Spot.at(p.getLocation()));a.route(list);a.put("sentinel.patrol",true);app.changed(a,true);r.run();});
		// Removes the last point if there is one. The route is rewritten and saved even when it
		// was already empty.
		button(s,32,Material.RED_BANNER,w(p,"Letzten Punkt entfernen","Remove last point"),c->{var list=new ArrayList<>(a.route());if(!list.isEmpty())list.removeLast();a.route(list);app.changed(a,true);r.run();});
		// Shift-click only: empties the stored route and also drops this id from routes().
		button(s,34,Material.BARRIER,w(p,"Route leeren","Clear route"),c->{if(c.shift){a.route(List.of());app.routes().removeActor(a.id);app.changed(a,true);r.run();}},w(p,"Umschalt-Klick zum Bestätigen","Shift-click to confirm"));
		back(s,p,()->actor(p,a));show(p,s);}

	/**
	 * Switch expression covering all five modes, each with its own label.
	 */
	private String mode(Player p,GuardBrain.Mode m){return switch(m){case OFF->w(p,"Inaktiv","Disabled");case POST->w(p,"Am Standplatz","At post");case PATROL->w(p,"Patrouille","Patrolling");case FIGHT->w(p,"Im Kampf","Fighting");case RETURN->w(p,"Rückkehr","Returning");};}

	/**
	 * Dialog settings share r, so every edit reopens this 27-slot menu.
	 */
	private void speech(Player p,ActorRecord a){Screen s=screen(p,a,27,"Dialog und Annäherung","Dialog and approach");Runnable r=()->speech(p,a);
		button(s,10,Material.WRITABLE_BOOK,w(p,"Dialogtext","Dialog text"),c->editText(p,a,"chat-message","Dialog eingeben; %player% = Spielername:","Enter dialog; %player% = player name:",r),a.text("chat-message",""));
		toggle(s,p,a,12,Material.BELL,"Beim Näherkommen sprechen","Speak on approach","chat-on-approach",false,r);
		adjust(s,p,a,14,Material.COMPASS,"Sprechreichweite","Speech distance","chat-range",4.0,1.0,16.0,1.0,false,r);
		back(s,p,()->actor(p,a));show(p,s);}

	/**
	 * All 54 slots start as gray panes; the loops below overwrite the used ones.
	 */
	private void equipment(Player p,ActorRecord a){Screen s=screen(p,a,54,"Ausrüstung — Rüstung und Waffen","Equipment — armor and weapons");for(int i=0;i<54;i++)s.inventory.setItem(i,icon(Material.GRAY_STAINED_GLASS_PANE," "));
		// Parallel arrays, indexed together: equipment slot, header icon, German name, English
		// name and header position.
		EquipmentSlot[]slots={EquipmentSlot.HEAD,EquipmentSlot.CHEST,EquipmentSlot.LEGS,EquipmentSlot.FEET,EquipmentSlot.HAND,EquipmentSlot.OFF_HAND};Material[]icons={Material.IRON_HELMET,Material.IRON_CHESTPLATE,Material.IRON_LEGGINGS,Material.IRON_BOOTS,Material.IRON_SWORD,Material.SHIELD};String[]de={"Helm","Brustpanzer","Hose","Schuhe","Haupthand / Nahkampfwaffe","Nebenhand / Schild"};String[]en={"Helmet","Chestplate","Leggings","Boots","Main hand / melee weapon","Off hand / shield"};int[]header={10,12,14,16,28,31};
		// Each template slot sits nine below its header, one row down: HEAD 10→19, HAND 28→37,
		// OFF_HAND 31→40. An empty template is covered with a coloured pane, light blue for the
		// four armor slots and orange for the hands. The action registered by template() stays in
		// place.
		for(int i=0;i<slots.length;i++){int row=header[i];int slot=row+9;template(s,p,a,slot,"equipment."+slots[i].name(),de[i],en[i],()->equipment(p,a));if(a.item("equipment."+slots[i].name())==null)s.inventory.setItem(slot,icon(i<4?Material.LIGHT_BLUE_STAINED_GLASS_PANE:Material.ORANGE_STAINED_GLASS_PANE,"<yellow>"+w(p,de[i],en[i]),w(p,"Leer — hier Ausrüstung auswählen","Empty — select equipment here")));
			// The header icon gets the same action as the slot below, so clicking either one
			// behaves alike.
			s.inventory.setItem(row,icon(icons[i],"<aqua>"+w(p,de[i],en[i]),w(p,"Zugehöriger Platz direkt darunter","Equipment slot directly below")));s.actions.put(row,s.actions.get(slot));}
		// Skeletons get a separate bow template at 43, with its header at 34 sharing the same
		// action.
		if(a.kind().equals("SKELETON")){template(s,p,a,43,"ranged-weapon","Separater Bogen","Separate bow",()->equipment(p,a));if(a.item("ranged-weapon")==null)s.inventory.setItem(43,icon(Material.ORANGE_STAINED_GLASS_PANE,w(p,"<yellow>Bogenplatz — leer","<yellow>Bow slot — empty")));s.inventory.setItem(34,icon(Material.BOW,w(p,"<aqua>Fernkampf / Bogen","<aqua>Ranged / bow"),w(p,"Bogenplatz direkt darunter","Bow slot directly below")));s.actions.put(34,s.actions.get(43));}
		s.inventory.setItem(4,icon(Material.ARMOR_STAND,w(p,"<gold>Rüstung oben · Waffen unten","<gold>Armor above · weapons below"),w(p,"Links: Vorlage auswählen · Rechts: entfernen","Left: select template · Right: remove")));back(s,p,()->actor(p,a));show(p,s);}

	/**
	 * A stored item is shown as itself. Otherwise a light gray pane with instructions is shown,
	 * which equipment() may replace.
	 */
	private void template(Screen s,Player p,ActorRecord a,int slot,String key,String de,String en,Runnable r){ItemStack current=a.item(key);s.inventory.setItem(slot,current==null?icon(Material.LIGHT_GRAY_STAINED_GLASS_PANE,w(p,de,en),w(p,"Links wählen, dann Inventargegenstand anklicken","Select, then click an inventory item"),w(p,"Rechts: Vorlage entfernen","Right-click: remove template")):current);
		// Right-click clears the template. An item held on the cursor is taken at once. Otherwise
		// the picker is armed, so the next click in the player's own inventory supplies a copy.
		// Every assignment marks the record as equipment-configured, saves, and reopens the menu,
		// which builds a new Screen.
		s.actions.put(slot,c->{Consumer<ItemStack> assign=item->{a.item(key,item);a.put("equipment-configured",true);app.changed(a,true);r.run();};if(c.right){assign.accept(null);return;}if(c.cursor!=null){assign.accept(c.cursor);return;}s.picker=assign;app.words().tell(p,"Jetzt einen Gegenstand unten im Inventar anklicken. Er wird nur als Vorlage kopiert.","Click an item in your inventory below. It is copied as a template only.");});}

	/**
	 * Only the "hologram" key is handled; any other key goes back to the detail menu. Lines are
	 * paged 36 at a time: 37 lines give pages = 1.
	 */
	private void lines(Player p,ActorRecord a,String key,int page){boolean command=!key.equals("hologram");if(command){actor(p,a);return;}List<String>values=a.lines(key);int pages=Math.max(0,(values.size()-1)/36);int current=Math.clamp(page,0,pages);Screen s=screen(p,a,54,key.equals("hologram")?"Hologrammzeilen":"Befehlszeilen",key.equals("hologram")?"Hologram lines":"Command lines");
		// Right-click removes the entry by index from the list read when the menu was built, then
		// stores that list. Left-click prompts, and the callback rereads the lines before
		// replacing the entry at the same index.
		for(int i=0;i<36&&current*36+i<values.size();i++){int index=current*36+i;button(s,i,Material.PAPER,(index+1)+": "+values.get(index),c->{if(c.right){values.remove(index);a.put(key,values);app.changed(a,true);lines(p,a,key,current);}else app.prompts().ask(p,"Neue Zeile:","Replacement line:",value->{if(app.records().find(a.id)!=a)return;List<String>now=a.lines(key);now.set(index,value);a.put(key,now);app.changed(a,true);lines(p,a,key,current);});},w(p,"Links bearbeiten / rechts entfernen","Left edit / right remove"));}
		// Appends the typed line to a freshly read list, after the usual check that the record is
		// still current.
		button(s,40,Material.LIME_DYE,w(p,"Zeile hinzufügen","Add line"),c->app.prompts().ask(p,command?"Aktion: player:Befehl, console:Befehl oder message:Text":"Hologrammzeile eingeben:",command?"Action: player:command, console:command or message:text":"Enter hologram line:",value->{if(app.records().find(a.id)!=a)return;List<String>now=a.lines(key);now.add(value);a.put(key,now);app.changed(a,true);lines(p,a,key,current);}));
		// Arrows out of range clamp to the first or last page.
		button(s,45,Material.ARROW,"◀",c->lines(p,a,key,current-1));button(s,53,Material.ARROW,"▶",c->lines(p,a,key,current+1));back(s,p,()->actor(p,a));show(p,s);}

	/**
	 * Lists only particles whose data type is Void, meaning they need no extra data, with
	 * BLOCK_MARKER left out. They are paged 36 at a time.
	 */
	private void particles(Player p,ActorRecord a,int page){List<Particle>values=java.util.Arrays.stream(Particle.values()).filter(particle->particle.getDataType()==Void.class&&particle!=Particle.BLOCK_MARKER).toList();int pages=Math.max(0,(values.size()-1)/36);int current=Math.clamp(page,0,pages);Screen s=screen(p,a,54,"Partikeleffekt auswählen","Choose particle effect");
		// Stores the particle's name and reports the change with false as the second argument,
		// unlike most edits here.
		for(int i=0;i<36&&current*36+i<values.size();i++){Particle particle=values.get(current*36+i);button(s,i,Material.BLAZE_POWDER,particle.name(),c->{a.put("particle",particle.name());app.changed(a,false);actor(p,a);});}
		// Stores "NONE" instead of a particle name, then returns to the detail menu.
		button(s,40,Material.BARRIER,w(p,"Kein Effekt","No effect"),c->{a.put("particle","NONE");app.changed(a,false);actor(p,a);});
		button(s,45,Material.ARROW,"◀",c->particles(p,a,current-1));button(s,53,Material.ARROW,"▶",c->particles(p,a,current+1));back(s,p,()->actor(p,a));show(p,s);}
}
