/*
 * Fills the activity's track-info fields from a received Track and this playlist item, then
 * replaces dialog 3 with dialog 2. A null track leaves artist, album and year empty; title and
 * description always come from the item.
 */
package com.zalveto.bash;

final class TrackInfoDialogListener implements TrackInfoListener {
    final Audio465198 activity;
    final AudioItem item;

    TrackInfoDialogListener(Audio465198 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(Track trackInfo) {
        // All fields are cleared and set before updateTrackInfoViews, and showDialog(2) runs last,
        // after the loading state is hidden.
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoViews();
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        // The item's description is used, not trackInfo.getDescription().
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.hideLoadingState();
        this.activity.showDialog(2);
    }
}
