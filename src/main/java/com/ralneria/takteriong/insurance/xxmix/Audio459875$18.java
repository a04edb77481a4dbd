package com.ralneria.takteriong.insurance.xxmix;

final class Audio459875$18 implements Runnable {

    final Audio459875 outer;
    final AudioItem item;

    Audio459875$18(final Audio459875 audio, final AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Same result as the track-info callback when no info is found. Artist, album, year and
        // shoutcast are always empty here.
        outer.removeDialog(3);
        outer.clearTrackInfo();
        // Listeners are set up before the fields are filled here, unlike the callback path.
        outer.initializeTrackInfoListeners();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.initializeTrackInfoText();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
