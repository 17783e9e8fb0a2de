package com.zalveto.bash;

/**
 * Hands a loaded track to the activity together with the item it was requested for; other error
 * codes are dropped.
 */
final class Audio465198$16 implements TrackMetadataLoader.Callback {
    final Audio465198 this$0;
    final AudioItem val$item;

    Audio465198$16(Audio465198 audio465198, AudioItem audioItem) {
        this.this$0 = audio465198;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrack(Track trackMetadata) {
        this.this$0.showTrackInfo(this.val$item, trackMetadata);
    }

    @Override
    public final void onError(String str, int i) {
        // The response text is kept only for error codes -3 and -1
        if (i == -3 || i == -1) {
            this.this$0.lastBadHtml = str;
        }
    }
}
