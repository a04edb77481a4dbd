/*
 * Runnable that shows the track info dialog for an item when no looked-up details are available.
 * It removes the progress dialog, resets the owning Audio459875's track info fields, fills only
 * the title and description from the item, and opens the info dialog.
 */
package com.ralneria.takteriong.insurance.xxmix;

final class Audio459875_NoTrackInfo implements Runnable {

    final Audio459875 outer;
    final AudioItem item;

    Audio459875_NoTrackInfo(final Audio459875 audio, final AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio459875.GET_TRACK_INFO_PROGRESS_DIALOG);
        outer.clearTrackInfo();
        outer.initializeTrackInfoListeners();
        outer.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked because no lookup result exists for this
        // path.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.initializeTrackInfoText();
        outer.showingTrackInfo = true;
        outer.showDialog(Audio459875.SHOW_TRACK_INFO_DIALOG);
    }
}
