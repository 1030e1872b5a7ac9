/*
 * Lets screens cancel a track-info task, such as StreamInfoTask, without knowing its type.
 */
package com.prilato.OneDirection.popularsong;

/**
 * A running track-info task, as the screens keep it to cancel it.
 */
interface InfoTaskHolder {
    boolean cancel(boolean mayInterruptIfRunning);
}
