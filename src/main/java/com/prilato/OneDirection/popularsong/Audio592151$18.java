package com.prilato.OneDirection.popularsong;

final class Audio592151$18
        implements
        Runnable
{

    Audio592151$18(final Audio592151 $this0, final AudioItem item )
    {
        audio = $this0;
        _item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.updateUI();
        audio.setAlarm( );
        audio.trackTitle = _item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = _item.description;
        audio.fillTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }


    final Audio592151 audio;
    final AudioItem _item;
}
