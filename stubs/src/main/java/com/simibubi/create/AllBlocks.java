// Stand-in for Create: its blocks the project names, written from this project's calls; not the real API.
package com.simibubi.create;

import com.simibubi.create.content.contraptions.actors.harvester.HarvesterBlock;
import com.simibubi.create.content.contraptions.actors.plough.PloughBlock;
import com.simibubi.create.content.contraptions.actors.psi.PortableStorageInterfaceBlock;
import com.simibubi.create.content.contraptions.actors.trainControls.ControlsBlock;
import com.simibubi.create.content.decoration.copycat.CopycatPanelBlock;
import com.simibubi.create.content.fluids.pump.PumpBlock;
import com.simibubi.create.content.fluids.tank.FluidTankBlock;
import com.simibubi.create.content.kinetics.deployer.DeployerBlock;
import com.simibubi.create.content.kinetics.drill.DrillBlock;
import com.simibubi.create.content.kinetics.mixer.MechanicalMixerBlock;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlock;
import com.simibubi.create.content.kinetics.saw.SawBlock;
import com.simibubi.create.content.kinetics.simpleRelays.CogWheelBlock;
import com.simibubi.create.content.kinetics.simpleRelays.ShaftBlock;
import com.simibubi.create.content.logistics.depot.DepotBlock;
import com.simibubi.create.content.logistics.vault.ItemVaultBlock;
import com.simibubi.create.content.processing.basin.BasinBlock;
import com.simibubi.create.content.trains.bogey.StandardBogeyBlock;
import com.simibubi.create.content.trains.station.StationBlock;
import com.simibubi.create.content.trains.track.TrackBlock;
import com.tterrag.registrate.util.entry.BlockEntry;
import java.util.function.Function;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Every block here is built from default BlockBehaviour properties, unlike Create, which registers
 * each block through Registrate with its own properties.
 */
public final class AllBlocks {
    public static final BlockEntry<ShaftBlock> SHAFT = entry("shaft", ShaftBlock::new);
    /**
     * POWERED_SHAFT is a ShaftBlock in this stub, while in Create its type is PoweredShaftBlock.
     */
    public static final BlockEntry<ShaftBlock> POWERED_SHAFT = entry("powered_shaft", ShaftBlock::new);
    public static final BlockEntry<CogWheelBlock> COGWHEEL = entry("cogwheel", CogWheelBlock::new);
    public static final BlockEntry<CreativeMotorBlock> CREATIVE_MOTOR = entry("creative_motor", CreativeMotorBlock::new);
    public static final BlockEntry<ItemVaultBlock> ITEM_VAULT = entry("item_vault", ItemVaultBlock::new);
    public static final BlockEntry<FluidTankBlock> FLUID_TANK = entry("fluid_tank", FluidTankBlock::new);
    public static final BlockEntry<PortableStorageInterfaceBlock> PORTABLE_STORAGE_INTERFACE = entry("portable_storage_interface", PortableStorageInterfaceBlock::new);
    public static final BlockEntry<PortableStorageInterfaceBlock> PORTABLE_FLUID_INTERFACE = entry("portable_fluid_interface", PortableStorageInterfaceBlock::new);
    public static final BlockEntry<ControlsBlock> TRAIN_CONTROLS = entry("controls", ControlsBlock::new);
    public static final BlockEntry<StationBlock> TRACK_STATION = entry("track_station", StationBlock::new);
    public static final BlockEntry<TrackBlock> TRACK = entry("track", TrackBlock::new);
    public static final BlockEntry<StandardBogeyBlock> SMALL_BOGEY = entry("small_bogey", StandardBogeyBlock::new);
    public static final BlockEntry<SawBlock> MECHANICAL_SAW = entry("mechanical_saw", SawBlock::new);
    public static final BlockEntry<PumpBlock> MECHANICAL_PUMP = entry("mechanical_pump", PumpBlock::new);
    public static final BlockEntry<PloughBlock> MECHANICAL_PLOUGH = entry("mechanical_plough", PloughBlock::new);
    public static final BlockEntry<MechanicalMixerBlock> MECHANICAL_MIXER = entry("mechanical_mixer", MechanicalMixerBlock::new);
    public static final BlockEntry<HarvesterBlock> MECHANICAL_HARVESTER = entry("mechanical_harvester", HarvesterBlock::new);
    public static final BlockEntry<DrillBlock> MECHANICAL_DRILL = entry("mechanical_drill", DrillBlock::new);
    public static final BlockEntry<DepotBlock> DEPOT = entry("depot", DepotBlock::new);
    public static final BlockEntry<DeployerBlock> DEPLOYER = entry("deployer", DeployerBlock::new);
    public static final BlockEntry<CopycatPanelBlock> COPYCAT_PANEL = entry("copycat_panel", CopycatPanelBlock::new);
    public static final BlockEntry<BasinBlock> BASIN = entry("basin", BasinBlock::new);

    private AllBlocks() {
    }

    private static <T extends Block> BlockEntry<T> entry(String name, Function<BlockBehaviour.Properties, T> factory) {
        return new BlockEntry<>(ResourceLocation.fromNamespaceAndPath("create", name),
                () -> factory.apply(BlockBehaviour.Properties.of()));
    }
}
