/*
 * Checks the game's record-store persistence through SniperMIDlet and SniperGame: single-record
 * stores, the unlock level, volume, language choice, saved progress and per-stage bests, plus a
 * MusicPlayer whose track cannot be opened. Phone.get, set and call reach fields and methods by
 * name on a class or an object. Nothing here resets the stores between methods, so the unlock and
 * volume tests expect their records to be absent at the start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class RecordRulesTest {
    @BeforeClass
    public static void up() {
        // The MIDlet must be running before any test, because the unlock and progress tests use
        // Phone.midlet.
        Phone.start();
        Resources.loadTextLines("/r/english.txt");
    }

    // A store holds one record: a write replaces it, clearing removes the store, which reads "".
    @Test
    public void aWriteReplacesTheRecord() {
        SniperMIDlet.writeRecord("sniperOpsTest", "first");
        SniperMIDlet.writeRecord("sniperOpsTest", "second");
        assertEquals("second", SniperMIDlet.readRecord("sniperOpsTest"));
        SniperMIDlet.clearRecordStore("sniperOpsTest");
        String[] stores = RecordStore.listRecordStores();
        // listRecordStores gives null when no store exists, so null must also pass as "removed".
        assertFalse(stores != null && Arrays.asList(stores).contains("sniperOpsTest"));
        assertEquals("", SniperMIDlet.readRecord("sniperOpsTest"));
    }

    // Unlock level: 1 without a record, the first token of a stored one, one more per unlock
    // (saved) up to 4.
    @Test
    public void unlockLevelGrowsToFourAndIsSaved() throws Exception {
        // With no sniperOpsUnlock record, loadUnlockLevel falls back to 1.
        assertEquals(1, Phone.call(Phone.midlet, "loadUnlockLevel"));
        // Only the text before the first '#' is parsed, so "2#x" gives 2.
        SniperMIDlet.writeRecord("sniperOpsUnlock", "2#x");
        assertEquals(2, Phone.call(Phone.midlet, "loadUnlockLevel"));
        // The static level is set directly so that the unlock steps start from a known 2.
        Phone.set(SniperMIDlet.class, "unlockLevel", 2);
        SniperMIDlet.unlockNextLevel();
        // The level goes from 2 to 3 and is saved as plain "3", with no '#' tail.
        assertEquals("3", SniperMIDlet.readRecord("sniperOpsUnlock"));
        // This call goes from 3 to 4, and the next call, at the cap, leaves 4.
        SniperMIDlet.unlockNextLevel();
        SniperMIDlet.unlockNextLevel();
        assertEquals(4, SniperMIDlet.getUnlockLevel());
        assertEquals("4", SniperMIDlet.readRecord("sniperOpsUnlock"));
    }

    // Volume: 10 without a record, else the saved value.
    @Test
    public void volumeRoundTrips() {
        assertEquals(10, SniperMIDlet.loadVolume());
        SniperMIDlet.saveVolume(70);
        // The key ends in "Volumen", and the value is stored as its decimal text.
        assertEquals("70", SniperMIDlet.readRecord("sniperOpsVolumen"));
        assertEquals(70, SniperMIDlet.loadVolume());
    }

    // A music track that cannot be played leaves the player silent, still taking the volume.
    @Test
    public void aMissingTrackStillTakesTheVolume() throws Exception {
        // trackFiles is a static array, so changing slot 0 affects the player made below; the
        // finally block restores it for later tests.
        String[] tracks = (String[]) Phone.get(MusicPlayer.class, "trackFiles");
        tracks[0] = "missing.mid";
        try {
            MusicPlayer player = new MusicPlayer();
            player.setVolume(40);
            // A missing file must not throw here.
            player.playFirst();
            player.closePlayers();
            assertEquals(40, player.getVolume());
        } finally {
            tracks[0] = "music_ost.mid";
        }
    }

    // Language: no record loads nothing; a saved index loads that file with \N made line breaks.
    @Test
    public void languageRecordSelectsTheTextFile() {
        // Cleared first because an earlier test or run may have left a choice.
        SniperMIDlet.clearRecordStore("sniperOpsLang");
        assertFalse(SniperMIDlet.loadLanguage());
        // Index 2 is saved, and then the in-memory value is reset to 0, so only loadLanguage can
        // bring 2 back.
        SniperMIDlet.setLanguage(2);
        SniperMIDlet.saveLanguage();
        SniperMIDlet.setLanguage(0);
        assertTrue(SniperMIDlet.loadLanguage());
        assertEquals(2, SniperMIDlet.getLanguage());
        String german = new String(Resources.getInstance().loadResource("/r/german.txt"));
        assertEquals(german.split("\n")[0], Resources.getLine(0));
        assertTrue(Resources.getLine(29).contains("\n"));
        for (String line : Resources.lines) {
            assertFalse(line.contains("\\N"));
        }
    }

    // Progress "terrain#lives#score" and stage records "score#accuracy", which only a
    // strictly better accuracy replaces.
    @Test
    public void progressAndStageRecordsRoundTrip() throws Exception {
        SniperGame game = new SniperGame(Phone.midlet, new LoadingScreen(), false);
        // Lives and score are set by name so that saveProgress(2) writes a known
        // "terrain#lives#score" = "2#7#1350".
        Phone.set(game, "lives", 7);
        Phone.set(game, "score", 1350);
        game.saveProgress(2);
        assertEquals("2#7#1350", SniperMIDlet.readRecord("sniperOps"));
        // Parses that record back into the static district and lives, and sets hasSavedGame.
        SniperMIDlet.loadSaveState();
        assertTrue(SniperMIDlet.hasSavedGame);
        assertEquals(2, SniperMIDlet.getDistrict());
        assertEquals(7, SniperMIDlet.getLives());
        SniperMIDlet.clearRecordStore("sniperOps");
        SniperMIDlet.loadSaveState();
        assertFalse(SniperMIDlet.hasSavedGame);

        // 3 hits and 1 miss give an accuracy of 3/4 = 75.0, stored with score 1350.
        shots(3, 1);
        game.recordBestStage(1);
        assertEquals("1350#75.0", SniperMIDlet.readRecord("sniperOpsRecordStage1"));
        // Score 9000 at the same 75.0 accuracy is not kept, because only accuracy is compared and
        // a tie does not count.
        Phone.set(game, "score", 9000);
        shots(3, 1);
        game.recordBestStage(1);
        assertEquals("1350#75.0", SniperMIDlet.readRecord("sniperOpsRecordStage1"));
        // 4 hits and 0 misses give 100.0 > 75.0, so the record is replaced, now with the score of
        // 9000.
        shots(4, 0);
        game.recordBestStage(1);
        assertEquals("9000#100.0", SniperMIDlet.readRecord("sniperOpsRecordStage1"));
    }

    /**
     * Sets the static counters that recordBestStage reads to compute accuracy.
     */
    static void shots(int hits, int misses) throws Exception {
        Phone.set(SniperGame.class, "hitCount", hits);
        Phone.set(SniperGame.class, "missCount", misses);
    }
}
