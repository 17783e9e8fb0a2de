/*
 * Passes a loaded Track with its item to the activity's showTrackInfo, and on failure may keep the
 * answer text in the activity's lastBadHtml.
 */
package com.zalveto.bash;

final class TrackMetadataCallback implements TrackMetadataLoader.Callback {
    final Audio465198 activity;
    final AudioItem item;

    TrackMetadataCallback(Audio465198 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrack(Track track) {
        this.activity.showTrackInfo(this.item, track);
    }

    @Override
    public final void onError(String text, int code) {
        // The response text is kept only for error codes -3 and -1
        if (code == -3 || code == -1) {
            // Any other code leaves an earlier lastBadHtml in place.
            this.activity.lastBadHtml = text;
        }
    }
}
