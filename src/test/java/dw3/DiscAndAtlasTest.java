/*
 * Checks DiscIndex, the external atlas builder and Atlas against the sample disc and the prepared
 * atlas under StandIn.STUBS. It covers reading one disc in three image formats, refusing other
 * input with exact messages, running the builder as a separate process, and routing, healer,
 * training-spot and climb queries over the atlas. The tests share only these files, and the
 * builder writes into a fresh temporary directory.
 */
package dw3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The sample disc read by DiscIndex, prepared by the atlas-builder stand-in, and the atlas's routes. */
class DiscAndAtlasTest {
  private static final Path DISC = StandIn.STUBS.resolve("disc");

  @Test
  void readsTheSampleDiscAsBinCueAndIso() throws Exception {
    // The cue sheet, the raw bin and the iso must all give the same region and include the same
    // stages.
    for (String image : List.of("DW3-SAMPLE.cue", "DW3-SAMPLE.bin", "DW3-SAMPLE.iso")) {
      DiscIndex.Index index = DiscIndex.read(DISC.resolve(image));
      assertEquals("USA · SLUS-01436", index.region(), image);
      assertTrue(index.stages().containsAll(Set.of("wstag310", "wstag330", "wstag355", "wstag430")), image);
    }
    // A cue sheet resolves to the bin it points at, so image() names the bin and not the cue.
    assertTrue(DiscIndex.read(DISC.resolve("DW3-SAMPLE.cue")).image().toString().endsWith("DW3-SAMPLE.bin"));
  }

  @Test
  void refusesAnotherDiscAndAnythingElse() throws Exception {
    IOException other = assertThrows(IOException.class, () -> DiscIndex.read(DISC.resolve("OTHER.iso")));
    assertEquals("This disc is not Digimon World 3 / 2003 (OTHERDISC).", other.getMessage());
    // The file has an iso extension but holds 40,000 characters of repeated text, so it must be
    // refused by its content and not by its name.
    Path text = Files.writeString(Files.createTempFile("dw3", ".iso"), "not a disc".repeat(4000));
    assertEquals("This is not a supported PS1 BIN/ISO image.",
        assertThrows(IOException.class, () -> DiscIndex.read(text)).getMessage());
  }

  @Test
  void atlasBuilderPreparesMapsThatAtlasReads() throws Exception {
    Path atlasDir = Files.createTempDirectory("dw3-atlas");
    // The builder's path comes from the dw3.atlasBuilder property. Its error output is merged in,
    // so the whole output appears as the message when the exit code is not 0.
    Process builder = new ProcessBuilder(System.getProperty("dw3.atlasBuilder"),
        DISC.resolve("DW3-SAMPLE.bin").toString(), atlasDir.toString()).redirectErrorStream(true).start();
    String output = new String(builder.getInputStream().readAllBytes());
    assertEquals(0, builder.waitFor(), output);
    Atlas atlas = new Atlas(atlasDir);
    assertTrue(atlas.topologyReady());
    assertEquals(6, atlas.stages().size());
    Process refused = new ProcessBuilder(System.getProperty("dw3.atlasBuilder"),
        DISC.resolve("OTHER.iso").toString(), atlasDir.resolve("other").toString()).redirectErrorStream(true).start();
    // A refused disc must both name the disc id in the output and end with a non-zero exit code.
    assertTrue(new String(refused.getInputStream().readAllBytes()).contains("OTHERDISC"));
    assertTrue(refused.waitFor() != 0);
  }

  @Test
  void routesAcrossExitsToTheNearestHealerAndTrainingSpots() throws Exception {
    Atlas atlas = new Atlas(StandIn.ATLAS);
    List<Atlas.Door> doors = atlas.route("wstag355", "wstag310");
    // Doors are listed by target stage in travel order, and the starting stage is not included. A
    // route from a stage to itself is empty.
    assertEquals(List.of("wstag335", "wstag330", "wstag310"), doors.stream().map(Atlas.Door::target).toList());
    assertTrue(atlas.route("wstag330", "wstag330").isEmpty());
    Automation.Place inn = atlas.nearestHealer("wstag430");
    assertEquals("wstag310", inn.stage());
    Point healer = atlas.stage("wstag310").healer();
    // The distance uses the same doubled y as walking. It must lie between 18 and 44 for the spot
    // to count as beside the healer.
    double distance = Math.hypot(inn.x() - healer.x, 2.0 * (inn.y() - healer.y));
    assertTrue(distance >= 18 && distance <= 44, "standing spot beside the healer");
    int[] facing = Walking.DIRECTIONS[inn.facing()];
    // A positive dot product of the facing vector with the vector toward the healer means the
    // healer is ahead of the standing spot, not behind it or square to its side.
    assertTrue(facing[0] * (healer.x - inn.x()) + facing[1] * (healer.y - inn.y()) > 0, "faces the healer");
    Automation.Place spot = atlas.trainingSpot("wstag355");
    // Dividing by 4 turns the spot's map coordinates into a grid cell, and that cell must be open.
    assertTrue(atlas.grid("wstag355").at(spot.x() / 4, spot.y() / 4));
    assertNull(atlas.trainingSpot("wstag999"));
  }

  @Test
  void climbsLeadBetweenFloors() throws Exception {
    Atlas atlas = new Atlas(StandIn.ATLAS);
    Planner.Grid ground = atlas.grid("wstag430", 0);
    Atlas.Climb up = atlas.climbs("wstag430").stream().filter(Atlas.Climb::up).findFirst().orElseThrow();
    // Planner.point takes x, y and a floor. The ledge is the climb's landing on floor 1, and the
    // start is on floor 0.
    Point ledge = Planner.point(up.to().x, up.to().y, 1);
    Point start = Planner.point(162, 200, 0);
    // No path reaches the ledge on the ground grid alone, so nextClimb must return the upward
    // climb found above.
    assertTrue(Planner.path(ground, start, ledge, Set.of()).isEmpty(), "no way up without the climb");
    assertEquals(up, atlas.nextClimb("wstag430", start, ledge, Set.of()));
    assertNotNull(atlas.approach("wstag430", 90, start));
  }
}
