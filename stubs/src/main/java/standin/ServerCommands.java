// Stand-in of the Hytale server for Info Hub: a few of the server's own commands, so the command catalog has foreign ones.
package standin;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.command.system.CommandOwner;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;

final class ServerCommands {

    private static final CommandOwner HYTALE = () -> "Hytale";

    private ServerCommands() {
    }

    static void register() {
        CommandManager.get().register(new Who(), HYTALE);
        CommandManager.get().register(new Msg(), HYTALE);
    }

    /** Lists the players online. */
    private static final class Who extends CommandBase {
        Who() {
            super("who", "server.commands.who.desc");
            addAliases("list");
            requireNoPermission();
        }

        @Override
        protected void executeSync(CommandContext ctx) {
            StringBuilder sb = new StringBuilder("Online (" + Universe.get().getPlayerCount() + "):");
            for (PlayerRef p : Universe.get().getPlayers()) sb.append(' ').append(p.getUsername());
            ctx.sendMessage(Message.raw(sb.toString()));
        }
    }

    /** Sends a private message to a player. */
    private static final class Msg extends CommandBase {
        private final RequiredArg<String> target;
        private final RequiredArg<String> text;

        Msg() {
            super("msg", "server.commands.msg.desc");
            addAliases("tell");
            target = withRequiredArg("player", "server.commands.msg.player.desc");
            text = withRequiredArg("message", "server.commands.msg.message.desc");
        }

        @Override
        protected void executeSync(CommandContext ctx) {
            for (PlayerRef p : Universe.get().getPlayers()) {
                if (p.getUsername().equalsIgnoreCase(ctx.get(target))) {
                    p.sendMessage(Message.raw("[" + ctx.sender().getDisplayName() + " -> you] " + ctx.get(text)).color("#AAAAAA"));
                    ctx.sendMessage(Message.raw("[you -> " + p.getUsername() + "] " + ctx.get(text)).color("#AAAAAA"));
                    return;
                }
            }
            ctx.sendMessage(Message.raw("No player named " + ctx.get(target)).color("#FF5555"));
        }
    }
}
