package net.mivorio.dev127586.app689033;

// Referenced classes of package net.mivorio.dev127586.app689033:
//            MetadataTask, Audio213202, AudioResult, AudioItem

final class Audio213202$16
    implements MetadataTask.LoadListener
{

    final Audio213202 this$0;
    final AudioItem val$a;

    @Override
    public final void onResult(AudioResult audioresult)
    {
        // Forwards the metadata result for this item to the enclosing activity.
        Audio213202.access$3300(this$0, val$a, audioresult);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only statuses -3 and -1 are kept as the last message; every other code is ignored.
        if (i == -3 || i == -1)
        {
            this$0.lastStatusMessage = s;
        }
    }

    Audio213202$16(Audio213202 audio213202, AudioItem audioitem)
    {
        this$0 = audio213202;
        val$a = audioitem;
    }
}
