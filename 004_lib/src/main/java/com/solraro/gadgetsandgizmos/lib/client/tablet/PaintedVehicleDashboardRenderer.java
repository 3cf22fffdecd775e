/*
 * Draws a vehicle dashboard tablet app on a fixed 320x180 canvas that is stretched onto the tablet
 * surface. render paints the background, then one view chosen by tab id: "manifest", "stats", or
 * the driving dashboard for any other id. It then paints the launcher strip and an optional error
 * banner. Drawing and input share the per-screen State: each frame refills its list of click areas
 * and panel widgets, and the mouse handlers map screen coordinates back into canvas space before
 * testing them. Values are read from the context's CompoundTag, and user choices go back as named
 * action strings through ctx.actions().send.
 */
package com.solraro.gadgetsandgizmos.lib.client.tablet;

import com.solraro.gadgetsandgizmos.lib.client.render.GuiNineSlice;
import com.solraro.gadgetsandgizmos.lib.client.render.GuiPoseScissor;
import com.solraro.gadgetsandgizmos.lib.client.render.GuiTextureRegion;
import com.solraro.gadgetsandgizmos.lib.client.render.LoadedTerrainMap;
import com.solraro.gadgetsandgizmos.lib.client.render.NavigationMapLines;
import com.solraro.gadgetsandgizmos.lib.client.ui.GuiControlPreviews;
import com.solraro.gadgetsandgizmos.lib.client.ui.GuiScrollbar;
import com.solraro.gadgetsandgizmos.lib.client.ui.ListScrollState;
import com.solraro.gadgetsandgizmos.lib.client.ui.PaintedGuiStyle;
import com.solraro.gadgetsandgizmos.lib.media.MediaPlaybackState;
import com.solraro.gadgetsandgizmos.lib.media.MusicDiscCatalog;
import com.solraro.gadgetsandgizmos.lib.navigation.NavigationDestinations;
import com.solraro.gadgetsandgizmos.lib.navigation.NavigationHeading;
import com.solraro.gadgetsandgizmos.lib.navigation.NavigationMapData;
import com.solraro.gadgetsandgizmos.lib.navigation.NavigationMapProjection;
import com.solraro.gadgetsandgizmos.lib.text.LocalizedText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public class PaintedVehicleDashboardRenderer implements TabletAppClientRenderer {

    /**
     * Logical canvas that every coordinate in this class refers to; bounds() stretches it onto the
     * real surface.
     */
    private static final TabletLayout CANVAS = new TabletLayout(320, 180);
    /**
     * ARGB colours, alpha in the top byte, shared by the text helpers below.
     */
    private static final int TEXT = 0xFFE5E5E5, MUTED = 0xFFAAAAAA, GREEN = 0xFF00D995;
    private final ResourceLocation atlas, mediaApp;
    private final String mediaTab;
    private final GuiNineSlice panel, button;
    private final PaintedItemCard itemCard;

    public PaintedVehicleDashboardRenderer(ResourceLocation atlas, ResourceLocation mediaApp, String mediaTab) {
        this(atlas, mediaApp, mediaTab, atlas);
    }

    /**
     * manifestContents is used only by the item card; the three-argument constructor passes the
     * atlas for it.
     */
    public PaintedVehicleDashboardRenderer(ResourceLocation atlas, ResourceLocation mediaApp, String mediaTab, ResourceLocation manifestContents) {
        this.atlas = atlas; this.mediaApp = mediaApp; this.mediaTab = mediaTab;
        panel = PaintedGuiStyle.slice(region(192, 245, 128, 27), 9, 9, 9, 1);
        button = PaintedGuiStyle.slice(region(178, 331, 142, 26), 2, 2, 2, 2);
        itemCard = new PaintedItemCard(manifestContents);
    }

    /**
     * Per-screen state, created by createScreenState and closed to release the terrain map. panel
     * holds the main view's widgets and navigationPanel the overlay's, so their inputs and focus
     * stay apart. category and filter record which manifest page was last requested. mapTag caches
     * the last navigation tag so it is only parsed again when it changes. headingTime of 0 means
     * there is no previous frame to measure from.
     */
    private static final class State implements TabletAppClientState, AutoCloseable {
        private final TabletAppPanel panel = new TabletAppPanel(), navigationPanel = new TabletAppPanel();
        private final ListScrollState scroll = new ListScrollState();
        private final GuiScrollbar bar = new GuiScrollbar(0xFF202020, 0xFF888888);
        private final List<Hit> hits = new ArrayList<>();
        private final LoadedTerrainMap map; private final NavigationHeading heading = new NavigationHeading();
        private long headingTime; private String category = "items", filter = ""; private boolean navigation; private int navigationPage, destinationPage; private ResourceLocation disc; private MusicDiscCatalog.Track track;
        private CompoundTag mapTag; private NavigationMapData navigationMap = new NavigationMapData(List.of(), null);
        private State(ResourceLocation owner) { map = new LoadedTerrainMap(owner); }
        @Override public void close() { map.close(); }
    }

    /**
     * A canvas-space rectangle paired with the action to run when it is clicked; mouseClicked
     * tests these in the order they were added.
     */
    private record Hit(TabletLayout.Rect area, Runnable action) {}

    @Override public TabletAppClientState createScreenState() { return new State(atlas); }
    @Override public boolean ownsTabletSurface() { return true; }

    @Override
    public void render(TabletAppClientContext ctx, TabletAppClientState raw) {
        State state = (State) raw;
        // local is a copy of the context with a 0,0,320,180 surface and the mouse converted into
        // canvas coordinates; the view methods receive it while the pose below maps the canvas
        // onto the screen.
        var bounds = bounds(ctx); var local = local(ctx, bounds);
        ctx.graphics().pose().pushPose();
        try {
            // Translate first, then scale, so canvas point (x, y) lands at left + x*scaleX, top +
            // y*scaleY, matching the inverse used by the mouse handlers.
            ctx.graphics().pose().translate(bounds.left(), bounds.top(), 0);
            ctx.graphics().pose().scale((float) bounds.scaleX(), (float) bounds.scaleY(), 1f);
            region(0, 0, 320, 180).draw(ctx.graphics(), 0, 0);
            // Both panels are begun before any widget of this frame is declared.
            state.panel.begin(local, false); state.navigationPanel.begin(local, false);
            // Clearing here drops areas from the previous frame or tab, which would otherwise stay
            // clickable.
            state.hits.clear();
            if ("manifest".equals(ctx.tab().id())) manifest(local, state);
            else if ("stats".equals(ctx.tab().id())) stats(local, state);
            else dashboard(local, state);
            // The launcher is drawn on every tab after the view, so its hit areas follow the
            // view's in the list.
            launcher(local, state);
            // The error banner comes last and therefore sits over the view and the launcher.
            if (ctx.data().contains("Error")) { panel.draw(ctx.graphics(), 54, 139, 214, 12); text(local, LocalizedText.read(ctx.data(), "Error").getString(), 58, 140, 206, 10, .65f, 0xFFFF9494, true); }
        } finally { ctx.graphics().pose().popPose(); }
    }

    private void dashboard(TabletAppClientContext ctx, State state) {
        CompoundTag data = ctx.data();
        // Without "Available" only placeholder text is shown and the heading state is reset.
        if (data.getBoolean("Available")) {
            Vec3 pos = new Vec3(data.getDouble("X"), data.getDouble("Y"), data.getDouble("Z"));
            ClientLevel level = Minecraft.getInstance().level;
            // Extrapolate the sampled position by up to one second of travel.
            double age = 0.0D; if (level != null && data.contains("SampleTick")) {
                // Age is measured in ticks, including the partial tick, clamped to 0..20 and
                // turned into seconds. Sample at tick 100, now 105.5: 5.5/20 = 0.275, so each axis
                // moves by its velocity times 0.275.
                age = Math.clamp(level.getGameTime() + Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false) - data.getLong("SampleTick"), 0f, 20f) / 20.0D;
                pos = pos.add(data.getDouble("VelocityX") * age, data.getDouble("VelocityY") * age, data.getDouble("VelocityZ") * age);
            }
            // dt is wall-clock seconds since the last dashboard frame; the first frame after a
            // reset gives 0, and the max guards against a negative difference.
            long now = System.nanoTime(); double dt = state.headingTime == 0L ? 0.0D : Math.max(0L, now - state.headingTime) * 1.0E-9D;
            state.headingTime = now;
            // The target yaw is the reported heading minus the rotation expected during the same
            // age, in degrees. It is fed to the shared NavigationHeading together with dt, and the
            // result is the yaw used for the map and the markers.
            double yaw = state.heading.update(heading(data) - Math.toDegrees(data.getDouble("AngularVelocityY") * age), dt);
            // The map fills 147x126 at (8,20); the returned projection maps world positions to map
            // pixels for the route and markers.
            NavigationMapProjection frame = state.map.render(ctx.graphics(), pos, yaw, 8, 20, 147, 126);
            CompoundTag mapTag = data.getCompound("NavigationMap");
            // The tag is compared by content, so NavigationMapData is rebuilt only when the server
            // sends a different map.
            if (state.mapTag == null || !state.mapTag.equals(mapTag)) { state.mapTag = mapTag; state.navigationMap = NavigationMapData.fromTag(mapTag); }
            // The clip arguments are corners: 8+147 = 155 and 20+126 = 146, the same box as the
            // map.
            try (var clip = GuiPoseScissor.push(ctx.graphics(), 8, 20, 155, 146)) {
                List<Vec3> route = state.navigationMap.routeFrom(pos);
                // When the map data has no route, a straight segment from the ship to the target
                // is drawn instead.
                if (route.isEmpty() && data.getBoolean("HasTarget")) route = List.of(pos, new Vec3(data.getDouble("TargetX"), data.getDouble("TargetY"), data.getDouble("TargetZ")));
                NavigationMapLines.draw(ctx.graphics(), frame, route, 8, 20, 0xFF00DAEC);
                // Raised by 2 on z so the markers sit above the route lines.
                ctx.graphics().pose().pushPose(); ctx.graphics().pose().translate(0, 0, 2F);
                try {
                    // Other ships are tinted orange; the finally block restores white so later
                    // drawing is not tinted.
                    ctx.graphics().setColor(1F, .7F, .25F, 1F);
                    try {
                        for (NavigationMapData.Marker marker : state.navigationMap.ships()) {
                            var point = frame.project(marker.position()); if (!frame.contains(point)) continue;
                            ctx.graphics().pose().pushPose();
                            // Each marker is rotated by its heading relative to our yaw; heading
                            // 90 with yaw 30 turns it 60 degrees.
                            try { ctx.graphics().pose().translate(8D + point.x(), 20D + point.y(), 0D); ctx.graphics().pose().mulPose(new Quaternionf().rotationZ((float) Math.toRadians(NavigationHeading.normalize(marker.heading() - yaw))));
                                region(8, 279, 9, 16).draw(ctx.graphics(), -3, -5, 6, 10);
                            } finally { ctx.graphics().pose().popPose(); }
                        }
                    } finally { ctx.graphics().setColor(1F, 1F, 1F, 1F); }
                    if (data.getBoolean("HasTarget")) {
                        var point = frame.project(new Vec3(data.getDouble("TargetX"), data.getDouble("TargetY"), data.getDouble("TargetZ")));
                        // Offsets of -4 and -11 put the 8x13 pin's horizontal centre, near its
                        // bottom, on the projected point.
                        if (frame.contains(point)) region(48, 280, 10, 16).draw(ctx.graphics(), 8 + (int)point.x() - 4, 20 + (int)point.y() - 11, 8, 13);
                    }
                    // The own-ship icon is drawn at the map centre without rotation, unlike the
                    // other ship markers.
                    float cx = 8 + frame.width() / 2f, cy = 20 + frame.height() / 2f;
                    region(22, 275, 21, 21).draw(ctx.graphics(), Math.round(cx) - 9, Math.round(cy) - 9, 18, 18);
                    region(8, 279, 9, 16).draw(ctx.graphics(), Math.round(cx) - 3, Math.round(cy) - 6, 6, 12);
                } finally { ctx.graphics().pose().popPose(); }
            // z 5 keeps the facing/speed panel above the map and markers.
            ctx.graphics().pose().pushPose(); try { ctx.graphics().pose().translate(0, 0, 5F);
                panel.draw(ctx.graphics(), 19, 122, 125, 26);
                text(ctx, LocalizedText.get("gadgetsngizmos.text.facing") + data.getString("Facing").toUpperCase(Locale.ROOT), 30, 126, 107, 9, .75f, GREEN, false);
                text(ctx, String.format(Locale.ROOT, LocalizedText.get("gadgetsngizmos.text.speed_1f_blocks_s"), Math.round(data.getDouble("Speed"))), 30, 136, 107, 9, .75f, 0xFFF52D7F, false);
            } finally { ctx.graphics().pose().popPose(); }
            }
            // Telemetry is drawn only when a ship is available.
            telemetry(ctx);
        } else { state.heading.reset(); state.headingTime = 0L; text(ctx, LocalizedText.get("gadgetsngizmos.text.ship_connection_required"), 17, 54, 128, 24, .9f, TEXT, true); text(ctx, LocalizedText.get("gadgetsngizmos.text.connect_to_an_initialized_ship_with_an_advanced_contraption_controller"), 15, 82, 132, 48, .65f, MUTED, true); text(ctx, LocalizedText.get("gadgetsngizmos.text.no_ship_telemetry"), 194, 36, 112, 20, .8f, MUTED, true); }
        // Fuel and media are drawn whether or not a ship is connected.
        fuel(ctx); media(ctx, state);
        // The navigation overlay is drawn last at z 50 so it covers the dashboard.
        if (state.navigation) { ctx.graphics().pose().pushPose(); ctx.graphics().pose().translate(0, 0, 50F); try { navigation(ctx, state); } finally { ctx.graphics().pose().popPose(); } }
    }

    /**
     * navigationPage selects the overlay page: 1 is the create form, 2 is the saved list, and any
     * other value is the main menu. The X button closes the overlay and drops input focus.
     */
    private void navigation(TabletAppClientContext ctx, State state) {
        panel.draw(ctx.graphics(), 54, 35, 200, 115);
        text(ctx, LocalizedText.get(state.navigationPage == 1 ? "gadgetsngizmos.text.create_destination" : state.navigationPage == 2 ? "gadgetsngizmos.text.saved_destinations" : "gadgetsngizmos.text.navigation"), 61, 40, 171, 10, .85f, TEXT, false); navControl(ctx, state, 238, 40, 10, "X", true, () -> { state.navigation = false; state.navigationPanel.clearFocus(); });
        var dashboard = ctx.data(); boolean available = dashboard.getBoolean("Available");
        // Create-destination form; both text inputs are held by navigationPanel under fixed keys.
        if (state.navigationPage == 1) { var form = state.navigationPanel;
            text(ctx, LocalizedText.get("gadgetsngizmos.text.destination_name"), 61, 54, 186, 8, .7f, MUTED, false); button.draw(ctx.graphics(), 61, 64, 186, 14); form.paintedInput(ctx, "destination_name", 61, 64, 186, 14, LocalizedText.get("gadgetsngizmos.text.destination_name"));
            text(ctx, LocalizedText.get("gadgetsngizmos.text.coordinates"), 61, 81, 186, 8, .7f, MUTED, false); button.draw(ctx.graphics(), 61, 91, 186, 14); form.paintedInput(ctx, "destination_coordinates", 61, 91, 186, 14, "X, Y, Z");
            navControl(ctx, state, 61, 109, 186, LocalizedText.get("gadgetsngizmos.text.use_current_location"), available, () -> form.setValue("destination_coordinates", currentCoordinates(ctx)));
            // Saving requires a non-blank name of at most 64 characters after stripping and
            // coordinates that NavigationDestinations can parse.
            boolean valid = !form.value("destination_name").isBlank() && form.value("destination_name").strip().length() <= 64 && NavigationDestinations.parseCoordinates(form.value("destination_coordinates")).isPresent();
            // Sends "name|coordinates" with the name stripped, then moves to the saved list.
            navControl(ctx, state, 61, 129, 91, LocalizedText.get("gadgetsngizmos.text.save_destination"), available && valid, () -> { ctx.actions().send("destination_save", form.value("destination_name").strip() + "|" + form.value("destination_coordinates")); form.clearFocus(); state.navigationPage = 2; });
            navControl(ctx, state, 156, 129, 91, LocalizedText.get("gadgetsngizmos.text.back"), true, () -> { form.clearFocus(); state.navigationPage = 0; });
            return; }
        // Saved list, three entries per page.
        if (state.navigationPage == 2) { var saved = NavigationDestinations.fromTag(dashboard.getCompound("SavedDestinations")).entries();
            // Pages round up and are at least 1: seven entries give (7+2)/3 = 3 pages. The page is
            // clamped again in case entries were removed since the last frame.
            int pages = Math.max(1, (saved.size() + 2) / 3); state.destinationPage = Math.clamp(state.destinationPage, 0, pages - 1);
            // Rows sit at y = 55, 78 and 101 by i % 3; each has a navigate button, a remove button
            // and the coordinate text.
            for (int i = state.destinationPage * 3; i < Math.min(saved.size(), state.destinationPage * 3 + 3); i++) { var entry = saved.get(i); int y = 55 + (i % 3) * 23; navControl(ctx, state, 61, y, 169, entry.name(), available, () -> ctx.actions().send("destination_navigate", entry.id().toString())); navControl(ctx, state, 234, y, 13, "X", available, () -> ctx.actions().send("destination_remove", entry.id().toString())); text(ctx, entry.coordinates(), 63, y + 12, 182, 8, .6f, MUTED, false); }
            if (saved.isEmpty()) text(ctx, LocalizedText.get("gadgetsngizmos.text.no_saved_destinations"), 61, 75, 186, 20, .8f, MUTED, true);
            // Previous and next are enabled only while another page exists in that direction.
            navControl(ctx, state, 61, 129, 18, "<", state.destinationPage > 0, () -> state.destinationPage--); text(ctx, state.destinationPage + 1 + "/" + pages, 81, 131, 30, 8, .65f, MUTED, true);
            navControl(ctx, state, 113, 129, 18, ">", state.destinationPage + 1 < pages, () -> state.destinationPage++); navControl(ctx, state, 135, 129, 112, LocalizedText.get("gadgetsngizmos.text.back"), true, () -> state.navigationPage = 0); return; }
        // The text typed into the edit dialog is sent unchanged as the "navigate" payload.
        navControl(ctx, state, 61, 54, 186, LocalizedText.get("gadgetsngizmos.text.navigate_to_coordinates"), available, () -> ctx.ui().editText("X, Y, Z", "", 96, val -> ctx.actions().send("navigate", val)));
        // Opening the form clears the name and prefills the current coordinates.
        navControl(ctx, state, 61, 67, 186, LocalizedText.get("gadgetsngizmos.text.create_destination"), available, () -> { state.navigationPage = 1; state.navigationPanel.setValue("destination_name", ""); state.navigationPanel.setValue("destination_coordinates", currentCoordinates(ctx)); });
        navControl(ctx, state, 61, 80, 186, LocalizedText.get("gadgetsngizmos.text.saved_destinations"), available, () -> state.navigationPage = 2);
        navControl(ctx, state, 61, 93, 91, LocalizedText.get("gadgetsngizmos.text.hover"), available, () -> ctx.actions().send("hover", ""));
        navControl(ctx, state, 156, 93, 91, LocalizedText.get("gadgetsngizmos.text.dock"), available, () -> ctx.actions().send("dock", ""));
        // The overlay is closed before switching tabs, because it is drawn only on the dashboard.
        navControl(ctx, state, 61, 106, 186, LocalizedText.get("gadgetsngizmos.text.ship_statistics"), true, () -> { state.navigation = false; ctx.ui().selectTab("stats"); });
        text(ctx, dashboard.getBoolean("Pilot") ? LocalizedText.get("gadgetsngizmos.text.pilot_schedule_active") : LocalizedText.get("gadgetsngizmos.text.manual_trip"), 61, 132, 186, 8, .65f, MUTED, true);
    }
    /**
     * Overlay buttons belong to navigationPanel, so they are handled by its click path and not by
     * the hit list.
     */
    private void navControl(TabletAppClientContext ctx, State state, int x, int y, int width, String label, boolean enabled, Runnable action) {
        state.navigationPanel.paintedButton(ctx, button, x, y, width, 11, label, enabled, action);
    }
    /**
     * Each axis is rounded to a whole block: X = 12.6 gives 13.
     */
    private static String currentCoordinates(TabletAppClientContext ctx) { return Math.round(ctx.data().getDouble("X")) + ", " + Math.round(ctx.data().getDouble("Y")) + ", " + Math.round(ctx.data().getDouble("Z")); }

    private void telemetry(TabletAppClientContext ctx) {
        // A negative EtaSeconds is shown as "--"; the target line is shown only when HasTarget is
        // set.
        CompoundTag d=ctx.data(); text(ctx,LocalizedText.get("gadgetsngizmos.text.coordinates"),195,21,112,11,.85f,MUTED,true); coordinates(ctx,"",35); ctx.graphics().fill(205,45,299,46,0xFF777777); String eta=d.getLong("EtaSeconds")<0L?"--":duration(d.getLong("EtaSeconds")); text(ctx,LocalizedText.get("gadgetsngizmos.text.target_eta")+eta,195,49,112,10,.75f,GREEN,true); if(d.getBoolean("HasTarget"))coordinates(ctx,"Target",62); else text(ctx,LocalizedText.get("gadgetsngizmos.text.no_destination"),196,62,110,10,.75f,MUTED,true); }
    /**
     * prefix "" reads X/Y/Z and "Target" reads TargetX/TargetY/TargetZ. Labels and separators are
     * grey, and each rounded value takes its axis colour.
     */
    private void coordinates(TabletAppClientContext ctx,String prefix,int y){MutableComponent c=Component.empty();String[]axes={"X","Y","Z"};int[]colors={0xF52379,0x17D348,0x00ACEE};for(int i=0;i<3;i++){if(i!=0)c.append(Component.literal(" | ").setStyle(Style.EMPTY.withColor(TextColor.fromRgb(0xAAAAAA))));c.append(Component.literal(axes[i]+": ").setStyle(Style.EMPTY.withColor(TextColor.fromRgb(0xAAAAAA))));c.append(Component.literal(Long.toString(Math.round(ctx.data().getDouble(prefix+axes[i])))).setStyle(Style.EMPTY.withColor(TextColor.fromRgb(colors[i]))));}GuiControlPreviews.drawFittedText(ctx.graphics(),ctx.font(),c,193,y,116,11,.75f,TEXT,true);}
    /**
     * Fuel is clamped to 0..1 and the bar grows up from y = 145: 0.5 gives 62 px, from 83 to 145.
     * The label is rotated a quarter turn anticlockwise, showing ∞ for infinite fuel.
     */
    private void fuel(TabletAppClientContext ctx){double f=Math.clamp(ctx.data().getDouble("Fuel"),0,1);int h=(int)Math.round(124*f);if(h>0)region(149,363,40,9).draw(ctx.graphics(),161,145-h,3,h);ctx.graphics().pose().pushPose();try{ctx.graphics().pose().translate(159,128,0);ctx.graphics().pose().mulPose(new Quaternionf().rotationZ(-(float)(Math.PI/2)));text(ctx,LocalizedText.get("gadgetsngizmos.text.fuel")+(ctx.data().getBoolean("FuelInfinite")?"∞":Math.round(f*100)+"%"),0,0,83,7,.65f,TEXT,true);}finally{ctx.graphics().pose().popPose();}}
    /**
     * The track is resolved only when the disc id changes, and stays null without a level.
     * Progress is elapsed/duration, or 0 when either is missing; half way fills 46 of the 92 px.
     * The play or pause icon is chosen by media.playing().
     */
    private void media(TabletAppClientContext ctx, State state) { boolean installed=ctx.data().getBoolean("MediaInstalled"); MediaPlaybackState media=MediaPlaybackState.fromTag(ctx.data().getCompound("Media")); if(!Objects.equals(state.disc,media.discId())){state.disc=media.discId();ClientLevel l=Minecraft.getInstance().level;state.track=l==null?null:MusicDiscCatalog.resolve(l.registryAccess(),state.disc);} Component title=Component.translatable(installed?"gadgetsngizmos.text.choose_music_in_media":"gadgetsngizmos.text.install_media_for_music"); if(state.track!=null)title=state.track.title(); GuiControlPreviews.drawFittedWrappedText(ctx.graphics(),ctx.font(),title,197,96,108,18,.7f,2,0xFFC0DCCB,true); ClientLevel l=Minecraft.getInstance().level; double p=media.durationTicks()>0&&l!=null?(double)media.elapsed(l.getGameTime())/media.durationTicks():0; ctx.graphics().fill(207,116,299,117,0xFF737373); ctx.graphics().fill(207,116,207+(int)(92*p),117,TEXT); transport(ctx,state,218,97,"media_previous",installed); transport(ctx,state,242,121,"media_pause",installed); region(media.playing()?67:81,279,media.playing()?11:12,14).draw(ctx.graphics(),247,126,10,12); transport(ctx,state,266,149,"media_next",installed); }
    /**
     * u picks the atlas column; u = 121 takes a 21 px wide source, the others 19. A 21x21 hit area
     * is added only when enabled.
     */
    private void transport(TabletAppClientContext ctx, State state, int x, int u, String action, boolean enabled) { region(u == 121 ? 121 : u,277,u == 121 ? 21 : 19,19).draw(ctx.graphics(),x,124,19,16); if(enabled)state.hits.add(new Hit(new TabletLayout.Rect(x,122,21,21),()->ctx.actions().send(action,""))); }
    private void launcher(TabletAppClientContext ctx, State state) {
        // The n icons are centred around x = 154 at 24 px spacing: n = 3 starts at 130, giving
        // 130, 154 and 178.
        boolean media=ctx.data().getBoolean("MediaInstalled"), manifest=ctx.data().getBoolean("ManifestInstalled"); int n=1+(media?1:0)+(manifest?1:0), x=154-(n-1)*12;
        // On the drive tab this toggles the overlay; on other tabs it closes the overlay and
        // switches to drive.
        launch(ctx,state,x,48,280,10,16,LocalizedText.get("gadgetsngizmos.text.navigation"),() -> { if(!"drive".equals(ctx.tab().id())) { state.navigation=false; ctx.ui().selectTab("drive"); } else state.navigation=!state.navigation; });
        if(media)launch(ctx,state,x+=24,6,258,11,13,LocalizedText.get("gadgetsngizmos.text.media"),() -> ctx.ui().openApp(mediaApp,mediaTab));
        if(manifest)launch(ctx,state,x+=24,29,258,10,13,LocalizedText.get("gadgetsngizmos.text.ship_manifest"),() -> { state.navigation=false; ctx.ui().selectTab("manifest"); });
    }
    /**
     * Draws the button frame and the fitted icon, registers the 20x20 area, and shows the label
     * below only while the canvas-space mouse is over it.
     */
    private void launch(TabletAppClientContext ctx,State state,int x,int u,int v,int w,int h,String label,Runnable action){region(121,277,21,19).draw(ctx.graphics(),x,151,20,20);region(u,v,w,h).drawFitted(ctx.graphics(),x+5,154,10,13);TabletLayout.Rect area=new TabletLayout.Rect(x,151,20,20);state.hits.add(new Hit(area,action));if(area.contains(ctx.mouseX(),ctx.mouseY()))text(ctx,label,Math.max(8,x-25),173,70,5,.5f,TEXT,true);}

    /**
     * Category and search changes reset scrolling and request a new page. Rows are drawn only when
     * the reply's Category and Filter match the current ones, so stale replies are ignored. Items
     * use four 67 px high columns, other categories one 23 px row, so 10 items give (10+3)/4 = 3
     * rows. Drawing starts at the first visible entry still inside the received slice and stops
     * once y reaches 142.
     */
    private void manifest(TabletAppClientContext ctx, State state) { panel.draw(ctx.graphics(),7,19,306,128); text(ctx,ctx.data().getString("Ship")+LocalizedText.get("gadgetsngizmos.text.shipping_manifest"),15,23,290,12,.9f,TEXT,false); if(!ctx.data().getBoolean("Available")||!ctx.data().getBoolean("ManifestInstalled")){text(ctx,LocalizedText.get("gadgetsngizmos.text.install_manifest_and_connect_to_an_initialized_ship"),25,65,270,30,.85f,MUTED,true);return;} String[]ids={"items","fluids","fuel"},labels={LocalizedText.get("gadgetsngizmos.text.items"),LocalizedText.get("gadgetsngizmos.text.fluids"),LocalizedText.get("gadgetsngizmos.text.fuel_2")}; for(int i=0;i<ids.length;i++){String id=ids[i];control(ctx,state,15+i*48,38,45,labels[i],true,()->{state.category=id;state.scroll.scrollToFraction(0);refresh(ctx,state);});if(state.category.equals(id))ctx.graphics().fill(17+i*48,48,58+i*48,49,GREEN);} region(178,331,142,26).draw(ctx.graphics(),164,38,141,11); state.panel.paintedInput(ctx,"search", 165,38,139,11, LocalizedText.get("gadgetsngizmos.text.search_resources")); String searchText=state.panel.value("search").strip();if(!searchText.equals(state.filter)){state.filter=searchText;state.scroll.scrollToFraction(0);refresh(ctx,state);} CompoundTag m=ctx.data().getCompound("Manifest");if(!state.category.equals(m.getString("Category"))||!state.filter.equals(m.getString("Filter")))return; boolean items=state.category.equals("items"); int columns=items?4:1; state.scroll.configure((m.getInt("Total")+columns-1)/columns,items?67:23,89); int offset=m.getInt("Offset");ListTag rows=m.getList("Rows",Tag.TAG_COMPOUND);try(var clip=GuiPoseScissor.push(ctx.graphics(),13,53,308,142)){for(int i=Math.max(offset,state.scroll.firstVisibleIndex()*columns);i<offset+rows.size();i++){int y=53+state.scroll.rowOffset(i/columns);if(y>=142)break;CompoundTag r=rows.getCompound(i-offset);if(items){ResourceLocation id=ResourceLocation.tryParse(r.getString("Id"));var stack=id==null?ItemStack.EMPTY:new ItemStack(BuiltInRegistries.ITEM.get(id));itemCard.draw(ctx,stack,r.getString("Name"),r.getLong("Amount"),13+(i%columns)*74,y);}else{button.draw(ctx.graphics(),15,y,286,21);resourceIcon(ctx,r,19,y+3);text(ctx,r.getString("Name"),38,y+3,170,10,.8f,TEXT,false);String type=r.getString("Type");String amount=r.getLong("Amount")+(type.equals("fluid")?" mB":type.equals("energy")?" FE":" items");text(ctx,amount,212,y+3,84,10,.75f,TEXT,true);long cap=r.getLong("Capacity");text(ctx,cap>0?LocalizedText.get("gadgetsngizmos.text.capacity")+cap+(type.equals("fluid")?" mB":" FE"):r.getString("Id"),39,y+13,257,6,.55f,MUTED,false);}} if(m.getInt("Total")==0)text(ctx,LocalizedText.get("gadgetsngizmos.text.no_matching_shipping_resources"),28,80,260,20,.8f,MUTED,true);} state.bar.configure(310,53,2,89,state.scroll.maximumOffset(),state.scroll.offset());state.bar.render(ctx.graphics()); }

    /**
     * Six cards in a two-column grid: x is 18 or 164, and y is 44, 75 or 106 for each pair.
     */
    private void stats(TabletAppClientContext ctx, State state) { panel.draw(ctx.graphics(),7,19,306,128);text(ctx,ctx.data().getString("Ship")+LocalizedText.get("gadgetsngizmos.text.ship_statistics_2"),16,24,285,12,.95f,TEXT,false);String[]labels={LocalizedText.get("gadgetsngizmos.text.speed"),LocalizedText.get("gadgetsngizmos.text.weight"),LocalizedText.get("gadgetsngizmos.text.fuel_2"),LocalizedText.get("gadgetsngizmos.text.cargo"),LocalizedText.get("gadgetsngizmos.text.fluids"),LocalizedText.get("gadgetsngizmos.text.energy")};String[]values={String.format(Locale.ROOT,LocalizedText.get("gadgetsngizmos.text.1f_blocks_s"),Math.round(ctx.data().getDouble("Speed"))),String.format(Locale.ROOT,LocalizedText.get("gadgetsngizmos.text.0f_kg"),ctx.data().getDouble("Weight")),Math.round(ctx.data().getDouble("Fuel")*100)+"%",ctx.data().getLong("Cargo")+" items",ctx.data().getLong("Fluids")+" mB",ctx.data().getLong("Energy")+" FE"};for(int i=0;i<labels.length;i++){int x=18+(i%2)*146,y=44+(i/2)*31;button.draw(ctx.graphics(),x,y,137,27);text(ctx,labels[i],x+5,y+3,125,9,.7f,MUTED,false);text(ctx,values[i],x+5,y+14,125,10,.8f,TEXT,false);} }
    /**
     * On the manifest tab this sends "category|startIndex|filter", where the start is the first
     * visible row times the column count; item row 2 gives 8. Other tabs send an empty payload.
     */
    @Override public void refresh(TabletAppClientContext ctx,TabletAppClientState raw) { State s=(State)raw; ctx.actions().send("refresh","manifest".equals(ctx.tab().id())?s.category+"|"+s.scroll.firstVisibleIndex()*(s.category.equals("items")?4:1)+"|"+s.filter:""); }
    /**
     * Coordinates are converted to canvas space first. An open overlay takes its widgets' clicks
     * and also swallows any other click inside its box, while a click outside only clears its
     * focus and falls through. Only the left button, or the right button when projected, reaches
     * the scrollbar and hit areas.
     */
    @Override public boolean mouseClicked(TabletAppClientContext ctx,TabletAppClientState raw,double mx,double my,int button) { State s=(State)raw; var b=bounds(ctx);mx=(mx-b.left())/b.scaleX();my=(my-b.top())/b.scaleY(); if(s.navigation&&"drive".equals(ctx.tab().id())) { if(s.navigationPanel.click(mx,my,button)) return true; if(new TabletLayout.Rect(54,35,200,115).contains(mx,my))return true; s.navigationPanel.clearFocus(); } if(s.panel.click(mx,my,button))return true; if(button!=0&&(button!=1||!ctx.ui().projected()))return false; if("manifest".equals(ctx.tab().id())&&s.bar.mouseClicked(mx,my,0)){s.scroll.scrollToFraction(s.bar.fraction());refresh(ctx,s);return true;} for(Hit hit:s.hits)if(hit.area().contains(mx,my)){hit.action().run();return true;} return false; }
    /**
     * One scroll notch moves 23 px, negated so scrolling up lowers the offset; only the list area
     * of the manifest responds.
     */
    @Override public boolean mouseScrolled(TabletAppClientContext ctx,TabletAppClientState raw,double mx,double my,double sx,double sy) { var b=bounds(ctx); if("manifest".equals(ctx.tab().id())&&new TabletLayout.Rect(13,53,299,89).contains((mx-b.left())/b.scaleX(),(my-b.top())/b.scaleY())){State s=(State)raw;s.scroll.scrollBy((int)Math.round(-sy*23));refresh(ctx,s);return true;} return false; }
    /**
     * A right-button drag while projected is passed to the scrollbar as button 0, matching
     * mouseClicked.
     */
    @Override public boolean mouseDragged(TabletAppClientContext ctx,TabletAppClientState raw,double mx,double my,int button,double dx,double dy) { State s=(State)raw; var b=bounds(ctx); if("manifest".equals(ctx.tab().id())&&s.bar.mouseDragged((my-b.top())/b.scaleY(),button==1&&ctx.ui().projected()?0:button)){s.scroll.scrollToFraction(s.bar.fraction());refresh(ctx,s);return true;} return false; }
    @Override public boolean mouseReleased(TabletAppClientContext ctx,TabletAppClientState raw,double mx,double my,int button) { return ((State)raw).bar.mouseReleased(); }
    /**
     * Keys go to the overlay first only while it is open on the drive tab; otherwise, or if it
     * does not consume the key, they go to the main panel.
     */
    @Override public boolean keyPressed(TabletAppClientContext ctx,TabletAppClientState raw,int key,int scan,int modifiers) { State s = (State)raw; return s.navigation&&"drive".equals(ctx.tab().id())&&s.navigationPanel.keyPressed(key,modifiers) || s.panel.keyPressed(key,modifiers); }
    /**
     * Characters follow the same order as keyPressed.
     */
    @Override public boolean chatTyped(TabletAppClientContext ctx, TabletAppClientState raw, char ch, int modifiers) { State s = (State)raw; return s.navigation&&"drive".equals(ctx.tab().id())&&s.navigationPanel.charTyped(ch) || s.panel.charTyped(ch); }
    private void control(TabletAppClientContext ctx,State s,int x,int y,int width,String label,boolean enabled,Runnable action){s.panel.paintedButton(ctx,button,x,y,width,11,label,enabled,action);}
    /**
     * Item rows show their item and fluid rows their bucket; when there is no icon, the text "mB"
     * or "FE" is drawn instead. heading() prefers a finite Yaw, otherwise maps the Facing name to
     * 0/90/180/270, falling back to Yaw for any other name.
     */
    private static void resourceIcon(TabletAppClientContext ctx,CompoundTag row,int x,int y){ResourceLocation id=ResourceLocation.tryParse(row.getString("Id"));ItemStack stack=ItemStack.EMPTY;if(id!=null&&"item".equals(row.getString("Type")))stack=new ItemStack(BuiltInRegistries.ITEM.get(id));if(id!=null&&"fluid".equals(row.getString("Type")))stack=new ItemStack(BuiltInRegistries.FLUID.get(id).getBucket());if(!stack.isEmpty())ctx.graphics().renderItem(stack,x,y);else text(ctx,"fluid".equals(row.getString("Type"))?"mB":"FE",x,y+3,16,10,.8f,GREEN,true);}private static double heading(CompoundTag data) { if(data.contains("Yaw") && Double.isFinite(data.getDouble("Yaw"))) return data.getDouble("Yaw"); return switch(data.getString("Facing").toLowerCase(Locale.ROOT)) { case "north" -> 0D; case "east" -> 90D; case "south" -> 180D; case "west" -> 270D; default -> data.getDouble("Yaw"); }; }
    /**
     * All regions come from the 320x400 atlas; duration(125) gives "2m 5s". local() divides the
     * mouse offset by the scale, undoing the transform applied in render.
     */
    private GuiTextureRegion region(int x,int y,int w,int h){return new GuiTextureRegion(atlas,320,400,x,y,w,h);} private static String duration(long s){return s<60?s+"s":(s/60)+"m "+(s%60)+"s";} private static void text(TabletAppClientContext ctx,String value,int x,int y,int maxW,int maxH,float scale,int color,boolean center){GuiControlPreviews.drawFittedText(ctx.graphics(),ctx.font(),Component.literal(value),x,y,maxW,maxH,scale,color,center);} private static TabletLayout.Bounds bounds(TabletAppClientContext ctx){TabletAppClientSurface s=ctx.surface();return CANVAS.stretch(s.left(),s.top(),s.width(),s.height());} private static TabletAppClientContext local(TabletAppClientContext ctx,TabletLayout.Bounds b){return new TabletAppClientContext(ctx.app(),ctx.tab(),ctx.data(),ctx.graphics(),ctx.font(),0,0,320,180,new TabletAppClientSurface(0,0,320,180),(int)((ctx.mouseX()-b.left())/b.scaleX()),(int)((ctx.mouseY()-b.top())/b.scaleY()),ctx.actions(),ctx.refresh(),ctx.ui());}
}
