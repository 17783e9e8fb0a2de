package com.zalveto.bash;

final class Audio465198$17 implements TrackInfoListener {
    final Audio465198 this$0;
    final AudioItem val$item;

    Audio465198$17(Audio465198 audio465198, AudioItem audioItem) {
        this.this$0 = audio465198;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(Track trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. With null track info the dialog still
        // opens, with artist, album and year set to empty strings.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoViews();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        // Title and description always come from the item, never from the track info.
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.hideLoadingState();
        this.this$0.showDialog(2);
    }
}
