/*
 * Shows dialog 2 with only the item's title and description, after closing dialog 3 and ending the
 * owner's pending request.
 */
package net.mivorio.dev127586.app689033;

final class AudioResetRunnable implements Runnable
{
    final AudioItem item;
    final Audio378439 owner;

    AudioResetRunnable(Audio378439 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.endTrackInfoRequest();
        owner.dropTrackInfoDialog();
        this.owner.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast are cleared, so none of the previous track's values
        // stay visible.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.scrollTrackInfoToTop();
        this.owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
