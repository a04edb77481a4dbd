/*
 * Callback that receives a track info lookup for one item and shows it in the owning Audio459875's
 * track info dialog. The title and description come from the item, while artist, album and year
 * come from the lookup, or are blank when it returns null; the shoutcast field is always blank.
 */
package com.ralneria.takteriong.insurance.xxmix;

final class Audio459875_TrackInfoResult implements TrackInfoCallback {

    final Audio459875 outer;
    final AudioItem item;

    Audio459875_TrackInfoResult(final Audio459875 audio, final AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // The progress dialog is removed and the fields are reset before the info dialog is shown.
        outer.removeDialog(Audio459875.GET_TRACK_INFO_PROGRESS_DIALOG);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null lookup result still opens the dialog, with blank artist, album and year.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.initializeTrackInfoText();
        outer.showingTrackInfo = true;
        outer.initializeTrackInfoListeners();
        outer.showDialog(Audio459875.SHOW_TRACK_INFO_DIALOG);
    }
}
