/*
 * Shows one item's details in the activity: closes dialog 3, clears the info views and the loading
 * state, fills title and description while blanking the other fields, then opens dialog 2.
 */
package com.zalveto.bash;

final class ItemInfoDialogRunnable implements Runnable {
    final Audio465198 activity;
    final AudioItem item;

    ItemInfoDialogRunnable(Audio465198 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoViews();
        this.activity.hideLoadingState();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // All the fields are set first, so the refresh reads the new values.
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
