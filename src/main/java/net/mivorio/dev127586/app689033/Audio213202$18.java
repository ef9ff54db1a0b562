package net.mivorio.dev127586.app689033;

// Referenced classes of package net.mivorio.dev127586.app689033:
//            Audio213202, AudioItem

final class Audio213202$18
    implements Runnable
{

    final Audio213202 this$0;
    final AudioItem val$a;

    @Override
    public final void run()
    {
        // Fallback path that shows dialog 2 with only the title and file name, leaving the other
        // fields blank.
        this$0.removeDialog(3);
        Audio213202.access$5400(this$0);
        Audio213202.access$5600(this$0);
        this$0.infoTitle = val$a.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoComment = "";
        this$0.infoFileName = val$a.fileName;
        Audio213202.access$5100(this$0);
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }

    Audio213202$18(Audio213202 audio213202, AudioItem audioitem)
    {
        this$0 = audio213202;
        val$a = audioitem;
    }
}
