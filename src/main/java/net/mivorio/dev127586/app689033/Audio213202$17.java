package net.mivorio.dev127586.app689033;

// Referenced classes of package net.mivorio.dev127586.app689033:
//            TrackInfoListener, TrackInfo, Audio213204, AudioItem

final class Audio213202$17
    implements TrackInfoListener
{

    final Audio213204 this$0;
    final AudioItem val$a;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dismisses dialog 3 before filling the info fields and showing dialog 2 with them.
        this$0.removeDialog(3);
        Audio213204.clearTrackInfoFields(this$0);
        this$0.trackInfoTitle = val$a.title;
        // Without track info the artist, album and year are blank strings rather than null, so the
        // dialog always has text to show.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        Audio213204.populateTrackInfoViews(this$0);
        // Set before the dialog is shown so that code reading the flag sees complete data.
        this$0.showingTrackInfo = true;
        Audio213204.resetTrackInfoView(this$0);
        this$0.showDialog(2);
    }

    Audio213202$17(Audio213204 audio213202, AudioItem audioitem)
    {
        this$0 = audio213202;
        val$a = audioitem;
    }
}
