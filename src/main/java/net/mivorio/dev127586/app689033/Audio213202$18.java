package net.mivorio.dev127586.app689033;

// Referenced classes of package net.mivorio.dev127586.app689033:
//            Audio213204, AudioItem

final class Audio213202$18
    implements Runnable
{

    final Audio213204 this$0;
    final AudioItem val$a;

    @Override
    public final void run()
    {
        // Fallback path that shows dialog 2 with only the title and file name, leaving the other
        // fields blank.
        this$0.removeDialog(3);
        Audio213204.clearTrackInfoFields(this$0);
        Audio213204.resetTrackInfoView(this$0);
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        Audio213204.populateTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio213202$18(Audio213204 audio213202, AudioItem audioitem)
    {
        this$0 = audio213202;
        val$a = audioitem;
    }
}
