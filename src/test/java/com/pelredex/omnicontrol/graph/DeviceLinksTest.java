/*
 * Checks that the world-saved store of device owners and suppression intents survives a save and
 * reload. The test writes owner positions and intents under several keys, saves the level's data
 * storage, drops the cached instance under its storage name, and fetches a fresh one. It then
 * checks that each key comes back with its owner and intent, that a cleared intent reads back
 * empty, and that an over-long key does not come back at all.
 */
package com.pelredex.omnicontrol.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.fml.loading.GameLauncher;
import org.junit.jupiter.api.Test;

/** Device links and suppression intents as the world saves and reloads them. */
class DeviceLinksTest {
    @Test
    void linksAndSuppressionIntentsSurviveAReloadAndAnEmptyIntentClears() {
        DeviceLinks links = DeviceLinks.get(GameLauncher.level());
        CompoundTag intent = new CompoundTag();
        intent.putBoolean("group", true);
        links.associate("t17:kept", new BlockPos(1255, 100, 235));
        links.suppression("t17:kept", intent);
        links.suppression("t17:cleared", intent);
        // Overwriting an intent with an empty tag clears it: after the reload this key reads back
        // as empty.
        links.suppression("t17:cleared", new CompoundTag());
        links.associate("t17:forgotten", new BlockPos(1256, 100, 235));
        links.suppression("t17:forgotten", intent);
        links.forget("t17:forgotten");
        // The key is 129 characters long, one more than the 128 the final assertion allows.
        links.suppression("x".repeat(129), intent);

        // The returned intent is a copy.
        links.suppression("t17:kept").putBoolean("group", false);

        GameLauncher.level().getDataStorage().save();
        // Clearing the cached entry under this name means the following get cannot return the
        // instance written above, so the checks read what was saved.
        GameLauncher.level().getDataStorage().set("omnicontrol_device_links", null);
        DeviceLinks reloaded = DeviceLinks.get(GameLauncher.level());

        assertEquals(Optional.of(new BlockPos(1255, 100, 235)), reloaded.ownerKey("t17:kept"));
        // The reloaded intent still has group set to true, so setting it to false on the returned
        // copy did not change the stored intent.
        assertEquals(intent, reloaded.suppression("t17:kept"));
        assertTrue(reloaded.suppression("t17:cleared").isEmpty());
        assertEquals(Optional.empty(), reloaded.ownerKey("t17:forgotten"));
        assertEquals(intent, reloaded.suppression("t17:forgotten"), "forgetting the owner keeps the intent");
        assertTrue(reloaded.suppression("x".repeat(129)).isEmpty(), "keys over 128 characters are not stored");
    }
}
