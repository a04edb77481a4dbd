package com.ralneria.takteriong.insurance.xxmix;

/**
 * The common type of the track-info tasks, so the screen can cancel whichever one is running.
 * AsyncTask.cancel(boolean) implements it.
 */
interface TrackInfoTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
