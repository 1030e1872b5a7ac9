/*
 * Writes the same STATUS string into every manager's shared preferences, then asks each manager's
 * two static helpers. A LOADING status must make only isLoadingOrExpanding true, and SAVING only
 * isSavingOrExpanding. Answers come in pairs, so index i belongs to SCREENS[i / 2], and even
 * indices are the loading helper.
 */
package com.prilato.OneDirection.popularsong;

import static org.junit.Assert.assertEquals;

import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The status helpers that each of the six managers offers its screen, isLoadingOrExpanding and
 * isSavingOrExpanding: each answers for its own status only.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerStatusHelpersTest {
    /**
     * The order must match the helper pairs in answers, since the failure message names SCREENS[i
     * / 2].
     */
    private static final String[] SCREENS = {"Audio591589", "Audio592007", "Audio592018", "Audio592129", "Audio592149", "Audio592151"};

    @Test
    public void eachManagersHelpersTellLoadingFromSaving() {
        ContextWrapper context = RuntimeEnvironment.getApplication();
        for (String status : new String[]{"LOADING", "SAVING"}) {
            for (String screen : SCREENS)
                context.getSharedPreferences("com.prilato.OneDirection.popularsong." + screen + ".PlaylistManager", 0)
                        .edit().putString("STATUS", status).commit();
            boolean loading = "LOADING".equals(status);
            boolean[] answers = {
                    Audio591589_PlaylistManager.isLoadingOrExpanding(context), Audio591589_PlaylistManager.isSavingOrExpanding(context),
                    Audio592007_PlaylistManager.isLoadingOrExpanding(context), Audio592007_PlaylistManager.isSavingOrExpanding(context),
                    Audio592018_PlaylistManager.isLoadingOrExpanding(context), Audio592018_PlaylistManager.isSavingOrExpanding(context),
                    Audio592129_PlaylistManager.isLoadingOrExpanding(context), Audio592129_PlaylistManager.isSavingOrExpanding(context),
                    Audio592149_PlaylistManager.isLoadingOrExpanding(context), Audio592149_PlaylistManager.isSavingOrExpanding(context),
                    Audio592151_PlaylistManager.isLoadingOrExpanding(context), Audio592151_PlaylistManager.isSavingOrExpanding(context)};
            for (int i = 0; i < answers.length; i++)
                assertEquals(SCREENS[i / 2] + (i % 2 == 0 ? ".isLoadingOrExpanding" : ".isSavingOrExpanding") + " on " + status, i % 2 == 0 ? loading : !loading, answers[i]);
        }
    }
}
