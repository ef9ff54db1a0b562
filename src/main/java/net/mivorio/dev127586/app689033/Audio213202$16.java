package net.mivorio.dev127586.app689033;

// Referenced classes of package net.mivorio.dev127586.app689033:
//            MetadataTask, Audio213204, AudioResult, AudioItem

final class Audio213202$16
    implements MetadataTask.LoadListener
{

    final Audio213204 this$0;
    final AudioItem val$a;

    @Override
    public final void onLoadComplete(AudioResult audioresult)
    {
        // Forwards the metadata result for this item to the enclosing activity.
        Audio213204.showTrackInfo(this$0, val$a, audioresult);
    }

    @Override
    public final void onLoadError(String s, int i)
    {
        // Only statuses -3 and -1 are kept as the last message; every other code is ignored.
        if (i == -3 || i == -1)
        {
            this$0.lastBadHtml = s;
        }
    }

    Audio213202$16(Audio213204 audio213202, AudioItem audioitem)
    {
        this$0 = audio213202;
        val$a = audioitem;
    }
}
