package com.mivorio.dev781143.app1025427;

final class Audio627042FetchListener implements Fetcher.FetchListener {
    final Audio627042 audio;
    final AudioItem item;

    Audio627042FetchListener(Audio627042 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onFetched(FetchResult fetchResult) {
        audio.showTrackInfo(item, fetchResult);
    }

    @Override
    public final void onError(String uri, int code) {
        // Only result codes -3 and -1 store the uri; any other code leaves lastBadUri untouched.
        if ((code == -3) || (code == -1))
            audio.lastBadUri = uri;
    }
};
