/*
 * Round-trips a 440 Hz tone through the Speex codec one frame at a time and measures the decoded
 * sound with a Goertzel filter.
 */
package com.talvoria.cordova.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SpeexTest {
    /** The signal's power at frequency hz (Goertzel), for 8 kHz samples. */
    private static double power(short[] samples, double hz) {
        // Goertzel's coefficient is 2cos(2πf/8000), about 1.882 for 440 Hz; after the loop the
        // squared magnitude is s1² + s2² − c·s1·s2.
        double coefficient = 2 * Math.cos(2 * Math.PI * hz / 8000);
        double previous = 0;
        double beforePrevious = 0;
        for (short sample : samples) {
            double current = sample + coefficient * previous - beforePrevious;
            beforePrevious = previous;
            previous = current;
        }
        return previous * previous + beforePrevious * beforePrevious - coefficient * previous * beforePrevious;
    }

    @Test
    public void aToneSurvivesEncodingAndDecoding() {
        Speex speex = new Speex();
        speex.init();
        int frameSize = speex.getFrameSize();
        // 160 samples is 20 ms at 8 kHz.
        assertEquals(160, frameSize);
        short[] tone = new short[frameSize * 10];
        for (int i = 0; i < tone.length; i++) {
            tone[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000));
        }
        short[] decoded = new short[frameSize];
        byte[] encoded = new byte[200];
        for (int frame = 0; frame < 10; frame++) {
            int bytes = speex.encode(tone, frame * frameSize, encoded, frameSize);
            // Each encoded frame must take between 10 and 80 bytes, inside the 200-byte buffer.
            assertTrue("bytes " + bytes, bytes > 10 && bytes < 80);
            assertEquals(frameSize, speex.decode(encoded, decoded, bytes));
        }
        // the last frame is mostly the tone: far more power at 440 Hz than at 1 kHz
        assertTrue(power(decoded, 440) > 20 * power(decoded, 1000));
        // The decoded frame must also keep at least a quarter of the original frame's power at 440
        // Hz.
        assertTrue(power(decoded, 440) > power(java.util.Arrays.copyOfRange(tone, 0, frameSize), 440) / 4);
        speex.close();
    }
}
