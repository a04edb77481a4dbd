/*
 * Forwards the result of a stream's HTML load to the audio screen. A prepared result goes to
 * processStreamMetadataLoaded together with the item it was made for, while an error may leave the
 * page's html on the screen.
 */
package com.ralneria.takteriong.insurance.xxmix;

final class Audio459875_StreamInfoCallback implements HtmlLoadTask.Callback {

    final Audio459875 outer;
    final AudioItem item;

    Audio459875_StreamInfoCallback(final Audio459875 audio, final AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onPrepared(final MetadataInfo info) {
        outer.processStreamMetadataLoaded(item, info);
    }

    @Override
    public final void onError(final String html, final int status) {
        // Only statuses -3 and -1 keep the returned html in lastHtml. Every other status is
        // ignored.
        switch (status) {
            case -3:
            case -1:
                outer.lastHtml = html;
        }
    }
}
