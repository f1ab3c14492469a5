/*
 * Checks a remote update endpoint on an asynchronous timer, validates the JSON reply, and tells
 * operators and permission holders about a newer release on the main thread. The accepted release
 * sits in a volatile field that the async check writes through a main-thread task and that notice
 * reads. The notified set makes each player see a given release once; it is reset when a different
 * release arrives or checking is switched off. start registers the join listener and the timer,
 * and the stopped flag set by stop is checked both before and inside the main-thread task.
 */
package dev.sellarex;

import java.util.UUID;

public final class UpdateChecker implements org.bukkit.event.Listener {
    record Release(String version, long build, String url) {}

    // Accepts only a bounded JSON document for this plugin, game version and platform, with an https link to the update host.
    static Release decode(String json,String key,String platform,String installed,long installedBuild) throws Exception{
        // MAX_BYTES is compared with the character length here, while check caps the raw byte
        // count.
        if(json==null||json.length()>MAX_BYTES)return null;
        json=json.trim();
        // Only a single object is allowed through; the YAML loader can then parse it because JSON
        // object syntax is also valid YAML.
        if(!json.startsWith("{")||!json.endsWith("}"))return null;
        var c=new org.bukkit.configuration.file.YamlConfiguration();
        c.loadFromString(json);
        // Missing keys read as 0, null or an empty list, so an incomplete document fails one of
        // these tests and is rejected.
        if(c.getInt("schema")!=1||!key.equals(c.getString("plugin"))||!"26.3".equals(c.getString("minecraft"))||!c.getStringList("platforms").contains(platform))return null;
        String v=c.getString("version",""),u=c.getString("url","");
        long b=c.getLong("build",0L);
        var l=java.net.URI.create(u);
        // A link with an explicit port or user info is refused even if the host matches.
        if(!"https".equals(l.getScheme())||!"updates.example".equals(l.getHost())||l.getUserInfo()!=null||l.getPort()!=-1||u.length()>600)return null;
        // A missing version ("") fails the pattern in UpdateVersion.newer, and a missing build (0)
        // fails its build check, so either one rejects the release.
        return UpdateVersion.newer(v,b,installed,installedBuild)?new Release(v,b,u):null;
    }
    /**
     * The timer period is in ticks: at 20 ticks per second, 20*60*60*6 is six hours.
     */
    private static final int CONNECT_MS=5000,READ_MS=10000,MAX_BYTES=32768,CHECK_TICKS=20*60*60*6;
    private final SellaRexPlugin app;
    private final String key="sellarex",permission="sellarex.admin",platform;
    private final long installedBuild;
    private org.bukkit.scheduler.BukkitTask timer;
    private volatile Release available;
    /**
     * These flags are read on the async check thread as well as the main thread.
     */
    private volatile boolean stopped,active;
    /**
     * Holds the UUIDs of players already told about the current release.
     */
    private final java.util.Set<UUID>notified=new java.util.HashSet<>();
    public UpdateChecker(SellaRexPlugin app){this.app=app;String n=org.bukkit.Bukkit.getName().toLowerCase(java.util.Locale.ROOT);active=app.getConfig().getBoolean("settings.update-check",true);
        // The server counts as Paper when its name contains paper or purpur or when the Paper
        // class can be loaded; otherwise it counts as spigot.
        boolean paper=n.contains("paper")||n.contains("purpur");try{Class.forName("io.papermc.paper.ServerBuildInfo");paper=true;}catch(ClassNotFoundException ignored){}
        platform=paper?"paper":"spigot";
        long build=0;
        // If the resource is missing or unparsable the build stays 0, so any remote build of at
        // least 1 on the same version counts as newer.
        try(var s=app.getResource("update-build.txt")){if(s!=null)build=Long.parseLong(new String(s.readAllBytes(),java.nio.charset.StandardCharsets.UTF_8).trim());}catch(Exception ignored){}
        installedBuild=build;}
    /**
     * The first check runs after 100 ticks (five seconds) and then every CHECK_TICKS, off the main
     * thread.
     */
    public void start(){org.bukkit.Bukkit.getPluginManager().registerEvents(this,app);timer=org.bukkit.Bukkit.getScheduler().runTaskTimerAsynchronously(app,this::check,100L,CHECK_TICKS);}
    public void stop(){stopped=true;if(timer!=null)timer.cancel();available=null;notified.clear();}
    public boolean enabled(){return active;}
    /**
     * Switching off forgets the release and the notified players so they can be told again later.
     * Switching on starts a check at once instead of waiting for the timer.
     */
    public void toggle(){boolean next=!enabled();active=next;app.getConfig().set("settings.update-check",next);app.saveConfig();if(!next){available=null;notified.clear();}else org.bukkit.Bukkit.getScheduler().runTaskAsynchronously(app,this::check);}
    private void check(){
        if(stopped||!enabled())return;
        try{var url=java.net.URI.create("https://updates.example/api/updates.php?plugin="+key+"&platform="+platform+"&minecraft=26.3").toURL();
            var connection=(java.net.HttpURLConnection)url.openConnection();connection.setConnectTimeout(CONNECT_MS);connection.setReadTimeout(READ_MS);connection.setInstanceFollowRedirects(false);connection.setRequestProperty("Accept","application/json");connection.setRequestProperty("User-Agent",app.getName()+"-UpdateCheck");
            // Reading MAX_BYTES+1 bytes is enough to detect an oversized body without reading all
            // of it. Non-200 replies, oversized bodies, rejected documents and any exception end
            // the check silently.
            try{if(connection.getResponseCode()!=200)return;byte[]body;try(var stream=connection.getInputStream()){body=stream.readNBytes(MAX_BYTES+1);}if(body.length>MAX_BYTES)return;Release release=decode(new String(body,java.nio.charset.StandardCharsets.UTF_8),key,platform,app.getDescription().getVersion(),installedBuild);if(release==null)return;if(stopped)return;
            org.bukkit.Bukkit.getScheduler().runTask(app,()->{
                if(stopped||!enabled())return;
                Release before=available;available=release;
                // Same release as last time: nothing new to announce.
                if(before!=null&&before.build()==release.build()&&before.version().equals(release.version()))return;
                // A different release clears the list, so players already told about build 11 are
                // told again about build 12.
                notified.clear();
                app.getLogger().info("Neue Version / new version: "+release.version()+" (Build "+release.build()+") – "+release.url());
                for(var player:org.bukkit.Bukkit.getOnlinePlayers())notice(player);});
            }finally{connection.disconnect();}
        }catch(Exception ignored){}
    }
    public void notice(org.bukkit.entity.Player player){
        Release release=available;
        // notified.add returns false for a player who was already told, so this single call both
        // enforces the once-only rule and records the player.
        if(release==null||!enabled()||!(player.isOp()||player.hasPermission(permission))||!notified.add(player.getUniqueId()))return;
        app.words().tell(player,"Update verfügbar: "+release.version()+" (Build "+release.build()+"). "+release.url(),"Update available: "+release.version()+" (build "+release.build()+"). "+release.url());}
    /**
     * The notice is delayed 60 ticks (three seconds) after joining, and the isOnline check skips
     * players who left in the meantime.
     */
    @org.bukkit.event.EventHandler public void join(org.bukkit.event.player.PlayerJoinEvent event){org.bukkit.Bukkit.getScheduler().runTaskLater(app,()->{if(event.getPlayer().isOnline())notice(event.getPlayer());},60L);}
}
