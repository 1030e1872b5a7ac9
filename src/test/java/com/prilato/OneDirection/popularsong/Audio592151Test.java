package com.prilato.OneDirection.popularsong;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio592151Test {
    private final AudioScreenHost host = new AudioScreenHost();

    @Test
    public void opensWithItsPlaylist() throws Exception {
        Audio592151 screen = host.launch(Audio592151.class);
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("x", ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
    }
}
