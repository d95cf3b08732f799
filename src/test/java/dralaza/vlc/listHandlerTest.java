/*
 * Checks listHandler without a camera: a stream of segments is turned into bits, and each set of
 * three four-bit frames is voted into a code held in url, with finishedFrame marking a finished
 * vote.
 */
package dralaza.vlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class listHandlerTest {

    @Test
    public void sendPatternGivesBitsOneOneZeroZeroEachPassIgnoringBetweenSegments() {
        final List<Integer> bits = new ArrayList<>();
        // Overriding addBit captures the bits and keeps them from reaching the voting.
        listHandler list = new listHandler() {
            @Override
            public void addBit(int bit) {
                bits.add(bit);
            }
        };
        // Segments 3 come between others and give no bit; two passes of this list must give 1, 1,
        // 0, 0 twice.
        int[] pass = {0, 0, 1, 1, 0, 3, 0, 1, 1, 1, 1, 0, 0, 3, 1, 1, 0, 0};
        for (int i = 0; i < 2; i++) {
            for (int segment : pass) {
                list.addSeg(segment);
            }
        }
        assertEquals(Arrays.asList(1, 1, 0, 0, 1, 1, 0, 0), bits);
    }

    /**
     * Each call is one frame of four bits, fed one bit at a time.
     */
    private static void frame(listHandler list, int... bits) {
        for (int bit : bits) {
            list.addBit(bit);
        }
    }

    @Test
    public void threeFrameSumsAreVotedIntoCode() {
        listHandler list = new listHandler();

        // Sums 4, 4, 2 count as 0, 0, 2: 0 wins.
        frame(list, 1, 1, 1, 1);
        frame(list, 1, 1, 1, 1);
        // Two frames are not enough for a vote; the third one finishes it.
        assertFalse(list.finishedFrame);
        frame(list, 1, 1, 0, 0);
        assertTrue(list.finishedFrame);
        assertEquals("vvvx", list.url);

        // Sums 3, 1, 0 count as 1, 1, 0: 1 wins.
        frame(list, 1, 1, 1, 0);
        frame(list, 0, 0, 0, 1);
        frame(list, 0, 0, 0, 0);
        assertTrue(list.finishedFrame);
        // url is replaced by each finished vote, not added to, so it holds only the latest code.
        assertEquals("vvxx", list.url);

        // Sums 4, 3, 2 count as 0, 1, 2: the tie goes to 2.
        frame(list, 1, 1, 1, 1);
        frame(list, 0, 1, 1, 1);
        frame(list, 0, 1, 0, 1);
        assertTrue(list.finishedFrame);
        assertEquals("vxxx", list.url);
    }
}
