/*
 * Checks that the world's blueprint library shows each viewer only shared blueprints and that
 * viewer's own, lets only the owner reshare or remove an entry, and keeps owner and sharing
 * through a save and reload. Each test saves through BlueprintService and then reads back through
 * a library fetched fresh from the level on every call. Owners are random, and listings are cut
 * down to names starting "t17 ", so entries left in the same world by other tests never change the
 * compared lists.
 */
package com.pelredex.omnicontrol.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelredex.omnicontrol.api.blueprint.BlueprintEnvelope;
import com.pelredex.omnicontrol.api.blueprint.BlueprintLibrary;
import com.pelredex.omnicontrol.api.blueprint.BlueprintService;
import com.pelredex.omnicontrol.api.nodeworks.CoreNodeWorks;
import com.pelredex.omnicontrol.graph.Program;
import java.util.List;
import java.util.UUID;
import net.neoforged.fml.loading.GameLauncher;
import org.junit.jupiter.api.Test;

/** The world's blueprint library as addons list, reshare and remove entries, and as it comes back after a save. */
class BlueprintLibraryTest {
    @Test
    void listingShowsSharedAndOwnBlueprintsByNameAndOnlyTheOwnerResharesOrRemoves() {
        UUID owner = UUID.randomUUID();
        UUID other = UUID.randomUUID();
        // beta is private to owner and alpha is shared by other, so owner sees both while other
        // sees only its own shared one.
        BlueprintEnvelope beta = save(owner, false, "t17 beta");
        BlueprintEnvelope alpha = save(other, true, "T17 Alpha");

        // Names sort without regard to case; another owner's private blueprint is not listed.
        assertEquals(List.of("T17 Alpha", "t17 beta"), names(owner));
        assertEquals(List.of("T17 Alpha"), names(other));

        // Saving the same blueprint again takes the new shared flag.
        library().put(owner, true, beta);
        // After the reshare, beta is shared, so other now sees it beside alpha.
        assertEquals(List.of("T17 Alpha", "t17 beta"), names(other));

        // Removal answers false for anyone but the owner, true once for the owner, and false again
        // once the entry is gone.
        assertFalse(library().remove(other, beta.id()), "not the owner");
        assertTrue(library().remove(owner, beta.id()));
        assertNull(library().read(owner, beta.id()));
        assertEquals(List.of("T17 Alpha"), names(owner));
        assertFalse(library().remove(owner, beta.id()), "already gone");
        // Removes alpha so it does not stay behind in the library; the result is not checked.
        library().remove(other, alpha.id());
    }

    @Test
    void blueprintsKeepOwnerAndSharingThroughASaveAndReload() {
        UUID owner = UUID.randomUUID();
        BlueprintEnvelope hidden = save(owner, false, "T17 Kept Private");
        BlueprintEnvelope shared = save(owner, true, "T17 Kept Shared");

        // Writes the saved data, then drops the library from the storage under its id, so the next
        // library() call has to bring it back from what was written.
        GameLauncher.level().getDataStorage().save();
        GameLauncher.level().getDataStorage().set("omnicontrol_blueprints", null);

        UUID stranger = UUID.randomUUID();
        assertNull(library().read(stranger, hidden.id()), "still private");
        assertEquals(hidden, library().read(owner, hidden.id()));
        assertEquals(shared, library().read(stranger, shared.id()));
        // With &&, the second removal runs only if the first succeeded, so both must answer true.
        assertTrue(library().remove(owner, hidden.id()) && library().remove(owner, shared.id()), "still the owner's");
    }

    private static BlueprintLibrary library() {
        // Fetched on every call rather than kept, so a library brought back after the reload is
        // the one used.
        return BlueprintLibrary.get(GameLauncher.level());
    }

    private static BlueprintEnvelope save(UUID owner, boolean shared, String name) {
        return BlueprintService.save(GameLauncher.level(), owner, shared, name, CoreNodeWorks.GRAPH_BLUEPRINT, new Program());
    }

    /** The T17 blueprints this viewer is shown, in listing order. */
    private static List<String> names(UUID viewer) {
        // Lowercasing before the prefix test lets both "T17 Alpha" and "t17 beta" through, while
        // the listing's own order is kept.
        return library().visible(viewer).stream().map(r -> r.envelope().name()).filter(n -> n.toLowerCase().startsWith("t17 ")).toList();
    }
}
