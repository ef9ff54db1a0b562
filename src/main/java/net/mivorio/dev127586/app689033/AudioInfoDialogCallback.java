/*
 * When track info arrives, this callback closes dialog 3, ends the owner's pending request, and
 * fills the owner's track-info fields from the item and the result. It then shows dialog 2.
 */
package net.mivorio.dev127586.app689033;

final class AudioInfoDialogCallback implements TrackInfoListener
{
    final AudioItem item;
    final Audio378439 owner;


    AudioInfoDialogCallback(Audio378439 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        this.owner.removeDialog(3);
        this.owner.endTrackInfoRequest();
        this.owner.trackInfoTitle = this.item.title;
        // A null result clears artist, album and year to empty strings, so no values from an
        // earlier track remain on screen.
        if (info != null)
        {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        }
        else
        {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.scrollTrackInfoToTop();
        this.owner.showingTrackInfo = true;
        this.owner.dropTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
