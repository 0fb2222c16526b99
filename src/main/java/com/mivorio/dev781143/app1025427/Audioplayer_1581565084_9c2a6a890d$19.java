package com.mivorio.dev781143.app1025427;

import android.widget.Toast;

final class Audioplayer_1581565084_9c2a6a890d$19 implements Runnable {
	final /* synthetic */ Audioplayer_1581565084_9c2a6a890d this$0;

	Audioplayer_1581565084_9c2a6a890d$19(Audioplayer_1581565084_9c2a6a890d audioplayer_1581565084_9c2a6a890d) {
		this.this$0 = audioplayer_1581565084_9c2a6a890d;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG. This runs after dialog 3 is closed.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
