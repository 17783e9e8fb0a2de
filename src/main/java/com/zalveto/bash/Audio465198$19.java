package com.zalveto.bash;

import android.widget.Toast;

final class Audio465198$19 implements Runnable {
    final Audio465198 this$0;

    Audio465198$19(Audio465198 audio465198) {
        this.this$0 = audio465198;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
