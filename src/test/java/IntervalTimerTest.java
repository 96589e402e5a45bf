/*
 * Tests drive the IntervalTimer scene through its controls and check the audio clip it holds. The
 * JavaFX toolkit starts once, and each test builds a fresh scene and finds the controls by their
 * position in the grid. Each change to a control runs on the FX thread through onFx. The private
 * clip is read by reflection and polled by waitFor, so the timing checks rest on wall-clock
 * windows in milliseconds.
 */
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Slider;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.scene.media.AudioClip;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;

import static org.junit.jupiter.api.Assertions.*;

class IntervalTimerTest {

    private IntervalTimer app;
    private Slider volume;
    private Slider timerDelay;
    private ListView<String> fileList;
    private Label fileName;
    private Button btn;

    @BeforeAll
    static void startJavaFx() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        // Platform.startup may be called only once per JVM, which is why it sits in a static
        // BeforeAll; the latch holds the tests until the toolkit has run the callback.
        Platform.startup(started::countDown);
        started.await();
    }

    @BeforeEach
    @SuppressWarnings("unchecked")
    void buildScene() throws Exception {
        app = new IntervalTimer();
        Scene scene = onFx(app::createStage);
        // The root must be a StackPane whose first child is a GridPane holding volume, list,
        // label, button and delay slider in that order; any other layout fails these casts.
        List<Node> content = ((GridPane) ((StackPane) scene.getRoot()).getChildren().get(0)).getChildren();
        volume = (Slider) content.get(0);
        fileList = (ListView<String>) content.get(1);
        fileName = (Label) content.get(2);
        btn = (Button) content.get(3);
        timerDelay = (Slider) content.get(4);
    }

    @Test
    void startShowsTheControlsWithTheirFirstValues() throws Exception {
        assertEquals(List.of(0.0, 1.0, 0.5), List.of(volume.getMin(), volume.getMax(), volume.getValue()));
        assertEquals(List.of(1.0, 10.0, 5.0),
                List.of(timerDelay.getMin(), timerDelay.getMax(), timerDelay.getValue()));
        assertEquals(List.of("Wood", "Bell"), fileList.getItems());
        assertEquals("Wood", fileName.getText());
        assertEquals("Play", btn.getText());
        assertTrue(clip().getSource().endsWith("WoodWack.mp3"));
        assertEquals(0.5, clip().getVolume());
    }

    @Test
    void playRepeatsTheClipUntilPressedAgain() throws Exception {
        onFx(() -> { timerDelay.setValue(1); btn.fire(); return null; });
        assertEquals("Stop", btn.getText());
        assertTrue(waitFor(true, 500), "Play sounds the clip at once");
        assertTrue(waitFor(false, 2000));
        assertTrue(waitFor(true, 2500), "the timer repeats the clip");

        onFx(() -> { btn.fire(); return null; });
        assertEquals("Start", btn.getText());
        assertTrue(waitFor(false, 2000));
        assertFalse(waitFor(true, 2500), "a stopped timer sounds no more");
    }

    @Test
    void choosingBellStopsTheTimerAndLoadsItAtTheSliderVolume() throws Exception {
        onFx(() -> { volume.setValue(0.3); timerDelay.setValue(1); btn.fire(); return null; });
        // The wood clip is kept because choosing Bell replaces the field, and the old clip must be
        // checked afterwards.
        AudioClip wood = clip();
        assertTrue(waitFor(true, 500));

        onFx(() -> { fileList.getSelectionModel().select("Bell"); return null; });
        assertFalse(wood.isPlaying());
        assertEquals("Bell", fileName.getText());
        assertEquals("Play", btn.getText());
        assertTrue(clip().getSource().endsWith("Bell.mp3"));
        assertEquals(0.3, clip().getVolume());
        // waitFor reads the field again, so this watches the new Bell clip, which must stay
        // silent.
        assertFalse(waitFor(true, 2500), "the timer is stopped");
    }

    @Test
    void volumeSliderSetsTheClipVolume() throws Exception {
        onFx(() -> { volume.setValue(0.8); return null; });
        assertEquals(0.8, clip().getVolume());
    }

    @Test
    void aNewDelayCountsFromTheChange() throws Exception {
        onFx(() -> { btn.fire(); return null; });
        assertTrue(waitFor(true, 500));
        assertTrue(waitFor(false, 2000));
        // The default delay of 5 must leave the clip silent through this 1200 ms window after the
        // first sound ends.
        assertFalse(waitFor(true, 1200), "Play sounds the clip once and the timer waits one delay");

        onFx(() -> { timerDelay.setValue(2); return null; });
        // Together with the next window, the clip must first sound between roughly 1.2 and 4
        // seconds after the change.
        assertFalse(waitFor(true, 1200), "a new delay does not sound the clip at once");
        assertTrue(waitFor(true, 2800), "the clip sounds one new delay after the change");
        // Pressing again stops the timer so it does not keep sounding into later tests.
        onFx(() -> { btn.fire(); return null; });
    }

    private AudioClip clip() throws Exception {
        // The field is read on every call because choosing a file replaces the clip.
        Field field = IntervalTimer.class.getDeclaredField("audioClip");
        field.setAccessible(true);
        // The read runs on the FX thread, where the field is written.
        return onFx(() -> (AudioClip) field.get(app));
    }

    private boolean waitFor(boolean playing, long millis) throws Exception {
        // The null device drains a clip in a few milliseconds, so the clip is watched without pause.
        AudioClip clip = clip();
        long end = System.currentTimeMillis() + millis;
        while (clip.isPlaying() != playing) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.onSpinWait();
        }
        return true;
    }

    private static <T> T onFx(Callable<T> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                // Throwable is caught so a failure on the FX thread reaches the test through
                // result.get as an ExecutionException.
                result.complete(call.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        // get blocks the test thread until the FX thread has run the call, so each step is done
        // before the next assertion.
        return result.get();
    }
}
