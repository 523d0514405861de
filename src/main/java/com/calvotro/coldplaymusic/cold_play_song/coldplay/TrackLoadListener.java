/*
 * Image loader listener for one AudioItem. A loaded image is passed to
 * Audioplayer_Main.showTrackImage, and failures with reason -1 or -3 store the URL in the owner's
 * failedImageUrl.
 */
package com.calvotro.coldplaymusic.cold_play_song.coldplay;

final class TrackLoadListener
        implements TrackImageLoader.Listener
{

    final Audioplayer_Main owner;

    final AudioItem audioItem;

    TrackLoadListener(Audioplayer_Main activity, AudioItem item)
    {
        owner = activity;
        audioItem = item;
    }

    @Override
    public final void onImageLoaded(TrackImage image)
    {
        Audioplayer_Main.showTrackImage(owner, audioItem, image);
    }

    @Override
    public final void onImageFailed(String url, int failureReason)
    {
        // Any other failure reason falls through the switch and leaves failedImageUrl unchanged.
        switch(failureReason)
        {
        case -1:
        case -3:
            owner.failedImageUrl = url;
            break;
        }
    }
}
