/*
 * Sends title, subtitle, action-bar, timing, clear or reset packets to a chosen group of online
 * players. send first picks recipients, either by matching each online player's UUID and name
 * against the given list through ChatPlayerFilter or, when the list is null or empty, the single
 * fallback player. It then builds the message once from Text for the three text actions. JSON text
 * is resolved again for each player, and every packet is built before any is sent. Action and
 * TimeUnit parse lowercase ids leniently and fall back to a default, and Animation holds its
 * timings as non-negative ticks.
 */
package com.solraro.gadgetsandgizmos.lib.chat;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundClearTitlesPacket;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ServerTitleApi {
    private ServerTitleApi() {}

    public enum Action {
        TITLE,
        SUBTITLE,
        ACTIONBAR,
        TIMES,
        CLEAR,
        RESET;

        /**
         * The id is the lowercase enum name, for example ACTIONBAR becomes "actionbar", and parse
         * matches against it.
         */
        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        public static List<String> options() {
            return Arrays.stream(values()).map(Action::id).toList();
        }

        /**
         * The match ignores case. An unknown or null id returns TITLE instead of throwing, because
         * equalsIgnoreCase(null) is false for every constant.
         */
        public static Action parse(String id) {
            for (Action action : values()) {
                if (action.id().equalsIgnoreCase(id)) return action;
            }
            return TITLE;
        }
    }

    public enum TimeUnit {
        TICKS(1),
        SECONDS(20),
        DAYS(24000);

        private final int multiplier;

        TimeUnit(int multiplier) { this.multiplier = multiplier; }

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        public static List<String> options() {
            return Arrays.stream(values()).map(TimeUnit::id).toList();
        }

        public static TimeUnit parse(String id) {
            for (TimeUnit unit : values()) {
                if (unit.id().equalsIgnoreCase(id)) return unit;
            }
            return TICKS;
        }

        /**
         * Non-finite, zero or negative input gives 0 ticks. The product is capped at
         * Integer.MAX_VALUE before Math.round, so the long fits an int. For example, 2.5 SECONDS
         * becomes 50 ticks and 0.5 DAYS becomes 12000.
         */
        public int ticks(double value) {
            if (!Double.isFinite(value) || value <= 0) return 0;
            long ticks = Math.round(Math.min(Integer.MAX_VALUE, value * multiplier));
            return (int) Math.min(Integer.MAX_VALUE, ticks);
        }
    }

    public record Animation(int fadeIn, int stay, int fadeOut) {
        /**
         * These timings are used by send when no animation is given, and they are only read for
         * the TIMES action.
         */
        public static final Animation DEFAULT = new Animation(10, 70, 20);

        /**
         * The compact constructor clamps negative values to 0, so new Animation(-5, 40, 10) stores
         * 0, 40 and 10.
         */
        public Animation {
            fadeIn = Math.max(0, fadeIn);
            stay = Math.max(0, stay);
            fadeOut = Math.max(0, fadeOut);
        }

        public static Animation of(double fadeIn, double stay,
                                   double fadeOut, TimeUnit unit) {
            // A null unit counts as ticks, so the values pass through TICKS.ticks with multiplier
            // 1.
            TimeUnit selected = unit == null ? TimeUnit.TICKS : unit;
            return new Animation(
                    selected.ticks(fadeIn),
                    selected.ticks(stay),
                    selected.ticks(fadeOut)
            );
        }
    }

    /**
     * The message is read as a JSON component when json is true and as literal text otherwise. The
     * color is applied only when customColor is set. Each style field is a tri-state string from
     * flagOptions.
     */
    public record Text(
            String message,
            boolean json,
            int color,
            boolean customColor,
            String bold,
            String italic,
            String underlined,
            String strikethrough,
            String obfuscated
    ) {
        /**
         * A null message becomes an empty literal. JSON is parsed with the server's registry
         * access, and a null parse result raises IllegalArgumentException. The parsed or literal
         * style is then overlaid.
         */
        public Component component(MinecraftServer server) {
            MutableComponent text = json
                    ? Component.Serializer.fromJson(message, server.registryAccess())
                    : Component.literal(message == null ? "" : message);
            if (text == null) {
                throw new IllegalArgumentException("Announcement text must contain a component");
            }
            Style style = text.getStyle();
            // The mask keeps only RGB, so 0xFF112233 becomes 0x112233.
            if (customColor) style = style.withColor(color & 0xFFFFFF);
            // A null flag keeps whatever the parsed style already has, which is what "inherit"
            // means.
            if (flag(bold) != null) style = style.withBold(flag(bold));
            if (flag(italic) != null) style = style.withItalic(flag(italic));
            if (flag(underlined) != null) style = style.withUnderlined(flag(underlined));
            if (flag(strikethrough) != null) style = style.withStrikethrough(flag(strikethrough));
            if (flag(obfuscated) != null) style = style.withObfuscated(flag(obfuscated));
            return text.setStyle(style);
        }

        public static List<String> flagOptions() {
            return List.of("inherit", "true", "false");
        }

        /**
         * Only "true" or "false" count, in any case. "inherit", null or any other string gives
         * null.
         */
        private static Boolean flag(String value) {
            return "true".equalsIgnoreCase(value)
                    ? Boolean.TRUE
                    : "false".equalsIgnoreCase(value) ? Boolean.FALSE : null;
        }
    }

    /**
     * Returns false for a null server, a null action or no recipients, and true once every
     * recipient has been sent its packet.
     */
    public static boolean send(MinecraftServer server,
                               Collection<String> players,
                               UUID fallbackPlayer,
                               Action action,
                               Text text,
                               Animation animation) {
        if (server == null || action == null) return false;
        List<ServerPlayer> recipients = new ArrayList<>();
        // A null or empty player list switches to the fallback UUID. If that player is offline or
        // the UUID is null, nobody receives anything.
        if (players == null || players.isEmpty()) {
            ServerPlayer player = fallbackPlayer == null
                    ? null
                    : server.getPlayerList().getPlayer(fallbackPlayer);
            if (player != null) recipients.add(player);
        } else {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                if (ChatPlayerFilter.matches(players, player.getUUID(),
                        player.getGameProfile().getName())) {
                    recipients.add(player);
                }
            }
        }
        if (recipients.isEmpty()) return false;

        // Text is built only for text actions, so TIMES, CLEAR and RESET never parse or validate
        // the Text.
        Component message = switch (action) {
            case TITLE, SUBTITLE, ACTIONBAR ->
                    text == null ? Component.empty() : text.component(server);
            default -> Component.empty();
        };
        Animation times = animation == null ? Animation.DEFAULT : animation;
        List<Packet<?>> packets = new ArrayList<>(recipients.size());
        for (ServerPlayer player : recipients) {
            Component resolved = message;
            // JSON components can hold entity-dependent parts, so updateForEntity resolves them
            // with this player as context. Plain literals share the single message.
            if (text != null && text.json() && (action == Action.TITLE
                    || action == Action.SUBTITLE
                    || action == Action.ACTIONBAR)) {
                try {
                    resolved = ComponentUtils.updateForEntity(
                            server.createCommandSourceStack(), message,
                            player, 0);
                } catch (CommandSyntaxException err) {
                    // This throws before any packet is sent, because sending happens in the later
                    // loop.
                    throw new IllegalArgumentException(
                            "Invalid announcement component", err);
                }
            }
            packets.add(switch (action) {
                case TITLE -> new ClientboundSetTitleTextPacket(resolved);
                case SUBTITLE -> new ClientboundSetSubtitleTextPacket(resolved);
                case ACTIONBAR -> new ClientboundSetActionBarTextPacket(resolved);
                case TIMES -> new ClientboundSetTitlesAnimationPacket(
                        times.fadeIn(), times.stay(), times.fadeOut());
                // The boolean asks the client to also reset title timings: CLEAR keeps them and
                // RESET restores them.
                case CLEAR -> new ClientboundClearTitlesPacket(false);
                case RESET -> new ClientboundClearTitlesPacket(true);
            });
        }
        // packets is index-aligned with recipients, one entry each in the same order.
        for (int index = 0; index < recipients.size(); index++) {
            recipients.get(index).connection.send(packets.get(index));
        }
        return true;
    }
}
