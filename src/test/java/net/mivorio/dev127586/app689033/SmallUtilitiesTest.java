/*
 * Unit checks for four small helpers, run under Robolectric for its main looper and application
 * context. RepeatingTask is timed by advancing the main looper's clock by hand. AudioFocusManager
 * is fed focus changes directly instead of waiting for the system to send them.
 */
package net.mivorio.dev127586.app689033;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** CharRingBuffer, FlagUtils, RepeatingTask and AudioFocusManager. */
@RunWith(RobolectricTestRunner.class)
public class SmallUtilitiesTest {

    @Test
    public void charRingBufferWrapsAndOverwritesTheOldest() {
        CharRingBuffer buffer = new CharRingBuffer(3);
        // Built with 3, the buffer reports space for 4 and keeps four characters, as "cdef" after
        // six adds shows: a and b were overwritten.
        assertEquals(4, buffer.getSpace());
        for (char c : "abcdef".toCharArray()) {
            buffer.addLast(c);
        }
        assertEquals("cdef", buffer.toString());
        assertTrue(buffer.endsWith("ef"));
        assertFalse(buffer.endsWith("cd"));
        // addFirst on a full buffer drops the newest character, so f goes and z leads.
        buffer.addFirst('z');
        assertEquals("zcde", buffer.toString());
        assertEquals('z', buffer.removeFirst());
        assertEquals('e', buffer.peekLast());
    }

    @Test
    public void flagUtilsTestsBitThree() {
        // 12 is binary 1100, which has the bit of value 8 set. 4 is 0100, which does not.
        assertTrue(FlagUtils.isFlag8Set(12));
        assertFalse(FlagUtils.isFlag8Set(4));
    }

    @Test
    public void repeatingTaskRunsEveryIntervalUntilStopped() {
        int[] runs = {0};
        RepeatingTask task = new RepeatingTask(() -> runs[0]++);
        task.start();
        // A second start while running must not add a second series of runs.
        task.start();
        ShadowLooper.idleMainLooper(499, TimeUnit.MILLISECONDS);
        assertEquals(0, runs[0]);
        // Nothing by 499 ms and three runs by 1500 ms: one run each at 500, 1000 and 1500 ms fits
        // both checks.
        ShadowLooper.idleMainLooper(1001, TimeUnit.MILLISECONDS);
        assertEquals(3, runs[0]);
        task.stop();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(3, runs[0]);
    }

    @Test
    public void audioFocusManagerTurnsFocusChangesIntoEvents() {
        List<String> events = new ArrayList<>();
        AudioFocusManager manager = new AudioFocusManager(RuntimeEnvironment.getApplication(), new AudioFocusCallback() {
            @Override
            public void onFocusGained() {
                events.add("gained");
            }

            @Override
            public void onFocusLost(boolean canDuck) {
                events.add(canDuck ? "duck" : "lost");
            }
        });
        assertTrue(manager.requestFocus(AudioManager.AUDIOFOCUS_GAIN));
        // Transient loss without ducking reports lost, like full loss. Only the can-duck variant
        // reports duck.
        manager.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        manager.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        manager.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        manager.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(List.of("lost", "duck", "gained", "lost"), events);
        assertTrue(manager.abandonFocus());
    }
}
