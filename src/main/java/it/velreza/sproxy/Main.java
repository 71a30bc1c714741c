/*
 * Bukkit plugin that checks each joining player's IP address against a remote lookup service and
 * refuses logins it reports as proxies, with an optional maintenance lock and permanent IP bans.
 * Every setting lives in the plugin config and is read fresh on each event, so the /sproxy
 * toggles, which write and save the config, take effect on the next login, join or quit without a
 * restart. The login handler decides in a fixed order: maintenance first, then the protection
 * switch, then a bypass permission, and only then the network lookup in isBad. The join and quit
 * handlers only adjust chat output.
 */
package it.velreza.sproxy;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Has no fields; the plugin config is the only state shared between the event handlers and the
 * command handler.
 */
public class Main extends JavaPlugin implements Listener{
	
	  public void onEnable()
	  {
	    // Registers this same object as listener, so the @EventHandler methods below only fire
	    // because of this call.
	    Bukkit.getServer().getPluginManager().registerEvents(this, this);
        getLogger().info("#######################################################");
        getLogger().info("##                  StopProxy 2.2                    ##");
        getLogger().info("##                                                   ##");
        getLogger().info("##                 Status: ENABLED                   ##");
        getLogger().info("#######################################################");
        // Writes the bundled default config only when no config file exists yet, so edits an admin
        // has made survive restarts.
        saveDefaultConfig();
	}
	  public void onDisable()
	  {
        getLogger().info("#######################################################");
        getLogger().info("##                  StopProxy 2.2                    ##");
        getLogger().info("##                                                   ##");
        getLogger().info("##                 Status: DISABLED                  ##");
        getLogger().info("#######################################################");
        Bukkit.getPluginManager().disablePlugin(this);
	  }
	  
	  /**
	   * Runs at HIGH priority, so a handler at HIGHEST or MONITOR can still replace the join
	   * message set here.
	   */
	  @EventHandler(priority = EventPriority.HIGH)
	  public void onPlayerJoin(PlayerJoinEvent event) {
	    Player p = event.getPlayer();
	    // A missing key reads as false, so both the welcome text and the join-message hiding stay
	    // off unless the config turns them on.
	    if(getConfig().getBoolean("welcomemsg"))
	    {
	      p.sendMessage("");
	      p.sendMessage(ChatColor.GOLD + "--------------------------------------");
	      p.sendMessage(ChatColor.GREEN + "  This server is protected by" + ChatColor.GOLD + " [StopProxy]");
	      p.sendMessage("");
	      p.sendMessage(ChatColor.GREEN + "  Developed by" + ChatColor.GOLD + " ExampleAuthor");
	      p.sendMessage(ChatColor.GOLD + "--------------------------------------");
	      p.sendMessage("");	 	
	    }
	    if(getConfig().getBoolean("hidejoin"))
	    {
	      // Setting the message to an empty string, rather than leaving it, is what suppresses the
	      // broadcast join line.
	      event.setJoinMessage("");	
	    }
	  	  }
	
	    /**
	     * Runs at HIGHEST so the decision made here is applied after lower-priority login handlers
	     * have run.
	     */
	    @EventHandler(priority = EventPriority.HIGHEST)
	  public void onPlayerLogin(PlayerLoginEvent event)
	  {
	    // All settings and texts are read on every login, so a /sproxy toggle or reload applies to
	    // the very next attempt; a missing text key gives null, which the concatenations below
	    // print as the word null.
	    boolean maintenance = getConfig().getBoolean("maintenance");
	    boolean protection = getConfig().getBoolean("protection");
	    boolean notifyop = getConfig().getBoolean("notify-op");
	    String MaintenanceMSG = getConfig().getString("MaintenanceMSG");
	    String YesProxyMSG = getConfig().getString("YesProxyMSG");
	    String NoProxyMSG = getConfig().getString("NoProxyMSG");
	    String KickMSG = getConfig().getString("KickMSG");
	    Player player = event.getPlayer();
	    // The address comes from the login event, not from the player object, and is passed
	    // unchanged to isBad.
	    String playerip = event.getAddress().getHostAddress();
	    // Maintenance is checked before protection, so it blocks players lacking the bypass
	    // permission even when proxy protection is off, and the return skips the lookup entirely.
	    if ((maintenance) && (!player.hasPermission(new Permission("stopproxy.maintenance.bypass")))) {
	      event.disallow(PlayerLoginEvent.Result.KICK_OTHER, ChatColor.RED + MaintenanceMSG);
	      return;
	    }
	    if(!protection) return;
	    // Players with the nocheck permission skip the remote call, so they are neither kicked nor
	    // logged.
	    if (player.hasPermission(new Permission("stopproxy.nocheck"))) return;
	    // isBad makes a blocking HTTP request on the login thread, so each checked login can wait
	    // up to the timeouts set there.
	    if (isBad(playerip))
	    {
	      Bukkit.getLogger().info(player.getName() + " (" + playerip + ") " + YesProxyMSG);
	      // Only players already online receive the notice; with notify-op false the loop still
	      // runs but sends nothing.
	      for (Player p : Bukkit.getOnlinePlayers()) {
	        if ((notifyop) && (p.isOp())) {
	          p.sendMessage(ChatColor.RED + player.getName() + " (" + playerip + ") " + YesProxyMSG);
	        }
	      }
	      // Refuses the login with the kick text; the autoban step below adds a lasting ban on top
	      // of this one-time refusal.
	      event.disallow(PlayerLoginEvent.Result.KICK_BANNED, ChatColor.RED + KickMSG);
	      if (getConfig().getBoolean("autoban-mode")) {
	        BanList banList = Bukkit.getBanList(BanList.Type.IP);
	        // A null expiry makes the IP ban permanent, and "StopProxy" is recorded as the ban
	        // source, so later logins from that address are refused by the server itself.
	        banList.addBan(playerip, "Banned by StopProxy", null, "StopProxy");
	      }
	    }
	    else
	    {
	      // A clean result is reported to ops and the log in the same form, with the green
	      // NoProxyMSG text.
	      for (Player p : Bukkit.getOnlinePlayers()) {
	        if ((notifyop) && (p.isOp())) {
	          p.sendMessage(ChatColor.GREEN + player.getName() + " (" + playerip + ") " + NoProxyMSG);
	        }
	      }
	      Bukkit.getLogger().info(player.getName() + " (" + playerip + ") " + NoProxyMSG);
	    }
	  }
	  
	  /**
	   * Applies the same hidejoin setting as the join handler, so one switch hides both join and
	   * quit lines.
	   */
	  @EventHandler(priority = EventPriority.MONITOR)
	  public void onPlayerQuit(PlayerQuitEvent event){
	    
	    if(getConfig().getBoolean("hidejoin"))
	    {
	      event.setQuitMessage("");	
	    }
	  }
	  
	  /**
	   * Every branch checks the stopproxy.admin permission; false means the command failed, which
	   * Bukkit answers with the usage text from the plugin description if one is set.
	   */
	  public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args)
	  {
	    String prefix = ChatColor.GOLD + "[StopProxy] ";
	    // Other command names, and senders without the admin permission, skip to the
	    // NoPermissionsMSG reply at the end.
	    if ((cmd.getName().equalsIgnoreCase("sproxy")) && (sender.hasPermission(new Permission("stopproxy.admin")))) {
	      // A bare /sproxy prints only a banner pointing to the help subcommand.
	      if (args.length == 0)
	      {
	        sender.sendMessage(ChatColor.GOLD + "------------STOPPROXY v2.2----------------");
	        sender.sendMessage("");
	        sender.sendMessage(ChatColor.GOLD + "Use /sproxy help for the list of commands!");
	        sender.sendMessage("");
	        sender.sendMessage(ChatColor.GOLD + "------------------------------------------");
	        return false;
	      }
	      // Two or more arguments select a toggle; anything past the second argument is ignored.
	      if (args.length > 1)
	      {
	        // Each toggle follows one pattern: on or off, in any letter case, sets a boolean key,
	        // saves it to disk so it persists, and reports; any other second word prints that
	        // toggle's usage line. For example, /sproxy autoban ON sets autoban-mode to true.
	        if ((args[0].equalsIgnoreCase("protection")) && (sender.hasPermission(new Permission("stopproxy.admin"))))
	        {
	          if (args[1].equalsIgnoreCase("on"))
	          {
	            getConfig().set("protection", true);
	            saveConfig();
	            sender.sendMessage(prefix + "Protection: " + ChatColor.GREEN + "Enabled!");
	            getLogger().info("Protection enabled");
	            return true;
	          }
	          if (args[1].equalsIgnoreCase("off"))
	          {
	            getConfig().set("protection", false);
	            saveConfig();
	            sender.sendMessage(prefix + "Protection: " + ChatColor.RED + "Disabled!");
	            getLogger().info("Protection disabled");
	            return true;
	          }
	          sender.sendMessage(ChatColor.GREEN + "/sproxy protection [ON/OFF] - Enable or Disable protection");
	          return false;
	        }
	        if ((args[0].equalsIgnoreCase("maintenance")) && (sender.hasPermission(new Permission("stopproxy.admin"))))
	        {
	          if (args[1].equalsIgnoreCase("on"))
	          {
	            getConfig().set("maintenance", true);
	            saveConfig();
	            sender.sendMessage(prefix + "Maintenance Mode: " + ChatColor.GREEN + "Enabled!");
	            getLogger().info("Maintenance mode enabled");
	            return true;
	          }
	          if (args[1].equalsIgnoreCase("off"))
	          {
	            getConfig().set("maintenance", false);
	            saveConfig();
	            sender.sendMessage(prefix + "Maintenance Mode: " + ChatColor.RED + "Disabled!");
	            getLogger().info("Maintenance mode disabled");
	            return true;
	          }
	          sender.sendMessage(ChatColor.GREEN + "/sproxy maintenance [ON/OFF] - Enable or Disable maintenance");
	          return false;
	        }
	        if ((args[0].equalsIgnoreCase("notify")) && (sender.hasPermission(new Permission("stopproxy.admin"))))
	        {
	          if (args[1].equalsIgnoreCase("on"))
	          {
	            // The subcommand word is notify, but the key written is notify-op, the one the
	            // login handler reads.
	            getConfig().set("notify-op", true);
	            saveConfig();
	            sender.sendMessage(prefix + "Notifications : " + ChatColor.GREEN + "Enabled!");
	            getLogger().info("Notifications enabled");
	            return true;
	          }
	          if (args[1].equalsIgnoreCase("off"))
	          {
	            getConfig().set("notify-op", false);
	            saveConfig();
	            sender.sendMessage(prefix + "Notifications : " + ChatColor.RED + "Disabled!");
	            getLogger().info("Notifications disabled");
	            return true;
	          }
	          sender.sendMessage(ChatColor.GREEN + "/sproxy notify [ON/OFF] - Enable or Disable notifications");
	          return false;
	        }
	        if ((args[0].equalsIgnoreCase("autoban")) && (sender.hasPermission(new Permission("stopproxy.admin"))))
	        {
	          if (args[1].equalsIgnoreCase("on"))
	          {
	            // Writes autoban-mode, the key checked right after a proxy login is refused.
	            getConfig().set("autoban-mode", true);
	            saveConfig();
	            sender.sendMessage(prefix + "Autoban Mode: " + ChatColor.GREEN + "Enabled!");
	            getLogger().info("Autoban mode enabled");
	            return true;
	          }
	          if (args[1].equalsIgnoreCase("off"))
	          {
	            getConfig().set("autoban-mode", false);
	            saveConfig();
	            sender.sendMessage(prefix + "Autoban Mode: " + ChatColor.RED + "Disabled!");
	            getLogger().info("Autoban mode disabled");
	            return true;
	          }
	          sender.sendMessage(ChatColor.GREEN + "/sproxy autoban [ON/OFF] - Enable or Disable autoban");
	          return false;
	        }
	        if ((args[0].equalsIgnoreCase("welcomemsg")) && (sender.hasPermission(new Permission("stopproxy.admin")))) {
	        	if (args[1].equalsIgnoreCase("on"))
		          {
		            getConfig().set("welcomemsg", true);
		            saveConfig();
		            sender.sendMessage(prefix + "Welcome message: " + ChatColor.GREEN + "Enabled :D");
		            getLogger().info("Welcome message enabled");
		            return true;
		          }
		          if (args[1].equalsIgnoreCase("off"))
		          {
		            getConfig().set("welcomemsg", false);
		            saveConfig();
		            sender.sendMessage(prefix + "Welcome message: " + ChatColor.RED + "Disabled :(");
		            getLogger().info("Welcome message disabled");
		            return true;
		          }
		          sender.sendMessage(ChatColor.GREEN + "/sproxy welcomemsg [ON/OFF] - Enable or Disable welcome message.");
		          return false;
	        }
	        if ((args[0].equalsIgnoreCase("hidejoin")) && (sender.hasPermission(new Permission("stopproxy.admin")))) {
	          if (args[1].equalsIgnoreCase("on"))
	          {
	            // hidejoin on means the join and quit lines are hidden, so "on" in the reply
	            // refers to hiding, not to showing them.
	            getConfig().set("hidejoin", true);
	            saveConfig();
	            sender.sendMessage(prefix + "Join / left messages set to: " + ChatColor.GREEN + "on");
	            getLogger().info("Join / left messages set to hidden!");
	            return true;
	          }
	          if (args[1].equalsIgnoreCase("off"))
	          {
	            getConfig().set("hidejoin", false);
	            saveConfig();
	            sender.sendMessage(prefix + "Join / left messages set to: " + ChatColor.RED + "off");
	            getLogger().info("Join / left messages set to visible!");
	            return true;
	          }
	          sender.sendMessage(ChatColor.GREEN + "/sproxy hidejoin [ON/OFF] - Enable or Disable join and left messages.");
	          return false;
	        }
	        // Reached when the first argument matches no toggle name, for example /sproxy foo bar.
	        if(sender.hasPermission(new Permission("stopproxy.admin"))){
		          sender.sendMessage(prefix + ChatColor.RED + "Invalid command!");
		          return false;
	        }
	        else{
	          sender.sendMessage(ChatColor.GOLD + "----------------STOPPROXY------------------");
		      sender.sendMessage("");
		      sender.sendMessage(ChatColor.RED + "You are not allowed to use this command!");
		      sender.sendMessage("");
		      sender.sendMessage(ChatColor.GOLD + "-------------------------------------------");
		      return false;
	        }
	      }
	      else{
	          // Exactly one argument reaches this branch, since zero and two or more are handled
	          // above.
	          if ((cmd.getName().equalsIgnoreCase("sproxy")) && (sender.hasPermission(new Permission("stopproxy.admin")))) {
	            // Unlike the toggles, these single-word subcommands compare with equals, so only
	            // lowercase getconfig, help and reload are recognised and /sproxy Help is reported
	            // as invalid.
	            if ((args[0].equals("getconfig")) && (sender.hasPermission(new Permission("stopproxy.admin"))))
	            {
	              sender.sendMessage(ChatColor.GOLD + "------------STOPPROXY v2.2-----------------");
	              sender.sendMessage("");
	              // Each line is green when the setting is true and red when false; a missing key
	              // shows as a red false.
	              if (getConfig().getBoolean("protection")) {
	                sender.sendMessage(ChatColor.GOLD + "Protection: " + ChatColor.GREEN + getConfig().getBoolean("protection"));
	              }  else {
	                sender.sendMessage(ChatColor.GOLD + "Protection: " + ChatColor.RED + getConfig().getBoolean("protection"));
	              }
	              if (getConfig().getBoolean("maintenance")) {
	                sender.sendMessage(ChatColor.GOLD + "Maintenance: " + ChatColor.GREEN + getConfig().getBoolean("maintenance"));
	              }  else {
	                sender.sendMessage(ChatColor.GOLD + "Maintenance: " + ChatColor.RED + getConfig().getBoolean("maintenance"));
	              }
	              if (getConfig().getBoolean("autoban-mode")) {
	                sender.sendMessage(ChatColor.GOLD + "Autoban-Mode: " + ChatColor.GREEN + getConfig().getBoolean("autoban-mode"));
	              } else {
	                sender.sendMessage(ChatColor.GOLD + "Autoban-Mode: " + ChatColor.RED + getConfig().getBoolean("autoban-mode"));
	              }
	              if (getConfig().getBoolean("notify-op")) {
	                sender.sendMessage(ChatColor.GOLD + "Notify-op: " + ChatColor.GREEN + getConfig().getBoolean("notify-op"));
	              }  else {
	                sender.sendMessage(ChatColor.GOLD + "Notify-op: " + ChatColor.RED + getConfig().getBoolean("notify-op"));
	              }
	              if (getConfig().getBoolean("welcomemsg")) {
	                sender.sendMessage(ChatColor.GOLD + "WelcomeMSG: " + ChatColor.GREEN + getConfig().getBoolean("welcomemsg"));
	              }  else {
	                sender.sendMessage(ChatColor.GOLD + "WelcomeMSG: " + ChatColor.RED + getConfig().getBoolean("welcomemsg"));
	              }
	              if (getConfig().getBoolean("hidejoin")) {
		                sender.sendMessage(ChatColor.GOLD + "Hidejoin: " + ChatColor.GREEN + getConfig().getBoolean("hidejoin"));
		           }  else {
		                sender.sendMessage(ChatColor.GOLD + "Hidejoin: " + ChatColor.RED + getConfig().getBoolean("hidejoin"));
		           }
	              sender.sendMessage("");
	              sender.sendMessage(ChatColor.GOLD + "------------------------------------------");
	              return true;
	            }
	            if ((args[0].equals("help")) && (sender.hasPermission(new Permission("stopproxy.admin"))))
	            {
	              sender.sendMessage(ChatColor.GOLD + "-----------STOPPROXY v2.2----------------");
	              sender.sendMessage(ChatColor.GOLD + "by ExampleAuthor");
	              sender.sendMessage("");
	              sender.sendMessage(ChatColor.GREEN + "/sproxy protection [ON/OFF] - Enable or Disable protection");
	              sender.sendMessage(ChatColor.GREEN + "/sproxy maintenance [ON/OFF] - Enable or Disable maintenance");
	              sender.sendMessage(ChatColor.GREEN + "/sproxy autoban [ON/OFF] - Enable or Disable autoban");
	              sender.sendMessage(ChatColor.GREEN + "/sproxy notify [ON/OFF] - Enable or Disable notifications");
	              sender.sendMessage(ChatColor.GREEN + "/sproxy welcomemsg [ON/OFF] - Enable or Disable welcome message.");
	              sender.sendMessage(ChatColor.GREEN + "/sproxy hidejoin [ON/OFF] - Enable or Disable join and left messages.");
	              sender.sendMessage("");
	              sender.sendMessage(ChatColor.GREEN + "/sproxy getconfig - Get real-time config status.");
	              // The reload listed here only rereads the config file; it does not restart the
	              // plugin.
	              sender.sendMessage(ChatColor.GREEN + "/sproxy reload - Reload plugin.");
	              sender.sendMessage("");
	              sender.sendMessage(ChatColor.GOLD + "------------------------------------------");
	              return true;
	            }
	            if ((args[0].equals("reload")) && (sender.hasPermission(new Permission("stopproxy.admin"))))
	            {
	              // Rereads the config file from disk, discarding in-memory values not yet saved;
	              // the toggles always save, so only hand edits to the file are picked up here.
	              reloadConfig();
	              sender.sendMessage(prefix + ChatColor.GREEN + "Config reloaded!");
	              return true;
	            }
	            // Any other single word, such as /sproxy status, lands here.
	            if (sender.hasPermission(new Permission("stopproxy.admin")))
	            {
	              sender.sendMessage(prefix + ChatColor.RED + "Invalid command!");
	              return false;
	            }
	            String NoPermissionsMSG = getConfig().getString("NoPermissionsMSG");
	            sender.sendMessage(ChatColor.RED + NoPermissionsMSG);
	            return false;
	          }
	          return false;
	      }
	    }
	    // Reached when the command name is not sproxy or the sender lacks stopproxy.admin.
	    String NoPermissionsMSG = getConfig().getString("NoPermissionsMSG");
	    sender.sendMessage(ChatColor.RED + NoPermissionsMSG);
	    return false;
	  }
	
	
	/**
	 * Returns true only when the remote service's first response line contains "yes"; local
	 * addresses, an empty response and any failure all return false, so the player is let in
	 * whenever the lookup cannot decide.
	 */
	public static boolean isBad(String userip)
    {
	  // Loopback and local network addresses are never checked
	  if (userip.equals("127.0.0.1") || userip.matches("192\\.168\\.[01]{1}\\.[0-9]{1,3}")) return false;	  
	    try
	    {
	      // The base URL can be overridden with the stopproxy.api system property, and the address
	      // is appended directly as the query value, so the base must end where the address
	      // belongs.
	      URL url = new URL(System.getProperty("stopproxy.api", "https://api.proxy-check.example/algo4.php?ip=") + userip);
	      URLConnection connection = url.openConnection();
	      // Connect and read are each limited to 5000 ms, so a stalled service cannot hold a login
	      // indefinitely, and a timeout lands in the catch block as a not-proxy result.
	      connection.setConnectTimeout(5000);
	      connection.setReadTimeout(5000);
	      BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
	      // Only the first line of the response is read; further lines are ignored.
	      String str = br.readLine();
	      br.close();
	      if (str == null) return false;
	      // This is a substring test, so any first line containing "yes" anywhere counts as a
	      // proxy.
	      if (str.contains("yes")) {
	        return true;
	      }
	      return false;
	    }  
	    catch (Exception ex)
	    {
	    	// Any error, including a malformed URL, refused connection or timeout, is printed and
	    	// then treated as a clean address by the return below.
	    	ex.printStackTrace();
    }
	  return false;
	}

	  
	}
