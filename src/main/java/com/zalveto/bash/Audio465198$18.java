package com.zalveto.bash;

final class Audio465198$18 implements Runnable {
    final Audio465198 this$0;
    final AudioItem val$item;

    Audio465198$18(Audio465198 audio465198, AudioItem audioItem) {
        this.this$0 = audio465198;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoViews();
        this.this$0.hideLoadingState();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
