/*
 * Routes command replies back to the sender that issued them, choosing a delivery path once from
 * the sender's runtime type. RCON senders get an RconResponseBarrier that receives the whole
 * message list, and console senders are written to on the calling thread. Players, other entities,
 * command blocks and any remaining senders get a scheduler that runs the sends on the entity's
 * scheduler, the block's region or the global region. Callers build a target with forSender and
 * later pass the finished messages to send.
 */
package local.ndxf.plugin.foliaregiontps;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Location;
import org.bukkit.command.BlockCommandSender;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.RemoteConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

final class CommandReplyTarget {

    /**
     * Hands a send action to a Folia scheduler; it is null for console and RCON targets, which
     * send never schedules.
     */
    @FunctionalInterface
    private interface ReplyScheduler {

        void schedule(Runnable task);
    }

    private final JavaPlugin plugin;
    private final CommandSender sender;
    private final ReplyScheduler scheduler;
    /**
     * True when messages go out on the calling thread or through the RCON barrier instead of a
     * scheduler.
     */
    private final boolean direct;
    /**
     * False only when the RCON barrier could not be opened; send then drops every message.
     */
    private final boolean active;
    private final RconResponseBarrier rconBarrier;

    private CommandReplyTarget(
            JavaPlugin plugin,
            CommandSender sender,
            ReplyScheduler scheduler,
            boolean direct,
            boolean active,
            RconResponseBarrier rconBarrier
    ) {
        this.plugin = plugin;
        this.sender = sender;
        this.scheduler = scheduler;
        this.direct = direct;
        this.active = active;
        this.rconBarrier = rconBarrier;
    }

    static CommandReplyTarget forSender(JavaPlugin plugin, CommandSender sender) {
        // RCON is checked first; if opening the barrier throws, the sender is warned once and an
        // inactive target is returned, so later replies are dropped instead of failing again.
        if (sender instanceof RemoteConsoleCommandSender remoteSender) {
            try {
                return new CommandReplyTarget(
                        plugin,
                        sender,
                        null,
                        true,
                        true,
                        RconResponseBarrier.open(remoteSender)
                );
            } catch (RuntimeException exception) {
                plugin.getLogger().warning("Unable to open a direct RCON response barrier: " + exception.getMessage());
                sender.sendMessage(Component.text(
                        "Unable to prepare direct RCON output; see the server log for details.",
                        NamedTextColor.RED
                ));
                return new CommandReplyTarget(plugin, sender, null, true, false, null);
            }
        }
        if (sender instanceof ConsoleCommandSender) {
            return new CommandReplyTarget(plugin, sender, null, true, true, null);
        }
        // Player is tested before the general Entity case; both use the entity's own scheduler,
        // and the empty retired callback means the messages are dropped if the entity is removed
        // before the task runs.
        if (sender instanceof Player player) {
            return new CommandReplyTarget(
                    plugin,
                    sender,
                    task -> player
                            .getScheduler()
                            .run(plugin, ignored -> task.run(), () -> {
                            }),
                    false,
                    true,
                    null
            );
        }
        if (sender instanceof Entity entity) {
            return new CommandReplyTarget(
                    plugin,
                    sender,
                    task -> entity
                            .getScheduler()
                            .run(plugin, ignored -> task.run(), () -> {
                            }),
                    false,
                    true,
                    null
            );
        }
        if (sender instanceof BlockCommandSender blockSender) {
            // The block location is captured now, so the reply runs on whichever region owns that
            // block when the task is scheduled.
            Location location = blockSender.getBlock().getLocation();
            return new CommandReplyTarget(
                    plugin,
                    sender,
                    task -> plugin.getServer().getRegionScheduler().execute(plugin, location, task),
                    false,
                    true,
                    null
            );
        }
        return new CommandReplyTarget(
                plugin,
                sender,
                task -> plugin
                        .getServer()
                        .getGlobalRegionScheduler()
                        .execute(plugin, task),
                false,
                true,
                null
        );
    }

    boolean acceptsResponses() {
        return active;
    }

    boolean usesConsoleTransport() {
        return direct;
    }

    void send(List<Component> messages) {
        if (!active) {
            return;
        }
        // The barrier check comes before the empty and plugin-enabled checks, so an RCON request
        // is completed even with no messages or after the plugin is disabled.
        if (rconBarrier != null) {
            rconBarrier.complete(messages);
            return;
        }
        if (messages.isEmpty() || !plugin.isEnabled()) {
            return;
        }
        if (direct) {
            try {
                messages.forEach(sender::sendMessage);
            } catch (RuntimeException ignored) {
                // Console output is best-effort.
            }
            return;
        }
        try {
            // The list is read when the scheduled task runs, not now; a scheduler that throws just
            // loses the reply.
            scheduler.schedule(() -> messages.forEach(sender::sendMessage));
        } catch (RuntimeException ignored) {
            // The reply owner may no longer be available.
        }
    }
}
