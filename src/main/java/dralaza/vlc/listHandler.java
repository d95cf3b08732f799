/*
 * Decodes the stream of frame segments from CameraView into one of three fixed text values. addSeg
 * turns changes between bright and dark segments into bits, and addBit groups four bits into a
 * frame value from 0 to 2. Three frames then vote on the result. The winner is looked up in
 * getText and stored in url, the decoder is reset, and finishedFrame is raised for the polling
 * thread in MainActivity.
 */
package dralaza.vlc;

import java.util.ArrayList;

public class listHandler {
    int headCount = 0;
    int blockNumCounter = 0;
    int block = 0;
    int trailerCount = 0;
    /**
     * oldSeg is the last settled level, or 3 while waiting after a bit; consecSeg is the level
     * that produced the last bit, or 4 for none.
     */
    int oldSeg = 0;
    int consecSeg = 4;

    int[] trailer = new int[2];

    Boolean headSearch = true;
    Boolean frameRead = false;
    Boolean numSearch = false;
    Boolean trailerSearch = false;
    volatile Boolean finishedFrame = false;

    public boolean debug = false;

    ArrayList<Integer> frame = new ArrayList<Integer>();
    ArrayList<Integer> blockNumber = new ArrayList<Integer>();

    String url = null;

    int frameNum = 0;
    int frameVal = 0;

    boolean msgRead = false;
    boolean msgReady = false;

    /**
     * Votes per frame value for the current message; frameNum counts frames toward three.
     */
    int msgArr[] = new int[3];
    int meanValue = 0;

    /**
     * Example from the start (oldSeg 0): segments 1,1,1,0 emit bit 1 on the first 1 and wait on
     * the second. The third 1 settles oldSeg to 1, and the 0 emits bit 0.
     */
    public void addSeg(int newSeg) {
        if (newSeg != 3) {
            // A bit is added on each change between dark and light segments
            switch (newSeg) {
            case 1:
                switch (oldSeg) {
                case 0:
                    oldSeg = 3;
                    addBit(1);
                    consecSeg = newSeg;
                    break;
                case 3:
                    if (consecSeg != newSeg)
                        oldSeg = 1;
                    consecSeg = 4;
                    break;
                }
                break;
            case 0:
                switch (oldSeg) {
                case 1:
                    oldSeg = 3;
                    addBit(0);
                    consecSeg = newSeg;
                    break;
                case 3:
                    if (consecSeg != newSeg)
                        oldSeg = 0;
                    consecSeg = 4;
                    break;
                }
                break;
            }
        }
    }

    public void addBit(int newBit) {
        frameRead = true;
        // Reading frame
        if (frameRead) {
            if (newBit == 1 || newBit == 0) {
                frame.add(newBit);
            }
            if (frame.size() == 4) {
                frameRead = false;
                finishedFrame = false;
                msgRead = true;
                // Example: bits 1,1,0,1 sum to 3, giving 1, and a sum of 4 gives 0. Sums 0 to 2
                // are kept as they are, so frameVal always indexes msgArr.
                frameVal = frame.get(0) + frame.get(1)
                        + frame.get(2) + frame.get(3);
                if (frameVal == 4)
                    frameVal = 0;
                else if (frameVal == 3)
                    frameVal = 1;
            }
        }
        // Reading message
        if (msgRead) {
            msgRead = false;
            frame.clear();
            msgArr[frameVal]++;
            frameNum++;
            if (frameNum == 3) {
                frameNum = 0;
                // Ties go to 2: votes [1,1,1] give 2, while [1,2,0] give 1.
                if (msgArr[0] > msgArr[1])
                    if (msgArr[0] > msgArr[2])
                        meanValue = 0;
                    else
                        meanValue = 2;
                else if (msgArr[1] > msgArr[2])
                    meanValue = 1;
                else
                    meanValue = 2;
                frameRead = false;
                msgArr = new int[3];
                msgReady = true;
                msgRead = false;
            }
        }
        // Converting result to URL string
        if (msgReady) {
            msgReady = false;
            url = getText(meanValue);
            // destroyAll clears finishedFrame, so the flag is raised after it. url is written
            // before that volatile flag, so a reader that sees true also sees url.
            destroyAll();
            finishedFrame = true;
        }
    }

    /**
     * Leaves oldSeg, consecSeg, frameNum and msgArr as they are.
     */
    public void destroyAll() {
        headCount = 0;
        blockNumCounter = 0;
        block = 0;
        trailerCount = 0;
        headSearch = true;
        frameRead = false;
        numSearch = true;
        trailerSearch = false;
        finishedFrame = false;
        blockNumber.clear();
        frame.clear();
        meanValue = 0;
    }

    /**
     * Values outside 0 to 2 give null.
     */
    public String getText(int meanValue) {
        String url = null;
        if (meanValue == 0) {
            url = "vvvx";
        }
        if (meanValue == 1) {
            url = "vvxx";
        }
        if (meanValue == 2) {
            url = "vxxx";
        }
        return url;
    }
}
