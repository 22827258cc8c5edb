package com.wellevo.lumenite;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

/**
 * {@code /lumeniteclient verify [radius]}: the server's verify, run on the client level. The root
 * is not {@code lumenite}, because a client dispatcher that knows a root keeps that root's server
 * commands from reaching the server.
 */
public final class ClientVerifyCommand {

   private ClientVerifyCommand() {
   }

   public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
      dispatcher.register(Commands.m_82127_("lumeniteclient")
         .then(Commands.m_82127_("verify")
            .executes(ctx -> verify(ctx.getSource(), 8))
            .then(Commands.m_82129_("radius", IntegerArgumentType.integer(1, 32))
               .executes(ctx -> verify(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "radius"))))));
   }

   private static int verify(CommandSourceStack source, int radius) {
      ClientLevel level = Minecraft.m_91087_().f_91073_;
      return VerifyCommand.verify(source, radius, level, level.m_7726_());
   }
}
