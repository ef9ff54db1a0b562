package net.mivorio.dev127586.app689033;

// Referenced classes of package net.mivorio.dev127586.app689033:
//            TrackInfoListener, TrackInfo, Audio213202, AudioItem

final class Audio213202$17
    implements TrackInfoListener
{

    final Audio213202 this$0;
    final AudioItem val$a;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dismisses dialog 3 before filling the info fields and showing dialog 2 with them.
        this$0.removeDialog(3);
        Audio213202.access$5400(this$0);
        this$0.infoTitle = val$a.title;
        // Without track info the artist, album and year are blank strings rather than null, so the
        // dialog always has text to show.
        if (trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoYear = trackinfo.year;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        this$0.infoComment = "";
        this$0.infoFileName = val$a.fileName;
        Audio213202.access$5100(this$0);
        // Set before the dialog is shown so that code reading the flag sees complete data.
        this$0.trackInfoReady = true;
        Audio213202.access$5600(this$0);
        this$0.showDialog(2);
    }

    Audio213202$17(Audio213202 audio213202, AudioItem audioitem)
    {
        this$0 = audio213202;
        val$a = audioitem;
    }
}
