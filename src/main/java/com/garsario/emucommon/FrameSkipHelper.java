/*
 * Paces an emulation loop and decides which frames are drawn and which write audio. For each frame
 * the caller calls notifyStartFrame, then asks shouldDrawFrame and shouldWriteAudio, then calls
 * notifyEndFrame. Frames are counted in groups of skip+1, and only the first frame of each group
 * is drawn. In auto mode the skip count moves between 0 and MAX_FRAME_SKIP after each group, based
 * on the group's average emulation time against the per-frame budget. With audio disabled, the
 * helper sleeps to hold the frame rate, and fast forward drops every other frame entirely.
 */
package com.garsario.emucommon;

import com.garsario.nes.EmuEngine;
import com.garsario.nes.MainActivity;

public class FrameSkipHelper
{

    /**
     * Upper limit for the auto skip count, so at most 3 of every 4 frames go undrawn.
     */
    private final static int MAX_FRAME_SKIP = 3;

    private EmuAudio mAudio = null;

    private int mFrameSkip = 0;              // user preference
    private int mCurrentFrameSkip = 0;       // current frame skip count
    private int mFrameCount = 0;             // current frame count
    private long mFrameStartTime = 0;
    private long mEmulationTime = 0;         // time to emulate the current group of (mCurrentFrameSkip + 1) frames
    /**
     * Per-frame time budget, truncated to whole milliseconds: 60 fps gives 1000/60 = 16.67, stored
     * as 16.
     */
    private int mMillsPerFrame = 0;
    private boolean mFastForward = false;
    private boolean mFastForwardSkip = false;

    public void init(int frameskip, EmuAudio audio)
    {
        mFrameSkip = frameskip;
        mAudio = audio;

        mFrameCount = 0;
        mCurrentFrameSkip = 0;
        mEmulationTime = 0;

        mMillsPerFrame = getMillsPerFrame();

        // A fixed preference is used directly as the group size minus one, while auto mode starts
        // from 0 and adapts.
        if (mFrameSkip != MainActivity.FRAME_SKIP_AUTO) {
            mCurrentFrameSkip = mFrameSkip;
        }
    }

    public void uninit()
    {

    }

    public void setFastForward(boolean fastforward) {
        mFastForward = fastforward;
    }

    public boolean getFastForward() {
        return mFastForward;
    }

    public void notifyStartFrame()
    {
        if (mFastForward)
        {
            // The start time is taken on the frame that is about to be skipped, so the next
            // measured frame's time spans both frames of the pair.
            if (!mFastForwardSkip)
            {
                mFrameStartTime = getTime();
            }
            mFastForwardSkip = !mFastForwardSkip;
        }
        else
        {
            mFastForwardSkip = false;
            mFrameStartTime = getTime();
        }
    }

    public boolean shouldDrawFrame()
    {
        // With skip 2 the count runs 0,1,2,0, so one frame in three is drawn, and never a
        // fast-forward-skipped one.
        return ((mFrameCount == 0) && (!mFastForwardSkip));
    }

    public boolean shouldWriteAudio() {
        return (!mFastForwardSkip);
    }

    public void notifyEndFrame()
    {
        // Fast-forward-skipped frames bypass counting, skip adaptation and sleeping.
        if (!mFastForwardSkip)
        {
            int time_per_frame = (int) (getTime() - mFrameStartTime);

            mFrameCount = (mFrameCount + 1) % (mCurrentFrameSkip + 1);

            if (mFrameSkip == MainActivity.FRAME_SKIP_AUTO)
            {
                /*
                 * we need the total emulation time for the frames of the current group.
                 */

                if (mAudio.isEnabled()) // audio on
                {
                    // Subtracts the value from getWaitTime so that waiting on audio output is not
                    // counted as emulation cost.
                    mEmulationTime += (time_per_frame - mAudio.getWaitTime()); // minus audio sleep time
                }
                else
                {
                    mEmulationTime += time_per_frame;
                }

                // the group is complete when the frame count wraps around
                if (mFrameCount == 0)
                {
                    // Example: skip 1 with a 40 ms group gives an average of 20, which is over 16,
                    // so the skip count becomes 2.
                    long avg_time_per_frame = mEmulationTime / (mCurrentFrameSkip + 1);

                    if (avg_time_per_frame > mMillsPerFrame)    // too slow
                    {
                        // increase
                        mCurrentFrameSkip = min(mCurrentFrameSkip + 1, MAX_FRAME_SKIP);
                    }
                    else if (avg_time_per_frame < mMillsPerFrame)	// too fast
                    {
                        // decrease
                        mCurrentFrameSkip = max(mCurrentFrameSkip - 1, 0);
                    }

                    if (!mAudio.isEnabled())
                    {
                        /*
                         * make up for lost time
                         */
                        int idealtime = (mCurrentFrameSkip + 1) * mMillsPerFrame;
                        // Example: skip 2 at 16 ms gives an ideal of 48, so a 30 ms group sleeps
                        // 18 ms.
                        if (idealtime > mEmulationTime)
                        {
                            sleep(idealtime - mEmulationTime);
                        }
                    }

                    // Cleared only once a group completes, so it keeps accumulating across the
                    // group's frames.
                    mEmulationTime = 0;
                }
            }
            else
            {
                // fixed frame skip
                if (!mAudio.isEnabled()) // audio is NOT ON
                {
                    // Example: a 10 ms frame against a 16 ms budget sleeps 6 ms, while a slow
                    // frame does not sleep.
                    int sleep = mMillsPerFrame - time_per_frame;
                    if (sleep > 0) {
                        sleep(sleep);
                    }
                }
            }
        }
    }

    /**
     * Returns the larger argument. Used as a floor: max(-1, 0) gives 0.
     */
    public int max(int x, int y)
    {
        if (x >= y)
        {
            return x;
        }

        return y;
    }

    /**
     * Returns the smaller argument. Used as a cap: min(4, 3) gives 3.
     */
    public int min(int x, int y)
    {
        if (x <= y)
        {
            return x;
        }

        return y;
    }

    /**
     * An interrupt is swallowed, so the sleep can end early without the caller knowing.
     */
    public void sleep(long time)
    {
        try
        {
            Thread.sleep(time);
        }
        catch (InterruptedException ie)
        {

        }
    }

    public int getMillsPerFrame()
    {
        float time = 1000.0F / EmuEngine.getFrameRate();

        return (int) time;
    }

    private long getTime()
    {
        return System.currentTimeMillis();
    }

}
